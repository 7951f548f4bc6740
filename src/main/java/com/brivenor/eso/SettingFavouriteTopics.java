/*
 * Shows the signed-in user's topics in two expandable groups, favourites first and the rest
 * second, and lets the user move topics between them and send the result to the service.
 * AsyncGetFavouriteTopic fetches the topic list, and parseResponseMyFavourite splits it into
 * lKeyActive and lAllKeywords before popolaLista binds both lists to a new adapter. A tap on an
 * item reaches setTopicItem through the adapter's listener, which flips the topic's flag and moves
 * it into the other list. Apply joins the favourite ids and sends them with AsyncSetFavourite; its
 * reply triggers a toast and back(). Reset fetches the list again and discards any local changes.
 */
package com.brivenor.eso;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.adapter.AdapterFavouriteTopics;
import com.brivenor.eso.obj.Keywords;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdapterFavouriteTopics reports item taps through OnItemClicked. The AppCompatCallback methods
 * below are empty.
 */
public class SettingFavouriteTopics extends Fragment implements AdapterFavouriteTopics.OnItemClickListner, AppCompatCallback {

    /**
     * Shared by both tasks: each onPreExecute puts a new dialog here, and the two parse methods
     * dismiss it.
     */
    ProgressDialog pleaseWaitDialog = null;

    ExpandableListView listExpFavourite;
    AdapterFavouriteTopics expAdapter;
    List<String> expandableListTitle;
    /**
     * The map goes from group title to its topic list. LinkedHashMap keeps insertion order, so the
     * active group comes before the inactive one, in the same order as expandableListTitle.
     */
    LinkedHashMap<String, ArrayList<Keywords>> expandableListDetail;
    /**
     * After a load this holds only the topics whose favourite flag is false, not every topic.
     */
    ArrayList<Keywords> lAllKeywords = new ArrayList<Keywords>();
    /**
     * The topics marked as favourite. saveTopicFavourite sends their ids.
     */
    ArrayList<Keywords> lKeyActive = new ArrayList<Keywords>();

