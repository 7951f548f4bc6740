/*
 * Shows a paged list of pathways fetched from a remote JSON service and lets the user open one or
 * act on it from a sliding bottom menu. onViewCreated wires the views and adapter, then calls
 * getPathway for the first page; a scroll listener calls it again for each later page. Each call
 * runs AsyncGetPathway, whose body goes to parseListPathway, which appends to lPathway and
 * refreshes the adapter or shows a message. Row taps open a details fragment, and the "more" tap
 * fills and toggles the bottom panel through slideBottom, whose state lives in isBottomPanelShown.
 */
package com.brivenor.eso;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.adapter.AdapterPathway;
import com.brivenor.eso.obj.Pathway;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PathwayFragment extends Fragment implements AdapterPathway.OnPathwayClickListener, AdapterPathway.OnPathwayMoreClickListener{
    private String TAG = "PathwayFragment";
    ListView lvPathway;
    /**
     * Accumulates every page received so far; the adapter is built on this list and later handed
     * the same growing list through setData.
     */
    ArrayList<Pathway> lPathway = new ArrayList<>();
    AdapterPathway adapterPathway;
    ProgressBar progressPathway;
    TextView tvMessage;
    RelativeLayout rContentMessage, rContentPathway;
    ImageView imgBack, imgFilter;
    /**
     * startItem is the offset of the next page to request and lengthItem the page size; getPathway
     * advances startItem by lengthItem on each call.
     */
    int startItem, lengthItem;
    /**
     * True only after a touch-driven scroll begins, so reaching the bottom through layout alone,
     * such as a first page that fits on screen, does not trigger a load.
     */
    Boolean isScrolling = false;


    // Bottom menu customizzato
    private ViewGroup hiddenBottomPanel;
    /**
     * Drives slideBottom: false means the next call slides the panel in, true means it slides it
     * out.
     */
    private boolean isBottomPanelShown;
    LinearLayout lPathwayCert, lPathwayShare, lPathwayClose;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_pathways, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window's root view is searched so that imgBack and imgFilter come from the
        // activity's header rather than from this fragment's own layout.
        View vHeader = getActivity().getWindow().getDecorView().getRootView();

        // Layout bottom sliding
        LayoutInflater layoutinflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then attached to the panel container on the following
        // lines.
        View addView = layoutinflater.inflate(R.layout.bottom_menu_pathway, null);
        // Each instance has its own panel. The flag is reset here so it matches the INVISIBLE
        // state set on the next lines.
        hiddenBottomPanel = (FrameLayout) view.findViewById(R.id.frameListBottomPathway);
        hiddenBottomPanel.addView(addView);
        hiddenBottomPanel.setVisibility(View.INVISIBLE);
        isBottomPanelShown = false;

        lPathwayCert = addView.findViewById(R.id.lPathwayCert);
        lPathwayShare = addView.findViewById(R.id.lPathwayShare);
        lPathwayClose = addView.findViewById(R.id.lPathwayClose);

        imgBack = vHeader.findViewById(R.id.imgBack);
        imgFilter = vHeader.findViewById(R.id.imgHeaderFilter);

        tvMessage = view.findViewById(R.id.tvMessage);
        lvPathway = view.findViewById(R.id.lvPathway);
        progressPathway = view.findViewById(R.id.progressPathway);
        rContentMessage = view.findViewById(R.id.rContentMessage);
        rContentPathway = view.findViewById(R.id.rContentPathway);

        // Paging starts at offset 0 with pages of 10 items.
        startItem = 0;
        lengthItem = 10;

        adapterPathway = new AdapterPathway(getActivity().getApplicationContext(), lPathway);
        adapterPathway.setOnPathwayClickListener(this);
        adapterPathway.setOnPathwayMoreClickListener(this);
        lvPathway.setAdapter(adapterPathway);

        // Only when this check passes is the first page requested; otherwise the no-connection
        // message shows and startItem stays 0, so a later scroll load would start from the first
        // page.
        if(Costanti.isNetworkAvailable(getActivity().getApplicationContext())) {
            getPathway();
        } else {
            setLayoutMessage(getResources().getString(R.string.no_connection));
        }

        // Paginazione: carica la pagina successiva quando si arriva in fondo alla lista
        lvPathway.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if ( scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible: for example first 5 plus 5 visible equals a
                // total of 10. Clearing isScrolling first means one touch gesture can start at
                // most one page load.
                if((firstVisibleItem+visibleItemCount == totalItemCount) && (totalItemCount != 0) && isScrolling) {
                    isScrolling = false;
                    getPathway();
                }
            }
        });
    }

    // Pathway (PAGINATION)
    private void getPathway() {
        // avviamo AsyncGetPathway
        try{

            // Only the first two slots carry the paging values that doInBackground reads as
            // param[0] and param[1].
            String[] paging = new String[4];
            paging[0] = String.valueOf(startItem);
            paging[1] = String.valueOf(lengthItem);

            new PathwayFragment.AsyncGetPathway().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paging);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The offset moves on as soon as the task is started, before any response arrives. With
        // the defaults, the first call requests start=0&length=10 and leaves startItem at 10, so
        // the next scroll requests start=10.
        startItem = startItem + lengthItem;
    }

    class AsyncGetPathway extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressPathway.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... param) {
            BufferedReader reader = null;
            // Stays null when any exception is thrown, which parseListPathway treats as no
            // response.
            String retorno = null;
            try {

                // Defined URL  where to send
                String urlMobile = "https://api.pathways.example/mobile.do?";

                String mobileParam = "";
                mobileParam += "methodcall=pathwaysList";
                mobileParam += "&appVer=" + Costanti.appVer;
                // osVer and devModel are always sent with the value 1.
                mobileParam += "&osVer=" + 1;
                mobileParam += "&devModel=" + 1;
                mobileParam += "&udid=" + Costanti.uuidDevice;
                mobileParam += "&intVer=" + Costanti.intVer;

                // The token parameter is added only for a non-empty token, so anonymous requests
                // omit it.
                if (!TextUtils.isEmpty(Costanti.tokenUser)) {
                    mobileParam += "&token=" + Costanti.tokenUser;
                }

                if (param != null && param.length > 0) {
                    if (!TextUtils.isEmpty(param[0])) {
                        mobileParam += "&start=" + param[0];
                    }

                    if (!TextUtils.isEmpty(param[1])) {
                        mobileParam += "&length=" + param[1];
                    }
                }



                URL url = new URL(urlMobile + mobileParam);
                // The logged URL has the token value replaced by *** up to the next ampersand, so
                // the query is logged without it.
                Log.d("Pathway", urlMobile + mobileParam.replaceAll("token=[^&]*", "token=***"));

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                // Uses the platform's default SSL socket factory for this connection.
                SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                connection.setSSLSocketFactory(sslSocketFactory);
                connection.connect();

                int responseCode = connection.getResponseCode();
                Log.d("AsyncGetPathway", String.valueOf(responseCode));

                // On a non-200 status the error stream is read instead, so the returned text can
                // be an error body that parseListPathway has to cope with.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }

                StringBuilder builder = new StringBuilder();

                String line;
                // Lines are joined with no separator, which is harmless for JSON but drops the
                // line breaks of any other body.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                retorno = builder.toString();

                reader.close();

                Log.d("AsyncGetPathway", retorno);

            } catch (IOException e) {
                Log.d("IOException", "IOException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("Exception", "Exception");
                e.printStackTrace();
            } finally {
                // Closes the reader if it was opened, including after an exception thrown while
                // reading.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            super.onPostExecute(retorno);
            // The user left the screen before the answer came: there is nothing to show it in.
            if (!isAdded()) return;
            parseListPathway(retorno);
        }
    }

    /**
     * Hides the progress bar, then either shows the list with the data or, when the list is null
     * or empty, shows the no-results message in its place.
     */
    private void popolaListaPathway(ArrayList<Pathway> list){
        progressPathway.setVisibility(View.GONE);
        if(list != null && list.size()>0) {
            rContentMessage.setVisibility(View.GONE);
            rContentPathway.setVisibility(View.VISIBLE);
            lvPathway.setVisibility(View.VISIBLE);
            // Because parseListPathway passes the whole accumulated list, the adapter receives
            // every page loaded so far, not only the new one.
            adapterPathway.setData(list);
        }else{
            setLayoutMessage(getResources().getString(R.string.no_results_found));
        }
    }

    /**
     * Swaps the list area for the message area and sets its text; the progress bar is not touched
     * here.
     */
    private void setLayoutMessage(String msg){
        rContentPathway.setVisibility(View.GONE);
        rContentMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(msg);
    }

    // Ritorno da AsyncGetPathway
    private void parseListPathway(String retorno) {
        // A null result means the request threw, and an empty one means the body was empty. In
        // both cases the progress bar is hidden and the list is left untouched; the no-connection
        // message shows when no page has loaded yet.
        if (!TextUtils.isEmpty(retorno)) {
            try {
                JSONObject jsonObject = new JSONObject(retorno);

                // The body is parsed twice: the org.json object is used only to test for the
                // pathways key, and the Gson tree supplies the array that is mapped to Pathway
                // objects.
                JsonObject jObjectJson = new JsonParser().parse(retorno).getAsJsonObject();

                if (jsonObject.has("pathways")) {
                    Gson gson = new Gson();

                    JsonArray lPathwayJson = jObjectJson.getAsJsonArray("pathways");
                    for (JsonElement jsonPathway : lPathwayJson) {
                        // Each array element is mapped field by field onto Pathway by Gson and
                        // appended after the items from earlier pages.
                        Pathway pathway = gson.fromJson(jsonPathway, Pathway.class);
                        lPathway.add(pathway);
                    }
                }
                // Called even when the pathways key is absent, so an answer without it shows the
                // no-results message only if no earlier page loaded anything.
                popolaListaPathway(lPathway);
            } catch (JSONException e) {
                // A body that is not JSON, such as an error page, leaves the list as it was.
                e.printStackTrace();
                progressPathway.setVisibility(View.GONE);
            }
        } else {
            progressPathway.setVisibility(View.GONE);
            if (lPathway.isEmpty()) {
                setLayoutMessage(getResources().getString(R.string.no_connection));
            }
        }
    }

    /**
     * Swaps the header's filter icon for a back icon and opens the details fragment with the
     * pathway id passed as a string argument; a null pathway does nothing.
     */
    private void goToPathwayDetails(Pathway pathway){
        if(pathway != null){
            imgFilter.setVisibility(View.GONE);
            imgBack.setVisibility(View.VISIBLE);

            String idPathway = String.valueOf(pathway.getId());
            Bundle bundle = new Bundle();
            bundle.putString("idPathway", idPathway);
            PathwayDetailsFragment pathwayDetailsFragment = new PathwayDetailsFragment();
            pathwayDetailsFragment.setArguments(bundle);

            // Costanti.myFragList is replaced by a new list that holds only the details fragment.
            Costanti.myFragList = new ArrayList<>();
            Costanti.myFragList.add(pathwayDetailsFragment);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // add rather than replace puts the details fragment over this one in R.id.frame, so
            // this fragment and its loaded list stay underneath.
            fragmentTransaction.add(R.id.frame, pathwayDetailsFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPathwayClickListener(Pathway pathway) {
        Log.d(TAG, "onPathwayClickListener");
        goToPathwayDetails(pathway);
    }

    @Override
    public void onPathwayMoreClickListener(Pathway pathway){
        Log.d(TAG, "onPathwayMoreClickListener");
        // Nothing happens for a null pathway; otherwise the menu is set up for it and then
        // toggled, so a second "more" tap while the panel is open slides it out.
        if(pathway != null) {
            setLayoutMenuBottom(pathway);
            slideBottom();
        }
    }

    private void setLayoutMenuBottom(Pathway pathway){

        // The certificate row is shown only when there is a certificate with a non-empty URL;
        // while it is GONE it cannot be tapped.
        if(pathway.getCertificate() != null && !TextUtils.isEmpty(pathway.getCertificate().getUrl())){
            lPathwayCert.setVisibility(View.VISIBLE);
        }else{
            lPathwayCert.setVisibility(View.GONE);
        }
        // Listeners are replaced on every call, so each row acts on the pathway from the most
        // recent "more" tap.
        lPathwayCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPdfUrl(pathway.getCertificate().getUrl());
            }
        });

        if(!TextUtils.isEmpty(pathway.getShareUrl())){
            lPathwayShare.setVisibility(View.VISIBLE);
        }else{
            lPathwayShare.setVisibility(View.GONE);
        }
        lPathwayShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share is delegated to Costanti.sharePathway with the hosting activity.
                Costanti.sharePathway(pathway,getActivity());
            }
        });

        // Close just calls slideBottom, which slides the panel out because it is shown at this
        // point.
        lPathwayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideBottom();
            }
        });
    }

    private void openPdfUrl(String url){
        // A builder with no detections enabled replaces the process VM policy, so VM checks stay
        // off for the rest of the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Asks any installed app to view the URL as a PDF; when none can handle it, a toast is
        // shown instead of the activity starting.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, "application/pdf");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(), "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Toggles the panel: it starts the slide-in animation and makes it VISIBLE, or starts the
     * slide-out animation and makes it INVISIBLE, and flips isBottomPanelShown to match.
     */
    public void slideBottom() {

        if (!isBottomPanelShown) {
            Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);

            hiddenBottomPanel.startAnimation(bottomUp);
            hiddenBottomPanel.setVisibility(View.VISIBLE);
            isBottomPanelShown = true;
        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
            hiddenBottomPanel.startAnimation(bottomDown);
            hiddenBottomPanel.setVisibility(View.INVISIBLE);
            isBottomPanelShown = false;
        }
    }
}
