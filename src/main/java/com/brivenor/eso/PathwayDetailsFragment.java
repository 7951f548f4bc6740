/*
 * Shows one pathway: it fetches the pathway and its sessions over HTTPS, parses the JSON into the
 * shared Pathway and a list of Event rows, and binds them to a header, star rating, status icon
 * and session list. Two bottom panels slide in and out. The pathway panel offers share and
 * certificate. The session panel is rebuilt for whichever row's more button was tapped last and
 * offers calendar, play, slides, transcription, certificate, CME test, evaluation, download and
 * remove. Downloading stores the event, its speakers and keywords in local databases, then a
 * background task fetches a zip and unzips it into a per-session folder whose presence later
 * decides which actions show. Control runs onViewCreated, getDataPathway, the fetch task,
 * parseListSession, setDataPathway, popolaListaSession, and child screens are added over
 * R.id.frame and tracked in Costanti.myFragList.
 */
package com.brivenor.eso;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.adapter.AdapterSession;
import com.brivenor.eso.database.EventDBHelper;
import com.brivenor.eso.database.KeywordsDBHelper;
import com.brivenor.eso.database.SpeakerDBHelper;
import com.brivenor.eso.obj.Certificate;
import com.brivenor.eso.obj.EsoSession;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.Pathway;
import com.brivenor.eso.obj.Speaker;
import com.brivenor.eso.parser.EsoSessionParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the session adapter's row and more-button listener and as the evaluation screen's back
 * listener, so taps on list rows and the evaluation's back action all land in this fragment's
 * methods.
 */