    LinearLayout lApplySetting, lResetSetting, rContentTopic;
    TextView tvMessage;
    RelativeLayout rContentMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null root, so no layout params from container are applied
        // to it.
        return inflater.inflate(R.layout.list_my_favourite, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rContentTopic = view.findViewById(R.id.rContentTopic);
        lApplySetting = view.findViewById(R.id.lApplySetting);
        lResetSetting = view.findViewById(R.id.lResetSetting);
        listExpFavourite = view.findViewById(R.id.listExpFavourite);
        rContentMessage = view.findViewById(R.id.rContentMessage);
        tvMessage = view.findViewById(R.id.tvMessage);

        // There are three outcomes: no network shows a message; a stored token starts the load; no
        // token shows a login prompt.
        if (!Costanti.isNetworkAvailable(this.getActivity().getApplication())) {
            rContentTopic.setVisibility(View.GONE);
            rContentMessage.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(getResources().getString(R.string.no_connection));
        } else {
            // The token must be both non-null and non-empty before the list is requested.
            if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
                rContentTopic.setVisibility(View.VISIBLE);
                rContentMessage.setVisibility(View.GONE);
                AsyncGetFavouriteTopic async = new AsyncGetFavouriteTopic();
                async.execute();
            } else {
                rContentTopic.setVisibility(View.GONE);
                rContentMessage.setVisibility(View.VISIBLE);
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(getResources().getString(R.string.pleaseLogin));
                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The login fragment is added on top of R.id.frame and recorded in
                        // Costanti.myFragList. No back-stack entry is added.
                        FragmentLogin vFrag = new FragmentLogin();
                        FragmentManager fm = SettingFavouriteTopics.this.getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        Costanti.myFragList.add(vFrag);
                        ft.add(R.id.frame, vFrag);
                        ft.commit();
                    }
                });
            }
        }

        // Apply and reset are wired in every branch, even when the topic content is hidden.
        lApplySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTopicFavourite();
            }
        });

        lResetSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTopicFavourite();
            }
        });

    } // onViewCreated

    /**
     * Reloading rebuilds both lists from the server, so any local toggles not yet applied are
     * lost.
     */
    private void resetTopicFavourite() {
        AsyncGetFavouriteTopic async = new AsyncGetFavouriteTopic();
        async.execute();
    }

    public void back() {
        // Does nothing unless myFragList has at least one entry. The last entry is dropped from
        // the list, this fragment is removed and the back stack is popped. Any exception from the
        // transaction is printed and ignored.
        if (Costanti.myFragList.size() - 1 >= 0) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                Fragment frag = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
                Costanti.myFragList.remove(frag);
                try {
                    fm.beginTransaction().remove(this).commit();
                    fm.popBackStack();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call builds a new adapter around the current lKeyActive and lAllKeywords objects.
     * setTopicItem later changes those same objects in place.
     */
    private void popolaLista() {
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing())
            pleaseWaitDialog.dismiss();

        expandableListTitle = new ArrayList<String>();
        expandableListTitle.add(getResources().getString(R.string.s_active));
        expandableListTitle.add(getResources().getString(R.string.s_inactive));
        expandableListDetail = new LinkedHashMap<String, ArrayList<Keywords>>();
        expandableListDetail.put(getResources().getString(R.string.s_active), lKeyActive);
        expandableListDetail.put(getResources().getString(R.string.s_inactive), lAllKeywords);
        // The adapter gets the application context, not the activity.
        expAdapter = new AdapterFavouriteTopics(this.getActivity().getApplicationContext(), expandableListTitle, expandableListDetail);
        expAdapter.setOnItemClickListner(SettingFavouriteTopics.this);
        listExpFavourite.setAdapter(expAdapter);

        // Opens every group. A failure to expand is logged and the loop moves on to the next
        // group.
        for (int i = 0; i < expAdapter.getGroupCount(); i++) {
            try {
                listExpFavourite.expandGroup(i);
            } catch (Exception e) {
                Log.d("Errore", "Lista vuota");
            }
        }

        // Groups stay expanded: clicks on group headers are consumed
        listExpFavourite.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView elv, View view, int i, long l) {
                // Returning true consumes the header click, so the list never collapses or expands
                // a group.
                return true;
            }
        });
    }

    /**
     * Joins the favourite ids with commas: ids 4, 9 and 12 give "4,9,12". Null entries are
     * skipped. With no favourites an empty string is sent.
     */
    private void saveTopicFavourite() {
        String idKeywords = "";
        if (lKeyActive != null && lKeyActive.size() > 0) {
            for (int i = 0; i < lKeyActive.size(); i++) {
                Keywords keyword = lKeyActive.get(i);
                if (keyword != null) {
                    // The first id goes in without a leading comma; each later one is prefixed
                    // with a comma.
                    if (idKeywords.isEmpty())
                        idKeywords = idKeywords + keyword.getId();
                    else
                        idKeywords = idKeywords + "," + keyword.getId();
                }
            } //List
        }
        AsyncSetFavourite async = new AsyncSetFavourite();
        async.execute(idKeywords);
    }

    /**
     * Both lists are always replaced, even on a null or empty response or malformed JSON. A null
     * or empty response (the request failed) shows the no-connection message in place of the
     * groups; malformed JSON shows two empty groups.
     */
    private void parseResponseMyFavourite(String response) {

        // New lists are created rather than cleared. popolaLista then binds these new objects to a
        // new adapter.
        lKeyActive = new ArrayList<Keywords>();
        lAllKeywords = new ArrayList<Keywords>();

        if (response != null && response.length() > 0) {
            try {
                // org.json checks for the "keywords" key first. A valid reply without it leaves
                // both lists empty. Only then is the body parsed again with Gson.
                JSONObject jObj = new JSONObject(response);
                if (jObj.has("keywords")) {
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(response).getAsJsonObject();
                    JsonArray items_array = json.getAsJsonArray("keywords");
                    if (items_array != null && items_array.size() > 0) {
                        for (JsonElement type : items_array) {
                            // Each array element maps to a Keywords object. Its favourite flag
                            // decides which group it joins.
                            Keywords aKeyword = gson.fromJson(type, Keywords.class);
                            if (aKeyword != null) {
                                if (aKeyword.isFavourite())
                                    lKeyActive.add(aKeyword);
                                else
                                    lAllKeywords.add(aKeyword);
                            }
                        } // for

                    } // if array


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { // the request failed: nothing to show, nor to save over the user's topics
            rContentTopic.setVisibility(View.GONE);
            rContentMessage.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(getResources().getString(R.string.no_connection));
        } // response message

        // Runs in both branches. On failure the groups are still built, empty, but stay hidden
        // because rContentTopic is gone.
        popolaLista();

    } // parseResponseMyFavourite


    /**
     * Flips the flag and moves the item to the other list. List.remove(Object) finds it through
     * Keywords.equals. Each move only runs when the source list is non-empty.
     */
    private void setTopicItem(Keywords item) {
        if (item != null) {
            if (item.isFavourite()) {
                item.setFavourite(false);
                if (lKeyActive != null && lKeyActive.size() > 0) {
                    lKeyActive.remove(item);
                    lAllKeywords.add(item);
                }

            } else {
                item.setFavourite(true);
                if (lAllKeywords != null && lAllKeywords.size() > 0){
                    lAllKeywords.remove(item);
                    lKeyActive.add(item);
                }
            }
            // The adapter receives a new map that still holds the same two list objects.
            // notifyDataSetChanged then redraws both groups.
            expandableListDetail = new LinkedHashMap<String, ArrayList<Keywords>>();
            expandableListDetail.put(getResources().getString(R.string.s_active), lKeyActive);
            expandableListDetail.put(getResources().getString(R.string.s_inactive), lAllKeywords);
            expandableListTitle = new ArrayList<String>();
            expandableListTitle.add(getResources().getString(R.string.s_active));
            expandableListTitle.add(getResources().getString(R.string.s_inactive));
            expAdapter.setExpListDetail(expandableListDetail);
            expAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Any JSON reply that has a "keywords" key counts as success; any other JSON shows the failure
     * toast. Either way back() closes the screen. A null or empty reply only dismisses the dialog
     * and leaves the screen as it is.
     */
    private void parseResponseSetFavourite(String response) {
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing())
            pleaseWaitDialog.dismiss();

        if (response != null && response.length() > 0) {
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.has("keywords")) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.save_successful), Toast.LENGTH_LONG).show();
                } else { // errore
                   Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.save_unsuccessful), Toast.LENGTH_LONG).show();
                }
                Thread.sleep(1);
                back();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // response message

    } // parseResponseSetFavourite

    /**
     * The AppCompatCallback hooks ignore action mode start and finish.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    /**
     * Returning null supplies no custom action mode.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }




    /**
     * The adapter callback toggles the tapped topic. The position is not used.
     */
    @Override
    public void OnItemClicked(View view, int position, Keywords item) {
        setTopicItem(item);
    }

    /**
     * Takes one argument, the comma-joined id string, and runs the save request off the UI thread.
     */
    private class AsyncSetFavourite extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable (the last two arguments), so it stays
            // until a parse method dismisses it.
            pleaseWaitDialog = ProgressDialog.show(getActivity(), "ESO", "Loading", true, false);
        }

        @Override
        protected String doInBackground(String... strings) {
            BufferedReader in = null;
            String page = null;
            try {
                String listaFavourite = strings[0]; //idKeywords

                HttpClient client = new DefaultHttpClient();
                // Each request builds its own client and registers the https scheme on it before
                // executing.
                client.getConnectionManager().getSchemeRegistry().register(getHttpsScheme());

                // The query carries the id list, user token, intVer and device id; appVer, osVer
                // and devModel are fixed at 1.
                URI website = new URI("https://www.service.example/mobile.do?methodcall=setuserkeywords&ids=" + listaFavourite + "&token=" + Costanti.tokenUser +
                        "&intVer=" + Costanti.intVer + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice);
                Log.d("URL_SET_FAV_TOPIC:", "methodcall=setuserkeywords&ids=" + listaFavourite);
                HttpGet request = new HttpGet();
                request.setURI(website);
                HttpResponse response = client.execute(request);

                // Any status other than 200 leaves page null, so parseResponseSetFavourite only
                // dismisses the dialog.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer string = new StringBuffer("");
                    String line = "";
                    // Every line gets the platform line separator appended, so the body ends with
                    // one. JSON parsing ignores that whitespace.
                    String NL = System.getProperty("line.separator");
                    while ((line = in.readLine()) != null) {
                        string.append(line + NL);
                    }
                    in.close();
                    page = string.toString();
                } //getStatusCode
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // After the normal path the reader is already closed. Closing a closed
                // BufferedReader has no effect.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return page;
        }


        // Get a scheme which uses the platform's SSL socket factory and the default port
        public Scheme getHttpsScheme() throws Exception {
            // Uses the platform's default SSL socket factory on the standard https port.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            return new Scheme("https", sf, 443);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread and passes the reply, or null, to the save handler.
            parseResponseSetFavourite(s);
        } //postExecute
    }

    /**
     * Takes no arguments and fetches the user's full topic list with each topic's favourite flag.
     */
    private class AsyncGetFavouriteTopic extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pleaseWaitDialog = ProgressDialog.show(getActivity(), "ESO", "Loading", true, false);
        }

        @Override
        protected String doInBackground(String... strings) {
            BufferedReader in = null;
            String page = null;
            try {

                HttpClient client = new DefaultHttpClient();
                client.getConnectionManager().getSchemeRegistry().register(getHttpsScheme());

                // The same query fields as the save request, but with no ids and with methodcall
                // set to keywordlist.
                URI website = new URI("https://www.service.example/mobile.do?methodcall=keywordlist&token=" + Costanti.tokenUser +
                        "&intVer=" + Costanti.intVer + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice);
                Log.d("URL_MY_FAVOURITE_TOPIC:", "methodcall=keywordlist");
                HttpGet request = new HttpGet();
                request.setURI(website);
                HttpResponse response = client.execute(request);

                // Only a 200 status reads the body. Anything else leaves page null, which
                // parseResponseMyFavourite shows as no connection.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer string = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    // Reads the body line by line, adding the platform separator after each line.
                    while ((line = in.readLine()) != null) {
                        string.append(line + NL);
                    }
                    in.close();
                    page = string.toString();
                } //getStatusCode
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On the normal path the reader is already closed, so this close only matters when
                // an exception stopped the read.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return page;
        }


        // Get a scheme which uses the platform's SSL socket factory and the default port
        public Scheme getHttpsScheme() throws Exception {
            // Identical to the scheme built by AsyncSetFavourite: the default SSL factory on port
            // 443.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            return new Scheme("https", sf, 443);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the fragment is no longer attached when the reply arrives, the result is dropped.
            // parseResponseMyFavourite calls getResources(), which needs an attached fragment.
            if (!isAdded()) return;
            parseResponseMyFavourite(s);
        } //postExecute
    }


    }
