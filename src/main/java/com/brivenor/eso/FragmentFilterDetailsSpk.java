/*
 * Shows a searchable list of speakers, indexed by surname initial, in which the user ticks
 * speakers to build a filter, and writes the choice back to the shared list
 * Costanti.L_FILTER_SPEAKER. When that shared list is empty, AsyncGetSpeakers downloads it over
 * HTTPS and parseResponseSpeakers stores it. Either way, showSpeaker copies every entry, sorts the
 * copies, inserts one header row per initial and hands the result to AdapterFilterSpeaker. Taps,
 * searches and reordering act only on these copies. Apply maps the ticks onto the shared entries
 * by speakerid and then notifies the OnApplyFilterDetailsListner, while Reset clears the shared
 * ticks.
 */
package com.brivenor.eso;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivenor.eso.adapter.AdapterFilterSpeaker;
import com.brivenor.eso.obj.Speaker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Registers itself as the adapter's row-click listener, so every tap on a speaker row arrives in
 * onFilterSpkIClickListner.
 */
public class FragmentFilterDetailsSpk extends Fragment implements AdapterFilterSpeaker.OnFilterSpkIClickListner {

    private static String TAG = "FRAGMENT_FILTER_DET_SPK";

    ImageView imgHeaderFilter, imgHeaderLeftBack, imgMenu;
    IndexFastScrollRecyclerView mRecyclerView;
    EditText etSearchSpk;

    /**
     * Sorted copies of the shared speakers, without headers. Before the first download it is the
     * list that parseResponseSpeakers fills.
     */
    ArrayList<Speaker> lSpkInactive = new ArrayList<>();
    /**
     * The list the adapter displays: the copies plus header rows. Searching, selecting and
     * reordering all change this same instance, then notify the adapter.
     */
    ArrayList<Speaker> lNewInactive = new ArrayList<>();

    OnApplyFilterDetailsListner onApplyFilterDetailsListner;
    RelativeLayout rContentDettFilterApply,  rContentFilterDettResetSpk;

    ProgressBar progressbarFilterSpk;
    AdapterFilterSpeaker recyclerViewAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_filter_details_spk,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These three icons are looked up in the activity's decor view rather than in this
        // fragment's view, so they are the host screen's header views, which goBack later
        // restores.
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        imgHeaderFilter = (ImageView) rootView.findViewById(R.id.imgHeaderFilter);
        imgHeaderLeftBack = (ImageView) rootView.findViewById(R.id.imgHeaderLeftBack);
        imgMenu = (ImageView) rootView.findViewById(R.id.imgMenu);

        etSearchSpk = (EditText) view.findViewById(R.id.etSearchSpk);
        mRecyclerView = (IndexFastScrollRecyclerView)  view.findViewById(R.id.fast_scroller_recycler);
        rContentFilterDettResetSpk = (RelativeLayout) view.findViewById(R.id.rContentFilterDettResetSpk);
        rContentDettFilterApply = (RelativeLayout) view.findViewById(R.id.rContentDettFilterApply);
        progressbarFilterSpk = (ProgressBar) view.findViewById(R.id.progressbarFilterSpk);

        imgMenu.setVisibility(View.GONE);
        imgHeaderLeftBack.setVisibility(View.VISIBLE);
        imgHeaderLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Called before the search watcher is attached. showSpeaker then applies whatever text is
        // already in the field.
        getAllSpeaker();