public class PathwayDetailsFragment extends Fragment implements AdapterSession.OnSessionClickListner,
        AdapterSession.OnMoreClickListner, FragmentEvaluation.OnBackEvaluationClickListener {
    /**
     * Read from the "idPathway" argument. It stays null when no arguments were set, and the fetch
     * then sends no id parameter at all.
     */
    String    idPathway;

    /**
     * Rows of the two bottom menus. The session rows get new listeners, bound to a new event,
     * every time a row's more button is tapped.
     */
    LinearLayout lShare,lDownload,lPlay,lRemove,lSlides,lTranscription,lCertificated,lCmeTest,lEvaluation,lClose,lCalendar,
    lPathwayCert,lPathwayShare,lPathwayClose;
    /**
     * Replaced by an empty Pathway on each onViewCreated and filled by parseListSession. The
     * pathway menu's listeners read this field when tapped, not when bound.
     */
    Pathway pathway;
    ListView lvDetPathway;
    /**
     * rContentDetPathwayTop stays hidden until data arrives. setLayoutMessage hides it together
     * with the list whenever a message takes their place.
     */
    RelativeLayout rContentDetPathwayTop,rDetPathwayList,rDetPathwayMessage,rDetPathwayContentStar,rDetPathwayContentStatus;
    TextView tvDetPathwayTitle,tvDetPathwayDescr,tvDetPathwayMessage;
    ProgressBar progressDetPathway;



    /**
     * The four star images are filled from the left by setDataPathway. imgDetPathwayMore toggles
     * the pathway menu.
     */
    ImageView imgDetPathwayStar1,imgDetPathwayStar2,imgDetPathwayStar3,imgDetPathwayStar4,imgCmeTest,imgDetPathwayStatus,imgDetPathwayMore;

    /**
     * Each instance has its own panels. onViewCreated points them at its own view and resets both
     * flags to hidden.
     */
    private ViewGroup hiddenBottomPanel,hiddenBottomPanelPathway;
    private boolean isBottomPanelShown,isBottomPanelShownPathway;

    /**
     * Private preferences file from which loadcurrentUser reloads the stored token.
     */
    private static final String PREFS_NAME_USER = "userdata";

    /**
     * Created anew for each download in startdownload, shown by startDownloadBundle, then updated
     * and dismissed by DownloadFile. A later download replaces the reference the running task
     * uses.
     */
    ProgressDialog mProgressDialog;
    private String TAG="PathwayDetailsFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        return inflater.inflate(R.layout.fragment_pathways_details,container,false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // A bundle without this key leaves idPathway null.
            idPathway = bundle.getString("idPathway");
        }

        // A fresh Pathway for each view, so a recreated view never shows fields left over from an
        // earlier response. parseListSession fills it before setDataPathway reads it.
        pathway=new Pathway();

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both menu layouts are inflated with no parent and then added to their frames, so each
        // frame holds one menu per view.
        View hiddenInfoPathway = inflater.inflate(R.layout.bottom_menu_pathway, null);



        hiddenBottomPanelPathway = (FrameLayout) view.findViewById(R.id.frameListBottomPathwayDet);
        hiddenBottomPanelPathway.addView(hiddenInfoPathway);
        // Each panel starts invisible with its flag false. The slide methods decide direction from
        // the flag alone, so flag and visibility must change together.
        hiddenBottomPanelPathway.setVisibility(View.INVISIBLE);
        isBottomPanelShownPathway = false;

        View hiddenInfo = inflater.inflate(R.layout.bottom_menu, null);

        hiddenBottomPanel = (FrameLayout)view.findViewById(R.id.frameListBottomDet);
        hiddenBottomPanel.addView(hiddenInfo);
        hiddenBottomPanel.setVisibility(View.INVISIBLE);
        isBottomPanelShown = false;

        // Menu rows are looked up inside the inflated menus, since they are children of those
        // views and not of the fragment layout.
        lPathwayShare=hiddenInfoPathway.findViewById(R.id.lPathwayShare);
        lPathwayClose=hiddenInfoPathway.findViewById(R.id.lPathwayClose);
        lPathwayCert=hiddenInfoPathway.findViewById(R.id.lPathwayCert);

        lCalendar=hiddenInfo.findViewById(R.id.lCalendar);
        lClose=hiddenInfo.findViewById(R.id.lClose);
        lShare=hiddenInfo.findViewById(R.id.lShare);
        lDownload=hiddenInfo.findViewById(R.id.lDownload);
        lCmeTest=hiddenInfo.findViewById(R.id.lCmeTest);
        lPlay=hiddenInfo.findViewById(R.id.lPlay);
        lSlides=hiddenInfo.findViewById(R.id.lSlides);
        lCertificated=hiddenInfo.findViewById(R.id.lCertificated);
        lEvaluation=hiddenInfo.findViewById(R.id.lEvaluation);
        lTranscription=hiddenInfo.findViewById(R.id.lTranscription);
        lRemove=hiddenInfo.findViewById(R.id.lRemove);
        imgCmeTest=hiddenInfo.findViewById(R.id.imgCmeTest);

        rDetPathwayMessage=view.findViewById(R.id.rDetPathwayMessage);
        rContentDetPathwayTop=view.findViewById(R.id.rContentDetPathwayTop);
        rDetPathwayList=view.findViewById(R.id.rDetPathwayList);
        rDetPathwayContentStar=view.findViewById(R.id.rDetPathwayContentStar);
        rDetPathwayContentStatus=view.findViewById(R.id.rDetPathwayContentStatus);


        tvDetPathwayTitle = view.findViewById(R.id.tvDetPathwayTitle);
        tvDetPathwayDescr = view.findViewById(R.id.tvDetPathwayDescr);
        imgDetPathwayStatus = view.findViewById(R.id.imgDetPathwayStatus);




        imgDetPathwayStar1 = view.findViewById(R.id.imgDetPathwayStar1);
        imgDetPathwayStar2 = view.findViewById(R.id.imgDetPathwayStar2);

        imgDetPathwayStar3 = view.findViewById(R.id.imgDetPathwayStar3);
        imgDetPathwayStar4 = view.findViewById(R.id.imgDetPathwayStar4);
        imgDetPathwayMore = view.findViewById(R.id.imgDetPathwayMore);
        lvDetPathway = view.findViewById(R.id.lvDetPathway);
        progressDetPathway=view.findViewById(R.id.progressDetPathway);
        tvDetPathwayMessage = view.findViewById(R.id.tvDetPathwayMessage);


        // The header stays hidden while the request runs; setDataPathway shows it when data is
        // bound.
        rContentDetPathwayTop.setVisibility(View.GONE);

        // Started only after every view is bound, because the task's callbacks touch the spinner,
        // the list and the header.
        getDataPathway();

        // The header's more icon toggles the pathway menu; that menu's Close row calls the same
        // toggle.
        imgDetPathwayMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               slideBottomPathway();

            }
        });
    }

    /**
     * Starts the fetch when Costanti reports a network. Otherwise it shows the no-connection
     * message in place of both list and header, and the spinner state is left as the layout set
     * it.
     */
    private void getDataPathway(){
        if (Costanti.isNetworkAvailable(getActivity().getApplicationContext())) {
            try {
                // THREAD_POOL_EXECUTOR runs this fetch beside other AsyncTasks instead of queuing
                // it on the serial executor. idPathway arrives in the task as params[0].
                new AsyncGetListSessionPathway().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,idPathway);
            } catch (Exception exc) {
                exc.printStackTrace();

            }
        }else{
            setLayoutMessage(getResources().getString(R.string.no_connection));
        }

    }

    /**
     * Binds the parsed pathway to the header, the menu, the rating and the status, and then hands
     * the sessions to popolaListaSession. pathway is set in onViewCreated, so this branch runs for
     * every response, empty ones included.
     */
    private void setDataPathway(ArrayList<Event> list){
        if(pathway!=null){
            rContentDetPathwayTop.setVisibility(View.VISIBLE);
            // Menu rows are decided from the same parsed fields, so share and certificate appear
            // only when the response carried them.
            setLayoutMenuBottomPathway(pathway);
            String title="";
            String descr="";

            if(TextUtils.isEmpty(pathway.getTitle())==false){
                title=pathway.getTitle();
            }

            if(TextUtils.isEmpty(pathway.getDescription())==false){
                descr=pathway.getDescription();
            }

            // The description is rendered as HTML. API 24 and later need the mode flag, and older
            // versions use the one-argument form. An empty description yields empty text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDetPathwayDescr.setText(Html.fromHtml(descr, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvDetPathwayDescr.setText(Html.fromHtml(descr));
            }
            tvDetPathwayTitle.setText(title);


            // Status 1, 2 and 3 pick the red, orange and green icons. 0 hides the icon, and any
            // other nonzero value shows the container with the drawable it already had.
            int stataPart=pathway.getParticipantStatus();

            if(stataPart!=0){
                rDetPathwayContentStatus.setVisibility(View.VISIBLE);
                switch (stataPart) {
                    case 1:
                        imgDetPathwayStatus.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_status_red));
                        break;
                    case 2:
                        imgDetPathwayStatus.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_status_orange));
                        break;
                    case 3:
                        imgDetPathwayStatus.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_status_green));
                        break;
                }
            }else{
                rDetPathwayContentStatus.setVisibility(View.GONE);
            }


            // A rating N from 1 to 4 colours the first N stars yellow and the rest grey; for
            // example, 2 gives yellow, yellow, grey, grey. 0 hides the stars, and any other value
            // shows the container with its drawables unchanged.
            int stataRat=pathway.getRating();
            if(stataRat!=0){
                rDetPathwayContentStar.setVisibility(View.VISIBLE);
                switch (stataRat) {
                    case 1:
                        imgDetPathwayStar1.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar2.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));
                        imgDetPathwayStar3.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));
                        imgDetPathwayStar4.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));

                        break;
                    case 2:

                        imgDetPathwayStar1.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar2.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar3.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));
                        imgDetPathwayStar4.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));
                        break;
                    case 3:
                        imgDetPathwayStar1.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar2.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar3.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar4.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_grey));
                        break;
                    case 4:
                        imgDetPathwayStar1.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar2.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar3.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        imgDetPathwayStar4.setImageDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.ic_star_yellow));
                        break;
                }
            }else{
                rDetPathwayContentStar.setVisibility(View.GONE);
            }

            // Runs last. An empty list makes popolaListaSession call setLayoutMessage, which hides
            // the header that was just shown.
            popolaListaSession(list);
        }

    }

    /**
     * Replaces header and list with one message. Nothing in this class makes them visible again
     * except setDataPathway showing the header.
     */
    private void setLayoutMessage(String message){
        rDetPathwayList.setVisibility(View.GONE);
        rContentDetPathwayTop.setVisibility(View.GONE);
        rDetPathwayMessage.setVisibility(View.VISIBLE);
        tvDetPathwayMessage.setText(message);

    }
    private void popolaListaSession(ArrayList<Event> list){
        // The spinner hides in both outcomes. A non-empty list gets an adapter whose row and more
        // callbacks return to this fragment. Null or empty shows the no-results text.
        progressDetPathway.setVisibility(View.GONE);
        if(list!=null && list.size()>0){
            AdapterSession adapterSession= new AdapterSession(getActivity().getApplicationContext(),list);
            adapterSession.setOnSessionClickListner(this);
            adapterSession.setOnMoreClickListner(this);
            lvDetPathway.setAdapter(adapterSession);
        }else{
            setLayoutMessage(getResources().getString(R.string.no_results_found));
        }


    }


    // Parses the pathway response with its sessions and shows it
    private void parseListSession(String result){
        // Collects one Event per non-null entry of "sessions". Each field is optional and is set
        // only when its key is present, so an absent key leaves the Event's own default.
        ArrayList<Event> list=new ArrayList<Event>();


        // A null or empty body skips parsing; the fetch returns null when the request threw.
        // setDataPathway then receives an empty list, and the no-results message shows.
        if (TextUtils.isEmpty(result) == false) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.has("sessions")) {
                    JSONArray jsonArraySessions = jsonObj.getJSONArray("sessions");
                    for (int i = 0; i < jsonArraySessions.length(); i++) {
                        JSONObject jsonObjSess = jsonArraySessions.getJSONObject(i);
                        if (jsonObjSess != null) {
                            Event obj = new Event();
                            if (jsonObjSess.has("eventid")) {
                                // getInt and the other typed getters throw JSONException on a
                                // value of the wrong type. The single catch below then ends the
                                // whole parse. The sessions already added are kept, and the
                                // pathway fields, which are read after the sessions, stay unset.
                                obj.setEventid(jsonObjSess.getInt("eventid"));
                            }

                            if (jsonObjSess.has("rating")) {
                                obj.setRating(jsonObjSess.getInt("rating"));
                            }

                            if (jsonObjSess.has("participantStatus")) {
                                obj.setParticipantStatus(jsonObjSess.getInt("participantStatus"));
                            }

                            if (jsonObjSess.has("eventcme")) {
                                obj.setEventcme(jsonObjSess.getInt("eventcme"));
                            }

                            if (jsonObjSess.has("eventdate")) {
                                obj.setEventdate(jsonObjSess.getString("eventdate"));
                            }

                            if (jsonObjSess.has("pdffileurl")) {
                                obj.setPdffileurl(jsonObjSess.getString("pdffileurl"));
                            }


                            if (jsonObjSess.has("name")) {
                                obj.setName(jsonObjSess.getString("name"));
                            }

                            if (jsonObjSess.has("type")) {
                                obj.setType(jsonObjSess.getString("type"));
                            }

                            if (jsonObjSess.has("number")) {
                                obj.setNumber(jsonObjSess.getString("number"));
                            }
                            if (jsonObjSess.has("color")) {
                                obj.setColor(jsonObjSess.getString("color"));
                            }
                            if (jsonObjSess.has("startevent")) {
                                obj.setStartevent(jsonObjSess.getString("startevent"));
                            }
                            if (jsonObjSess.has("endevent")) {
                                obj.setEndevent(jsonObjSess.getString("endevent"));
                            }
                            if (jsonObjSess.has("cmedesc")) {
                                obj.setCmedesc(jsonObjSess.getString("cmedesc"));
                            }
                            if (jsonObjSess.has("cmecolor")) {
                                obj.setCmecolor(jsonObjSess.getString("cmecolor"));
                            }

                            if (jsonObjSess.has("shareUrl")) {
                                obj.setShareUrl(jsonObjSess.getString("shareUrl"));
                            }



                            if (jsonObjSess.has("lastupdate")) {
                                obj.setLastupdate(jsonObjSess.getString("lastupdate"));
                            }

                            if (jsonObjSess.has("downloadlink")) {
                                obj.setDownloadlink(jsonObjSess.getString("downloadlink"));
                            }

                            if (jsonObjSess.has("streamlink")) {
                                obj.setStreamlink(jsonObjSess.getString("streamlink"));
                            }

                            if (jsonObjSess.has("slidesonly")) {
                                obj.setSlidesonly(jsonObjSess.getBoolean("slidesonly"));
                            }

                            if (jsonObjSess.has("ecmtestAvailable")) {
                                obj.setEcmtestAvailable(jsonObjSess.getBoolean("ecmtestAvailable"));
                            }

                            if (jsonObjSess.has("evaluationAvailable")) {
                                obj.setEvaluationAvailable(jsonObjSess.getBoolean("evaluationAvailable"));
                            }

                             if (jsonObjSess.has("mandatoryForPathway")) {
                                obj.setMandatoryForPathway(jsonObjSess.getBoolean("mandatoryForPathway"));
                            }

                           if (jsonObjSess.has("subtitled")) {
                                obj.setSubtitled(jsonObjSess.getBoolean("subtitled"));
                            }

                           if (jsonObjSess.has("transcriptions")) {
                               obj.setTranscriptions(jsonObjSess.getBoolean("transcriptions"));
                            }

                            // The session object is re-parsed into a Gson tree so that Gson can
                            // map each speaker and pathway entry straight onto its class.
                            JsonParser parser = new JsonParser();
                            JsonObject o = parser.parse(jsonObjSess.toString()).getAsJsonObject();
                            if (o != null) {
                                Gson gson = new Gson();
                                if (o.has("discussants")) {
                                    ArrayList<Speaker> currList=new ArrayList<Speaker>();
                                    JsonArray listDiscussants = o.getAsJsonArray("discussants");

                                    // The setter runs only for a non-empty array. An empty or
                                    // absent array leaves that Event list as the Event was
                                    // created.
                                    if (listDiscussants != null && listDiscussants.size() > 0) {
                                        for (JsonElement item : listDiscussants) {
                                            Speaker sp = gson.fromJson(item, Speaker.class);
                                            currList.add(sp);

                                        }
                                        obj.setlDiscussants(currList);
                                    }
                                }

                                if (o.has("presenters")) {
                                    ArrayList<Speaker> currList=new ArrayList<Speaker>();
                                    JsonArray listPresenter = o.getAsJsonArray("presenters");
                                    if (listPresenter != null && listPresenter.size() > 0) {
                                        for (JsonElement item : listPresenter) {
                                            Speaker sp = gson.fromJson(item, Speaker.class);
                                            currList.add(sp);
                                        }
                                        obj.setlPresenters(currList);
                                    }
                                }

                                if (o.has("experts")) {
                                    ArrayList<Speaker> currList=new ArrayList<Speaker>();
                                    JsonArray listExperts = o.getAsJsonArray("experts");
                                    if (listExperts != null && listExperts.size() > 0) {
                                        for (JsonElement item : listExperts) {
                                            Speaker sp = gson.fromJson(item, Speaker.class);
                                            currList.add(sp);
                                        }
                                        obj.setlExperts(currList);
                                    }
                                }

                                if (o.has("pathways")) {
                                    ArrayList<Pathway> currList=new ArrayList<Pathway>();
                                    JsonArray listPathways = o.getAsJsonArray("pathways");
                                    if (listPathways != null && listPathways.size() > 0) {
                                        for (JsonElement item : listPathways) {
                                            Pathway sp = gson.fromJson(item, Pathway.class);
                                            currList.add(sp);
                                        }
                                        obj.setlPathway(currList);
                                    }
                                }
                            }

                            // Added after all optional fields and lists, so the list order follows
                            // the server's array order.
                            list.add(obj);
                        }
                    }

                }


                // Pathway-level fields come from the top of the same response. Each one is copied
                // only when present.
                if (jsonObj.has("rating")) {
                    int stataRat = jsonObj.getInt("rating");
                    pathway.setRating(stataRat);
                }


                if (jsonObj.has("participantStatus")) {
                    int stateparti = jsonObj.getInt("participantStatus");
                    pathway.setParticipantStatus(stateparti);
                }

                if (jsonObj.has("description")) {
                    String desc = jsonObj.getString("description");
                    pathway.setDescription(desc);
                }

                if (jsonObj.has("shareUrl")) {
                    String share = jsonObj.getString("shareUrl");
                    pathway.setShareUrl(share);
                }

                if (jsonObj.has("title")) {
                    String title = jsonObj.getString("title");
                    pathway.setTitle(title);
                }

                // A Certificate is attached only when the object has a url key.
                // setLayoutMenuBottomPathway then shows the certificate row if that url is
                // non-empty.
                if (jsonObj.has("certificate")) {
                    JSONObject jsonObjCert=jsonObj.getJSONObject("certificate");
                    if(jsonObjCert!=null){
                        if(jsonObjCert.has("url")){
                            Certificate certificate=new Certificate();
                            String url = jsonObjCert.getString("url");
                            certificate.setUrl(url);
                            pathway.setCertificate(certificate);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called whether parsing succeeded, failed part way or was skipped, so the screen always
        // leaves its loading state.
        setDataPathway(list);
    }



    /**
     * Fetches the pathway JSON on a background thread and passes the body to parseListSession on
     * the main thread. The body is null when the request threw.
     */
    class AsyncGetListSessionPathway extends AsyncTask<String, Integer, String> {



        @Override
        protected void	onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until popolaListaSession hides it.
            progressDetPathway.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {
            String returnData=null;
            StringBuilder sb = new StringBuilder("");
            HttpsURLConnection  conn = null;
            BufferedReader br=null;
            URL    url = null;

            try {
                // The query holds the fixed method name, the app and internal versions and device
                // id from Costanti, osVer and devModel both fixed at 1, the token only when one is
                // stored, and id only when a non-empty one was passed.
                sb.append("methodcall=pathway");
                sb.append("&appVer=" + Costanti.appVer );
                sb.append("&osVer=" + "1" );
                sb.append("&devModel=" +"1");
                sb.append("&udid=" + Costanti.uuidDevice);
                sb.append("&intVer=" + Costanti.intVer);
                if(TextUtils.isEmpty(Costanti.tokenUser) == false) {
                    sb.append("&token=" + Costanti.tokenUser);
                }


                if (params != null && params.length > 0) {
                    if (TextUtils.isEmpty(params[0]) == false) {
                        sb.append("&id=" + params[0]);
                    }
                }



                url = new URL("https://www.school-portal.example/mobile.do?" +sb.toString());
                // The query may carry the user token, so it is left out of the log
                Log.d("Pathway", url.getProtocol() + "://" + url.getHost() + url.getPath());
                conn = (HttpsURLConnection) url.openConnection();

                // Sets the platform's default socket factory explicitly on this connection.
                conn.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());

                conn.connect();
                int responseCode=conn.getResponseCode();
                Log.d("AsyncGetListSessionPat",String.valueOf( responseCode));
                // A status other than 200 reads the error stream instead, so an error body is
                // still returned and parsed like a normal answer.
                if(responseCode == HttpsURLConnection.HTTP_OK){

                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }else{

                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }
                sb = new StringBuilder();

                String line = null;

                // Lines are joined with no separators, which JSON parsing does not need.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                returnData=sb.toString();
                br.close();

                Log.d("AsyncGetListSessionPat",returnData);


            }catch (IOException ioe){
                Log.d("IOException", "IOException");
                ioe.printStackTrace();
            }catch(Exception e){
                Log.d("Exception", "Exception");
                e.printStackTrace();
            }finally{
                if(br != null){
                    try {
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Null when any exception was thrown, whether before or after a reader existed.
            return returnData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user left the screen before the answer came: there is nothing to show it in.
            if (!isAdded()) return;
            parseListSession(result);

        }

    }


    /**
     * Shows the share row only with a non-empty share URL and the certificate row only with a
     * non-empty certificate URL, then binds the three rows. Called from setDataPathway after each
     * parse.
     */
    private void setLayoutMenuBottomPathway(Pathway obj){
        if(TextUtils.isEmpty(obj.getShareUrl())==false){
            lPathwayShare.setVisibility(View.VISIBLE);
        }else{
            lPathwayShare.setVisibility(View.GONE);
        }

        if(obj.getCertificate()!=null && TextUtils.isEmpty(obj.getCertificate().getUrl())==false){
            lPathwayCert.setVisibility(View.VISIBLE);
        }else{
            lPathwayCert.setVisibility(View.GONE);
        }


        lPathwayCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while the row is visible, and the row is visible only when a
                // certificate with a non-empty url was parsed.
                openPdfUrl(pathway.getCertificate().getUrl());
            }
        });

        lPathwayShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Costanti builds and sends the share for the current pathway.
                Costanti.sharePathway(pathway,getActivity());
            }
        });

        lPathwayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideBottomPathway();
            }
        });
    }

    /**
     * Adds the evaluation screen over R.id.frame without removing this one. It records the screen
     * in Costanti.myFragList and registers this fragment for its back callback, which later pops
     * the same list.
     */
    private void goToEvaluation(Event ev){

        Bundle bundleEval = new Bundle();
        FragmentEvaluation fragEvaluation= new FragmentEvaluation();
        bundleEval.putParcelable("event",ev);
        fragEvaluation.setArguments(bundleEval);
        fragEvaluation.setOnBackEvaluationClickListener(this);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Costanti.myFragList.add(fragEvaluation);
        trans.add(R.id.frame, fragEvaluation);
        trans.commit();
    }

    /**
     * Toggles the pathway menu. When the flag is false the menu slides in and shows; when it is
     * true the menu slides out and hides. The flag flips each time.
     */
    public void slideBottomPathway(){
        if (!isBottomPanelShownPathway) {
            Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_bottom);

            hiddenBottomPanelPathway.startAnimation(bottomUp);
            hiddenBottomPanelPathway.setVisibility(View.VISIBLE);
            isBottomPanelShownPathway = true;

        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_out_to_bottom);
            hiddenBottomPanelPathway.startAnimation(bottomDown);
            hiddenBottomPanelPathway.setVisibility(View.INVISIBLE);
            isBottomPanelShownPathway = false;

        }
    }

    @Override
    public void onSessionClickListner(Event ev) {
        if(ev!=null){

            Bundle bundleEval = new Bundle();
            bundleEval.putString("idsession", String.valueOf(ev.getEventid()));
            FragmentSessionDetail fragSession= new FragmentSessionDetail();
            fragSession.setArguments(bundleEval);

            FragmentManager manager = getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            Costanti.myFragList.add(fragSession);
            trans.add(R.id.frame, fragSession);
            trans.commit();
        }
    }


    /**
     * Rebuilds the session menu for one event. Visibility depends first on whether the session is
     * still to come, then on whether its bundle folder exists locally. Every listener is replaced
     * and captures obj, so taps act on the event passed here last.
     */
    private void setLayoutMenuBottom(Event obj){
        if(obj!=null) {
            // A missing date or start time becomes an empty string before Costanti.isSessionFuture
            // picks the branch.
            String datelive = "";
            if (TextUtils.isEmpty(obj.getEventdate()) == false) {
                datelive = obj.getEventdate();
            }
            String sessionlive = "";
            if (TextUtils.isEmpty(obj.getStartevent()) == false) {
                sessionlive = obj.getStartevent();
            }

            if (Costanti.isSessionFuture(datelive, sessionlive)) {
                // A session still to come offers only the calendar row, plus share, which is
                // decided below. Every media and test row is hidden.
                lCalendar.setVisibility(View.VISIBLE);
                lDownload.setVisibility(View.GONE);
                lPlay.setVisibility(View.GONE);
                lSlides.setVisibility(View.GONE);
                lCertificated.setVisibility(View.GONE);
                lTranscription.setVisibility(View.GONE);
                lEvaluation.setVisibility(View.GONE);
                lCmeTest.setVisibility(View.GONE);
                lRemove.setVisibility(View.GONE);

            } else {

                lCalendar.setVisibility(View.GONE);

                // Evaluation, CME test, certificate and play are first set from the event's flags
                // and links. The local bundle checks below may change them again.
                if (obj.isEvaluationAvailable()) {
                    lEvaluation.setVisibility(View.VISIBLE);
                } else {
                    lEvaluation.setVisibility(View.GONE);
                }

                if (obj.isEcmtestAvailable()) {
                    lCmeTest.setVisibility(View.VISIBLE);
                } else {
                    lCmeTest.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(obj.getPdffileurl()) == false) {
                    lCertificated.setVisibility(View.VISIBLE);
                } else {
                    lCertificated.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(obj.getStreamlink()) == false) {
                    lPlay.setVisibility(View.VISIBLE);
                } else {
                    lPlay.setVisibility(View.GONE);
                }

                File destinationDir = null;

                try {
                    // new File with a null child throws NullPointerException, which is caught
                    // here. An event without a bundle path therefore takes the no-local-copy
                    // branch.
                    destinationDir = new File(returnFileDir(), obj.getBundlepath());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                // With the bundle folder present, download hides and remove shows, and the
                // bundle's XML is read to decide play, slides and transcription.
                if (destinationDir != null && destinationDir.exists() == true) {
                    lDownload.setVisibility(View.GONE);
                    lRemove.setVisibility(View.VISIBLE);
                    File xmlFile = null;
                    InputStream input = null;
                    EsoSessionParser esoSessionParser = new EsoSessionParser();
                    try {
                        // The XML sits directly inside the bundle folder under the event's XML
                        // name. If it is missing, input stays null, and play keeps its stream-link
                        // setting.
                        xmlFile = new File(returnFileDir().getAbsolutePath() + "/" + obj.getBundlepath() + "/" + obj.getXmlname());
                        input = new FileInputStream(xmlFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    EsoSession essession = null;
                    if (input != null) {
                        esoSessionParser.parseXml(input);
                        // Only the first parsed session entry is used.
                        essession = esoSessionParser.getParsedData().get(0);
                        if (essession != null) {

                            // Here play depends on the local media path containing ".webm",
                            // overriding the stream-link choice made above.
                            if (TextUtils.isEmpty(essession.getMediapath()) == false && essession.getMediapath().contains(".webm")) {
                                lPlay.setVisibility(View.VISIBLE);
                            } else {
                                lPlay.setVisibility(View.GONE);
                            }

                            if (TextUtils.isEmpty(essession.getPdfslidespath()) == false) {
                                // Slides show only when the named PDF exists inside the bundle
                                // folder. A tap opens that file through the FileProvider.
                                final String filePdf = returnFileDir().getAbsolutePath() + "/" + obj.getBundlepath() + "/" + essession.getPdfslidespath();
                                File filePdfcheck = new File(filePdf);
                                if (filePdfcheck != null && filePdfcheck.exists() == true) {
                                    lSlides.setVisibility(View.VISIBLE);
                                } else {
                                    lSlides.setVisibility(View.GONE);
                                }

                                lSlides.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openPdf(filePdf);
                                    }
                                });
                            } else {
                                lSlides.setVisibility(View.GONE);
                            }

                            // A transcription row needs the event flag, a path in the XML and the
                            // file on disk.
                            if (obj.isTranscriptions()) {
                                if (TextUtils.isEmpty(essession.getTranscriptionspath()) == false) {
                                    final String fileTranscription = returnFileDir().getAbsolutePath() + "/" + obj.getBundlepath() + "/" + essession.getTranscriptionspath();
                                    File fileTranscriptioncheck = new File(fileTranscription);
                                    if (fileTranscriptioncheck != null && fileTranscriptioncheck.exists() == true) {
                                        lTranscription.setVisibility(View.VISIBLE);
                                    } else {
                                        lTranscription.setVisibility(View.GONE);
                                    }

                                    lTranscription.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openPdf(fileTranscription);
                                        }
                                    });
                                }

                            } else {
                                lTranscription.setVisibility(View.GONE);
                            }
                        }


                    }
                } else {

                    // Without a local copy, remove, play, slides, transcription, evaluation and
                    // CME test are all hidden, including rows enabled just above. Download shows
                    // when a download link exists. For example, a past session with
                    // evaluationAvailable true and no folder shows no evaluation row.
                    lRemove.setVisibility(View.GONE);
                    lPlay.setVisibility(View.GONE);
                    lSlides.setVisibility(View.GONE);
                    lTranscription.setVisibility(View.GONE);

                    lEvaluation.setVisibility(View.GONE);
                    lCmeTest.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(obj.getDownloadlink()) == false) {
                        lDownload.setVisibility(View.VISIBLE);
                    } else {
                        lDownload.setVisibility(View.GONE);
                    }
                }
            }
            // Share depends only on the share URL, in every branch.
            if(TextUtils.isEmpty(obj.getShareUrl())==false){
                lShare.setVisibility(View.VISIBLE);
            }else{
                lShare.setVisibility(View.GONE);
            }


            lEvaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu slides out before the evaluation screen is added.
                    slideBottom();
                    goToEvaluation(obj);
                }
            });

            lCertificated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdfUrl(obj.getPdffileurl());
                }
            });

            lDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Downloading needs a token. Without one, a toast is shown and the login
                    // fragment opens 2000 ms later, if this screen is still there, carrying the
                    // event, a "Download" marker and the session id.
                    if (TextUtils.isEmpty(Costanti.tokenUser) == false) {
                        // The menu slides out before the download dialog appears.
                        slideBottom();
                        startdownload(obj);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.pleaseLogin), Toast.LENGTH_SHORT).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The user left the screen in the meantime: no login opens.
                                if (!isAdded()) return;
                                Bundle bundleLogin = new Bundle();
                                bundleLogin.putParcelable("event", obj);
                                bundleLogin.putString("Download", "Download");
                                bundleLogin.putString("idsession", String.valueOf(obj.getEventid()));
                                FragmentLogin fragLogin = new FragmentLogin();
                                FragmentManager manager = getFragmentManager();
                                FragmentTransaction trans = manager.beginTransaction();
                                fragLogin.setArguments(bundleLogin);
                                Costanti.myFragList.add(fragLogin);
                                trans.add(R.id.frame, fragLogin);
                                trans.commit();

                            }
                        }, 2000);


                    }
                }
            });

            lPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A non-empty stream link opens in an outside app through ACTION_VIEW.
                    // Otherwise the in-app SessionPlayer receives the event under "evento".
                    if (TextUtils.isEmpty(obj.getStreamlink()) == false) {
                        String playerUrl = obj.getStreamlink();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playerUrl));
                        startActivity(intent);
                    } else {

                        Intent intent = new Intent(getActivity().getApplicationContext(), SessionPlayer.class);
                        Bundle extras = new Bundle();
                        extras.putParcelable("evento", obj);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });

            lRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removefile(obj);
                }
            });

            lCmeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // A non-empty PDF file URL takes precedence and opens in a viewer. If no app
                    // can open it, a toast says so.
                    if (obj.getPdffileurl()!=null && obj.getPdffileurl().length() > 0) {
                        String url = obj.getPdffileurl();
                        try{

                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                            startActivity(intent);

                        }catch(ActivityNotFoundException e){
                            Toast.makeText(getActivity().getApplicationContext(), "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                        }

                    }else{
                        try {
                            // The token is reloaded from preferences first, so a login stored
                            // elsewhere counts. Without a token, the error dialog shows instead of
                            // the quiz.
                            loadcurrentUser();
                            if (TextUtils.isEmpty(Costanti.tokenUser) == false) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), Quizcme.class);
                                Bundle extras = new Bundle();
                                extras.putParcelable("evento", obj);
                                intent.putExtras(extras);
                                startActivity(intent);
                            } else {
                                loginerrorDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            lCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for calendar write permission if it is still needed, otherwise adds the
                    // event at once.
                    checkPermission(obj);

                }
            });

            lClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    slideBottom();
                }
            });



            lShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Costanti.shareSession(obj,getActivity());
                }
            });
        }

    }

    /**
     * On API 23 and later, a missing WRITE_CALENDAR grant is requested with code 111, and this
     * call ends without adding the event; the request's result returns to the fragment under that
     * code. Below API 23 the install-time grant applies, and the event is added directly.
     */
    private void checkPermission(Event obj){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> perList=new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.WRITE_CALENDAR);
            }
            if(!perList.isEmpty()){
                requestPermissions(perList.toArray(new String[perList.size()]),111);
            }else{
                addEventToCalendar(obj);
            }

        }else{
            addEventToCalendar(obj);
        }
    }

    /**
     * Inserts one event into calendar 1 with the session's start and end times, its name, a
     * details link built from the event id, and the device time zone. Any exception, a failed
     * insert included, shows the error toast.
     */
    private void addEventToCalendar(Event obj){
        try {
            Log.d(TAG,"Add event to calendar");
            String startDateSessione ="";
            String endDateSessione ="";


            // Date and time are joined with a space and read with the pattern dd/MM/yy HH:mm in
            // the default time zone. For example, a start of "09:15" gives 09:15 on the session's
            // date.
            startDateSessione = obj.getEventdate() + " " + obj.getStartevent();
            endDateSessione = obj.getEventdate() + " " + obj.getEndevent();

            SimpleDateFormat simpDate = new SimpleDateFormat("dd/MM/yy HH:mm");
            Calendar calendarSessioneInizio = Calendar.getInstance();
            Calendar calendarSessioneFine = Calendar.getInstance();
            // Both dates start at the current moment and change only when parsing succeeds. An end
            // time that fails to parse therefore gives an event that ends when it was added.
            Date dateStartSession = new Date();
            Date dateEndSession = new Date();

            try {
                dateStartSession = simpDate.parse(startDateSessione);
            } catch (ParseException exc) {
                exc.printStackTrace();
            }
            try {
                dateEndSession = simpDate.parse(endDateSessione);
            } catch (ParseException exc) {
                exc.printStackTrace();
            }


            // dateStartSession is never null here, so this block always runs. It copies year
            // through minute into the Calendar and zeroes the seconds, while the milliseconds stay
            // those the Calendar had when created.
            if (dateStartSession != null) {
                Calendar cParsed = Calendar.getInstance();
                cParsed.setTime(dateStartSession);
                calendarSessioneInizio.set(cParsed.get(Calendar.YEAR), cParsed.get(Calendar.MONTH),
                        cParsed.get(Calendar.DAY_OF_MONTH), cParsed.get(Calendar.HOUR_OF_DAY), cParsed.get(Calendar.MINUTE), 0);
                TimeZone tz = TimeZone.getDefault();
                calendarSessioneInizio.setTimeZone(tz);

            }
            if (dateEndSession != null) {
                Calendar cParsed = Calendar.getInstance();
                cParsed.setTime(dateEndSession);
                calendarSessioneFine.set(cParsed.get(Calendar.YEAR), cParsed.get(Calendar.MONTH),
                        cParsed.get(Calendar.DAY_OF_MONTH), cParsed.get(Calendar.HOUR_OF_DAY), cParsed.get(Calendar.MINUTE),0);
                TimeZone tz = TimeZone.getDefault();
                calendarSessioneFine.setTimeZone(tz);

            }


            // Milliseconds since the epoch, the unit the calendar provider's start and end columns
            // take.
            long startMillis = calendarSessioneInizio.getTimeInMillis();
            long endMillis = calendarSessioneFine.getTimeInMillis();

            ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();

            // ORIGINAL_ID carries the session id. CALENDAR_ID is fixed at 1, whichever calendars
            // the device has.
            values.put(CalendarContract.Events.ORIGINAL_ID, obj.getEventid());
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, obj.getName());
            values.put(CalendarContract.Events.DESCRIPTION, "https://www.school-portal.example/sessions.do?methodcall=details&idegrandround=" + obj.getEventid());
            TimeZone timeZone = TimeZone.getDefault();
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            // The grant is checked again right before the insert. Without it, permission is
            // requested and nothing is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                List<String> perList=new ArrayList<String>();
                perList.add(Manifest.permission.WRITE_CALENDAR);
                requestPermissions(perList.toArray(new String[perList.size()]),111);

                return;
            }

            cr.insert(CalendarContract.Events.CONTENT_URI, values);
            Toast.makeText(getActivity(),getResources().getString(R.string.success_add_calendar),Toast.LENGTH_SHORT).show();
        } catch (Exception exc) {
            Toast.makeText(getActivity(),getResources().getString(R.string.error_add_calendar),Toast.LENGTH_SHORT).show();
            exc.printStackTrace();
        }
    }

    /**
     * A fixed-text alert whose OK button only closes it.
     */
    public void loginerrorDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Your username and password are not correct. Go To Setting");

        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;}});
        alertDialog.show();
    }

    /**
     * Opens a remote PDF URL in an external app. When no app can handle it, a toast says so, as
     * the CME test entry does.
     */
    private void openPdfUrl(String pdfUrl){
        // Installs an empty VM policy, turning off any VM checks set earlier, before the intent is
        // sent.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URL is tagged application/pdf, so only apps that accept PDFs are offered.
        pdfIntent.setDataAndType(Uri.parse(pdfUrl),"application/pdf");
        try{
            startActivity(pdfIntent);
        }catch(ActivityNotFoundException e){
            Toast.makeText(getActivity().getApplicationContext(), "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a local PDF through the app's FileProvider authority and grants the viewer read access
     * to the content URI. An empty path, or no app that can open it, does nothing and shows no
     * message.
     */
    private void openPdf(String pathname){

        if(TextUtils.isEmpty(pathname)==false){
            File file = new File(pathname);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Uri path = FileProvider.getUriForFile(getActivity().getApplicationContext(),"com.brivenor.eso.fileprovider",file);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(path,"application/pdf");
            if (pdfIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(pdfIntent);
            }
        }

    }

    @Override
    public void OnMoreClickListner(Event ev) {
        if(ev!=null){
            setLayoutMenuBottom(ev);
            slideBottom();
        }

    }
    /**
     * Refreshes Costanti.tokenUser from the private preferences, setting it to an empty string
     * when none is stored. The return value is always the fixed text "All topics".
     */
    private String loadcurrentUser(){
        String currentTopic="All topics";
        try {
            SharedPreferences settingsUser = getActivity().getSharedPreferences(PREFS_NAME_USER, android.content.Context.MODE_PRIVATE);
            String username = settingsUser.getString("username", "");
            String password = settingsUser.getString("password", "");
            Costanti.tokenUser = settingsUser.getString("token", "");
        }catch (Exception exc)
        {
            exc.printStackTrace();
        }
        return currentTopic;
    }
    /**
     * Deletes depth first, children before their directory. Each entry is renamed to its own path
     * followed by the current time in milliseconds, so "bundle" becomes something like
     * "bundle123", and that renamed entry is then deleted. An exception stops work on that entry
     * and is printed.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        // Delete the contents of the dir
        try{

            if(fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);
            // Delete the File
            Log.i("Delete", fileOrDirectory.getAbsolutePath());
            File curDir=new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            fileOrDirectory.renameTo(curDir);
            curDir.delete();
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }
    /**
     * Clears the event's database row by id in every case, then deletes the bundle folder if it
     * exists. Only when it existed are the menu rows reset to the download state and the removed
     * toast shown.
     */
    private void removefile(final Event obj) {

        SpeakerDBHelper speakerdbhelper = new SpeakerDBHelper(getActivity().getApplicationContext());

        EventDBHelper eventosource = new EventDBHelper(getActivity().getApplicationContext());

        eventosource.clearEventById(obj.getEventid());

        File destinationDir;

        // The same path setLayoutMenuBottom checks, so after deletion the next menu rebuild takes
        // the no-local-copy branch.
        destinationDir = new File(returnFileDir(), obj.getBundlepath());


        if(destinationDir.exists()){
            DeleteRecursive(destinationDir);

            lPlay.setVisibility(View.GONE);
            lSlides.setVisibility(View.GONE);
            lCertificated.setVisibility(View.GONE);
            lDownload.setVisibility(View.VISIBLE);

            lCmeTest.setVisibility(View.GONE);
            lRemove.setVisibility(View.GONE);
            lTranscription.setVisibility(View.GONE);
            lEvaluation.setVisibility(View.GONE);

            Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.material_removed),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackEvaluationClickListener(Fragment fragment) {
        Log.d(TAG,"onBackEvaluationClickListener");
        if(Costanti.myFragList!=null && Costanti.myFragList.size() > 0){
            Fragment currFrag=Costanti.myFragList.get( Costanti.myFragList.size() - 1);
            Costanti.myFragList.remove(currFrag);
            if(getFragmentManager()!=null) {
                try {
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }catch(Exception exc){
                    exc.printStackTrace();
                }
            }
        }
        // The evaluation left the list's header (filter, no arrow); this screen keeps the arrow.
        getActivity().findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imgHeaderFilter).setVisibility(View.GONE);

    }

    /**
     * The same toggle as slideBottomPathway, applied to the session menu and its own flag.
     */
    public void slideBottom(){
        if (!isBottomPanelShown) {
            Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_bottom);

            hiddenBottomPanel.startAnimation(bottomUp);
            hiddenBottomPanel.setVisibility(View.VISIBLE);
            isBottomPanelShown = true;

        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_out_to_bottom);
            hiddenBottomPanel.startAnimation(bottomDown);
            hiddenBottomPanel.setVisibility(View.INVISIBLE);
            isBottomPanelShown = false;

        }

    }

    /**
     * Prepares a horizontal 0 to 100 progress dialog. It stores the event, its discussants,
     * experts and presenters, and its matching keywords in local databases, then starts the bundle
     * download when a download link exists. Without a link, the rows are still stored and the
     * dialog never shows.
     */
    private void startdownload(Event obj) {

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.downloading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        SpeakerDBHelper speakerdbhelper = new SpeakerDBHelper(getActivity().getApplicationContext());

        EventDBHelper eventosource = new EventDBHelper(getActivity().getApplicationContext());

        KeywordsDBHelper keywordshelper = new KeywordsDBHelper(getActivity().getApplicationContext());


        eventosource.addEvent(obj);

        ArrayList<Speaker> currDiscussantSave = obj.getlDiscussants();
        if (currDiscussantSave != null && currDiscussantSave.size() > 0) {
            for (Speaker spSave : currDiscussantSave) {
                speakerdbhelper.addSpeaker(spSave);

            }
        }

        ArrayList<Speaker> currExpertSave = obj.getlExperts();
        if (currExpertSave != null && currExpertSave.size() > 0) {
            for (Speaker spSave : currExpertSave) {
                speakerdbhelper.addSpeaker(spSave);

            }
        }

        ArrayList<Speaker> currPrecentsSave = obj.getlPresenters();
        if (currPrecentsSave != null && currPrecentsSave.size() > 0) {
            for (Speaker spSave : currPrecentsSave) {
                speakerdbhelper.addSpeaker(spSave);

            }
        }


        if (obj.getS_keywords() != null && obj.getS_keywords().size() > 0) {
            ArrayList<String> listkeyCurrS = obj.getS_keywords();

            if (listkeyCurrS != null && listkeyCurrS.size() > 0) {
                for (String idkey : listkeyCurrS) {
                    if (idkey != null && idkey.isEmpty() == false) {
                        // Keyword ids are strings that must parse as integers; a non-numeric id
                        // throws NumberFormatException out of this method before the download
                        // starts. Each id is checked against every entry of Costanti.lKeywords, so
                        // every entry with that id is added.
                        int idKeyInt = Integer.parseInt(idkey);
                        if (Costanti.lKeywords != null && Costanti.lKeywords.size() > 0) {
                            for (int i = 0; i < Costanti.lKeywords.size(); i++) {
                                Keywords currk = Costanti.lKeywords.get(i);
                                if (currk != null) {
                                    if (currk.getId() == idKeyInt) {
                                        keywordshelper.addKeyword(currk);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }



        if(TextUtils.isEmpty(obj.getDownloadlink())==false){

            // The token is appended with "&token=", so the link is expected to carry a query
            // string already.
            startDownloadBundle(obj,obj.getDownloadlink()+"&token="+Costanti.tokenUser);

        }
    }

    /**
     * The zip is written to checkandcreateFileDir() under the bundle name and unzipped into a
     * folder named by the bundle path under the same directory. setLayoutMenuBottom later looks
     * for that folder under returnFileDir.
     */
    private void startDownloadBundle(Event obj, String link){

        String zippath=checkandcreateFileDir().getAbsolutePath();
        String zipfile=obj.getBundlename();
        String bundlepath=zippath+"/"+obj.getBundlepath();
        DownloadFile downloadFile=new DownloadFile();
        // The task starts before the dialog is shown. Both run on the main thread, so no progress
        // update can reach the dialog before show.
        downloadFile.execute(link,zippath,zipfile,bundlepath);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) marks the task cancelled and interrupts its thread. onPostExecute
                // then never runs; a cancel during the download extracts nothing, and one during
                // the unzip lets it finish.
                downloadFile.cancel(true);
                Log.d("ok", "Download fermato");
            }
        });

        mProgressDialog.show();

    }

    /**
     * Extracts every entry of path/zipname into directory, creating parent folders as needed. It
     * returns true once the archive has been read to its end, even if single entries failed, since
     * each entry's exception is caught inside the loop. A missing or unreadable archive returns
     * false.
     */
    final boolean unzip(String path, String zipname, String directory) {

        File path_file = new File(path);
        File unzipdir = new File(directory);
        BufferedOutputStream dest = null;
        boolean unzipped = false;
        ZipInputStream zis = null;
        try {
            FileInputStream fis = new FileInputStream(new File(path_file, zipname));
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            int BUFFER = 1024;

            while ((entry = zis.getNextEntry()) != null) {
                Log.v("eeso", "Unzipping " + entry.getName());
                try{
                    File entryFile = new File(unzipdir, entry.getName());
                    // Entries whose canonical target lies outside the bundle folder are skipped.
                    // For example, "../x" under /d/b resolves to /d/x and is not written.
                    if (!isInsideDir(unzipdir, entryFile)) {
                        Log.w("eeso", "Skipping entry outside bundle directory: " + entry.getName());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        // Directory entries only create their folder; no stream is opened for
                        // them.
                        _dirChecker(entryFile);
                    } else {
                        int count;
                        // Each file is copied in 1024-byte chunks until its entry ends.
                        byte data[] = new byte[BUFFER];
                        File file = entryFile;
                        if(file.getParentFile().exists() == false)
                        {
                            _dirChecker(file.getParentFile());
                        }

                        // extract file if not a directory
                        FileOutputStream fos = new FileOutputStream(file);
                        Log.d("ZIPPATH FILE ",file.getAbsolutePath());
                        dest = new BufferedOutputStream(fos);

                        // Read until end of file for the current entry
                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                        // close the current entry
                        zis.closeEntry();
                        dest.close();
                        fos.close();
                    }
                }catch(Exception exc)
                {
                    exc.printStackTrace();
                }
                finally
                {
                    // Closes the entry's file when its write threw. Closing it again has no effect.
                    if(dest != null)
                    {
                        try { dest.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                }
            }

            zis.close();
            unzipped = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Closes the archive when reading it threw. Closing it again has no effect.
            if (zis != null) {
                try { zis.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        Log.d("ZIPPATH FILE ",path_file.getAbsolutePath()+"/"+zipname);
        return unzipped;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator keeps /d/b2 from counting as inside /d/b, while /d/b itself and /d/b/x do count.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Creates the folder and any missing parents when the path is not already a directory.
     */
    private void _dirChecker(File dir) {
        if(!dir.isDirectory())
        {
            dir.mkdirs();
        }
    }

    /**
     * Picks the download directory from mExternalStorageWriteable as checkExternalStorage last set
     * it. False gives the cache directory. True creates Android, data, the package folder and
     * files one level at a time on external storage and returns the files folder. Returns null if
     * any step throws.
     */
    private File checkandcreateFileDir(){
        File mFilefile = null;
        try
        {
            if(mExternalStorageWriteable==false)
            {
                File cacheDir = getActivity().getApplicationContext().getCacheDir();
                return	new File(cacheDir.getAbsolutePath() + "/");
            }
            else
            {

                File dirAndroid = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/");
                if(dirAndroid.exists() == false)
                {
                    dirAndroid.mkdir();
                }
                File dirData = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/");
                if(dirData.exists() == false)
                {
                    dirData.mkdir();
                }
                File dirEsoappName = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/");
                if(dirEsoappName.exists() == false)
                {
                    dirEsoappName.mkdir();
                }
                File dirEsoappfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/files/");
                if(dirEsoappfile.exists() == false)
                {
                    dirEsoappfile.mkdir();
                }

                return	new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/files/");
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        return mFilefile;
    }

    /**
     * Set only by checkExternalStorage. Both start false, so until its first call,
     * checkandcreateFileDir picks the cache directory.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    /**
     * Takes four strings: link, target directory, zip name and bundle folder. It downloads the
     * zip, unzips it on the same background thread, and returns the bundle folder on success or
     * null on any failure or cancel.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        private String zipfile,zippath, bundlepath;


        @Override
        protected String doInBackground(String... sUrl) {
            zippath = sUrl[1];
            zipfile = sUrl[2];
            bundlepath = sUrl[3];

            // Not applied to the connection below, which keeps the default socket factory
            TrustManager[] trustAllCerts = new TrustManager[] {
                    new NaiveTrustManager()
            };
            AllowAllHostnameVerifier allHostsValid = new AllowAllHostnameVerifier();




            HttpsURLConnection connection=null;
            InputStream input=null;
            int fileLength=-1;
            FileOutputStream output=null;
            try {

                URL url = new URL(sUrl[0]);

                connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                // Ten-second limits for connecting and for each read.
                connection.setConnectTimeout(10*1000);
                connection.setReadTimeout(10*1000);
                connection.connect();

                // -1 when the server sends no length, which turns off the percentage updates
                // below.
                fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(zippath + "/" + zipfile);


                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // publishing the progress.... (only when the length is known)
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow before the division. For
                        // example, 512 of 2048 bytes gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();


            } catch (Exception e) {
                // The download failed: onPostExecute says so and unzips nothing.
                e.printStackTrace();
                return null;
            } finally {
                // Closes what a failure left open. Closing a stream again has no effect.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) connection.disconnect();
            }
            // A task cancelled during the download unzips nothing. Otherwise the dialog switches to
            // its installing spinner and the zip is unzipped here, off the main thread: the result
            // is the bundle folder once unzipped, null when the unzip failed.
            if (isCancelled()) return null;
            publishProgress();
            return unzip(zippath, zipfile, bundlepath) ? bundlepath : null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // No value: the download is done, and the dialog switches to an indeterminate spinner
            // while the zip is unzipped.
            if(progress.length==0){
                mProgressDialog.setProgress(100);
                mProgressDialog.setMessage(getResources().getString(R.string.install));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                mProgressDialog.show();
                return;
            }
            // Percent values from the download move the bar.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only if the task was not cancelled. A failed download or unzip closes the
            // dialog with the error.
            boolean unzipdone = result!=null;
            if(unzipdone){
                //Your bundle has been successfully installed
                mProgressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.download_completed),Toast.LENGTH_SHORT).show();

            }else{
                mProgressDialog.dismiss();
                // Download and unzip failures both report with the no-connection text.
                Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mounted media sets both flags true, read-only media sets only the available flag, and any
     * other state sets neither.
     */
    public void checkExternalStorage()
    {
        String state = Environment.getExternalStorageState();

        // Determine if external storage is writable and readable
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Cannot read or write the media
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }

    /**
     * Refreshes the storage flags, then returns the package's files folder on external storage
     * when the media is at least readable, otherwise the cache directory, or null if a step
     * throws. It creates nothing. Because it refreshes both flags, the call setLayoutMenuBottom
     * makes before the download row can be tapped also decides where checkandcreateFileDir will
     * write.
     */
    private File returnFileDir(){
        File dirReturn = null;
        try
        {
            checkExternalStorage();
            if(mExternalStorageAvailable)
            {
                File dirEsoappfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/files/");
                return dirEsoappfile;
            }
            else
            {
                File cacheDir = getActivity().getApplicationContext().getCacheDir();
                return	new File(cacheDir.getAbsolutePath() + "/");
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        return dirReturn;
    }
}