        etSearchSpk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the whole filter pass over lNewInactive with the full current
                // text, not just the changed characters.
                String search = etSearchSpk.getText().toString();
                filterListSpeaker(search);
            }
        });

        rContentFilterDettResetSpk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilterSessionSpeaker();
            }
        });

        rContentDettFilterApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticks must reach the shared list before the listener runs, so the listener
                // sees the new selection.
                getActiveSpeaker();
                onApplyFilterDetailsListner.onApplyFilterDetailsListner();
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test on surname or name. Selected speakers stay
     * visible whatever the search. An empty search shows every row again.
     */
    private void filterListSpeaker(String search) {
        if(!TextUtils.isEmpty(search)) {
            if(lNewInactive != null && lNewInactive.size() > 0) {
                for(Speaker speaker : lNewInactive) {
                    if(!speaker.isHeader()) {
                        if(speaker.isSelected()) {
                            speaker.setFilter(true);
                        } else {
                            // Both strings are upper-cased before the test, so "ros" matches a
                            // surname "Rossi" and also a name "Ambrose". A null or empty field
                            // never matches.
                            if((!TextUtils.isEmpty(speaker.getSurname()) && speaker.getSurname().toUpperCase().contains(search.toUpperCase())) || (!TextUtils.isEmpty(speaker.getName()) && speaker.getName().toUpperCase().contains(search.toUpperCase()))) {
                                speaker.setFilter(true);
                            } else {
                                speaker.setFilter(false);
                            }
                        }

                    }
                }
            }
        } else {
            // Unlike the search branch, this one also sets the header rows' filter flag back to
            // true.
            for(Speaker speaker : lNewInactive) {
                speaker.setFilter(true);
            }
        }
        // Before the list has arrived there is no adapter yet; showSpeaker applies the search then.
        if(recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private void getActiveSpeaker() {

        // Clears every shared tick first, so a speaker unticked on this screen ends up unselected
        // too.
        for(Speaker s : Costanti.L_FILTER_SPEAKER) {
            s.setSelected(false);
        }

        if(lNewInactive != null && lNewInactive.size() > 0) {
            for(Speaker s : lNewInactive) {
                if(s.isSelected()) {
                    // The rows shown are copies, so they are matched to the shared objects by
                    // speakerid. Every shared entry with that id gets ticked.
                    int speakerid = s.getSpeakerid();

                    for(Speaker sF : Costanti.L_FILTER_SPEAKER) {
                        if(sF.getSpeakerid() == speakerid) {
                            sF.setSelected(true);
                        }
                    }
                }
            }
        }

    }

    private void goBack() {
        Log.d(TAG, "goBack");

        imgMenu.setVisibility(View.VISIBLE);
        imgHeaderLeftBack.setVisibility(View.GONE);
        imgHeaderFilter.setVisibility(View.VISIBLE);
        // The header filter icon becomes the red close icon again when leaving this screen.
        imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red,null));
            if (Costanti.myFragList != null && Costanti.myFragList.size() > 0) {
            // The last entry of Costanti.myFragList is treated as the fragment on top. It is
            // dropped from that list and removed from the fragment manager.
            Fragment fragment = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
            if (fragment != null) {
                Costanti.myFragList.remove(fragment);

                if (getActivity().getSupportFragmentManager() != null) {
                    try {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(fragment);
                        // commit() throws IllegalStateException once the activity has saved its
                        // state. The catch keeps that from crashing the back action.
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void resetFilterSessionSpeaker() {
        if(Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            for(Speaker ff: Costanti.L_FILTER_SPEAKER) {
                ff.setSelected(false);
            }
        }
        // Only the shared list is cleared. The copies on screen keep their ticks until showSpeaker
        // rebuilds them.
        onApplyFilterDetailsListner.onApplyFilterDetailsListner();
    }

    private void getAllSpeaker() {
        if(Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            showSpeaker();
        } else {
            // The null cast passes an empty varargs array. doInBackground ignores its arguments
            // anyway.
            new FragmentFilterDetailsSpk.AsyncGetSpeakers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        }
    }

    private void showSpeaker() {

        if(Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            if(progressbarFilterSpk != null && progressbarFilterSpk.getVisibility() == View.VISIBLE) {
                progressbarFilterSpk.setVisibility(View.GONE);
            }

            // A fresh list is built, so the copies never share identity with the shared entries.
            // Ticking a row here leaves the shared list unchanged until Apply.
            lSpkInactive = new ArrayList<Speaker>();

            for(Speaker ff: Costanti.L_FILTER_SPEAKER) {
                if (ff.isSelected()) {
                    Speaker dup = new Speaker(ff);
                    dup.setSelected(true);
                    dup.setFilter(true);
                    lSpkInactive.add(dup);
                } else {
                    Speaker dup = new Speaker(ff);
                    dup.setSelected(false);
                    dup.setFilter(true);
                    lSpkInactive.add(dup);
                }
            }
        }
        // Sorted by surname first, so that each initial gets one header below.
        Collections.sort(lSpkInactive, new Comparator<Speaker>() {
            @Override
            public int compare(final Speaker beanA, final Speaker beanB) {
                return beanA.getSurname().compareToIgnoreCase(beanB.getSurname());
            }
        });

        lNewInactive = new ArrayList<>();
        // Starting from an empty initial makes the first speaker always open a header. For
        // example, Bianchi, bassi and Rossi sort to bassi, Bianchi, Rossi (case ignored) and
        // produce B, bassi, Bianchi, R, Rossi.
        String lastInitial = "";
        for(int i=0; i < lSpkInactive.size(); i ++ ) {

            Speaker specIn = lSpkInactive.get(i);

            // The initial is upper-cased, so "rossi" and "Rossi" fall under the same header.
            String s = String.valueOf(specIn.getSurname().charAt(0)).toUpperCase();

            if(!TextUtils.equals(lastInitial, s)) {
                lNewInactive.add(new Speaker(s, true));
                lastInitial = s;
            }
            lNewInactive.add(specIn);
        }
        // The selected speakers move to the top, as after a tap on one.
        orderListI();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewAdapter = new AdapterFilterSpeaker(getActivity().getApplicationContext(), lNewInactive);
        recyclerViewAdapter.setOnFilterSpkIClickListner(this);
        mRecyclerView.setIndexBarTextColor(R.color.colorMenu);
        mRecyclerView.setIndexBarColor(R.color.white);
        mRecyclerView.setIndexBarStrokeVisibility(false);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        // Re-applies any text typed while the list was loading, and sets every filter flag when
        // the field is empty.
        filterListSpeaker(etSearchSpk.getText().toString());

    }

    //AsyncTask richiamo .do estrazione speakers
    private class AsyncGetSpeakers extends AsyncTask<String, Integer, String> {

        AsyncGetSpeakers() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is switched on only if it is hidden. showSpeaker hides it again
            // once there are speakers to show.
            if(progressbarFilterSpk != null && progressbarFilterSpk.getVisibility() == View.GONE) {
                progressbarFilterSpk.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            BufferedReader reader = null;
            String response = null;
            StringBuilder sb;
            try {
                String tokenParam = "";
                if(!TextUtils.isEmpty(Costanti.tokenUser)) {
                    tokenParam = "&token="+Costanti.tokenUser;
                }

                // The device id and intVer are always sent. The user token is added only when one
                // exists.
                String baseUrl = "https://www.events-api.example/mobile.do?methodcall=speakersList&appVer=1&osVer=1&devModel=1&udid="+Costanti.uuidDevice+"&intVer="+Costanti.intVer;
                String myUrl = baseUrl+tokenParam;

                // the token is kept out of the log
                Log.d("AsyncGetSpeakers", baseUrl);
                URL url = new URL(myUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("GET");
                // Only the connect timeout is set, at 4000 ms.
                urlConnection.setConnectTimeout(4000);
                urlConnection.connect();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which does not change a JSON body.
                    sb.append(line);
                }
                response = sb.toString();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stays null after any failure. parseResponseSpeakers treats null like an empty
            // answer.
            return response;
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
            // The screen was left before the answer came: there is no view to show it in.
            if(!isAdded()) {
                return;
            }

            // Runs on the main thread, so parsing and rebuilding the list can touch the views
            // directly.
            parseResponseSpeakers(content);
        }
    }
    private void parseResponseSpeakers(String content) {
        if(!TextUtils.isEmpty(content)) {
            Gson gson = new Gson();

            // The body must be a JSON array: any other answer (an error object, a broken body) is
            // taken as an empty one. Entries that fail to map to Speaker are skipped one by one.
            JsonArray speakerArray = new JsonArray();
            try {
                speakerArray = new JsonParser().parse(content).getAsJsonArray();
            } catch (Exception e) {
                e.printStackTrace();
            }

            for(JsonElement obj : speakerArray) {
                if(obj != null) {
                    try {
                        Speaker s = gson.fromJson(obj, Speaker.class);
                        // Parsed speakers are appended to the current lSpkInactive, which is still
                        // the first empty list here, because the download runs only when the
                        // shared list is empty.
                        lSpkInactive.add(s);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The parsed objects themselves become the shared list. showSpeaker then swaps
        // lSpkInactive for copies, so the shared list keeps the originals. An empty or failed
        // answer stores an empty list, and the next visit downloads again.
        Costanti.L_FILTER_SPEAKER = lSpkInactive;
        showSpeaker();
    }

    /**
     * Must be set before Apply or Reset is tapped, since both handlers call it without a null
     * check.
     */
    public void setOnApplyFilterDetailsListner(OnApplyFilterDetailsListner onApplyFilterDetailsListner) {
        this.onApplyFilterDetailsListner = onApplyFilterDetailsListner;
    }

    @Override
    public void onFilterSpkIClickListner(Speaker speaker) {
        hideKeyboard(getActivity());
        // Selected rows move to the top, so the view jumps there to show where the tapped row
        // went.
        mRecyclerView.scrollToPosition(0);
        if(speaker != null) {
            if(speaker.isSelected()) {
                speaker.setSelected(false);
                orderListI();
            } else {
                speaker.setSelected(true);
                orderListI();
            }
        }
        // The adapter exists here, because this listener is registered only after the adapter is
        // created.
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private void orderListI() {
        // Two passes are used. The first restores alphabetical order, so a row that was just
        // unticked goes back under its initial. The second lifts ticked rows to the top, and
        // because Collections.sort is stable they keep their alphabetical order there.
        if (lNewInactive != null && lNewInactive.size() > 0) {
            Collections.sort(lNewInactive, new Comparator<Speaker>() {
                @Override
                public int compare(final Speaker beanA, final Speaker beanB) {
                    String a = "";
                    String b = "";

                    if(!beanA.isHeader()) {
                        // A null or empty surname compares as "" and so sorts first. Because a
                        // header compares by its letter, "B" sorts before "Bianchi" as the shorter
                        // prefix.
                        a = !TextUtils.isEmpty(beanA.getSurname()) ? beanA.getSurname() : "";
                    } else {
                        a = beanA.getHeader();
                    }

                    if(!beanB.isHeader()) {
                        b = !TextUtils.isEmpty(beanB.getSurname()) ? beanB.getSurname() : "";
                    } else {
                        b = beanB.getHeader();
                    }

                    return a.compareToIgnoreCase(b);

                }
            });

            Collections.sort(lNewInactive, new Comparator<Speaker>() {
                @Override
                public int compare(final Speaker beanA, final Speaker beanB) {
                    // The arguments are swapped, so true sorts before false. For example, with
                    // only Rossi ticked, B, bassi, Bianchi, R, Rossi becomes Rossi, B, bassi,
                    // Bianchi, R, assuming the header rows report not selected.
                    return Boolean.compare(beanB.isSelected(), beanA.isSelected());
                }
            });
        }
    }

    public static void hideKeyboard(Activity activity) {
        // The keyboard is closed through the window token of the activity's content view. If that
        // view is missing, nothing happens.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called after Apply has copied the ticks to the shared list, and after Reset has cleared
     * them.
     */
    public interface OnApplyFilterDetailsListner {
        void onApplyFilterDetailsListner();
    }
}
