/*
 * Shows a paged list of sessions (events) with search, filters and a slide-up action panel for
 * each row, filled either from a web endpoint or, for the download list, from local databases.
 * onViewCreated binds the views and getDataListSession picks the source: getData turns the global
 * filter state in Costanti into an eight-slot parameter array and runs AsyncGetSession, whose
 * response goes through parseData into expandableListTitle and expandableListDetail and then to
 * the adapter through popolaLista. Paging is shared state: startItem moves on by lengthItem after
 * each request, and a response whose start is "0" drops the pages held so far. A row's "more" tap
 * fills the panel through setLayoutMenuBottom, whose actions download and unzip a bundle, remove
 * it, play it, open its PDFs or add it to the calendar. Overlay fragments are pushed onto
 * Costanti.myFragList and popped again by the callbacks this class implements.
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
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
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
import com.brivenor.eso.obj.EsoSession;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.SessionType;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of the filter, login and evaluation overlays and of the row adapter, so
 * each of them can hand control back to this list when it closes or is tapped.
 */
public class RecordedSessionsList extends Fragment implements FragmentFilter.OnFilterCloseClickListner, FragmentLogin.OnGoMaterialsListner, AdapterSession.OnMoreClickListner, AdapterSession.OnSessionClickListner, FragmentEvaluation.OnBackEvaluationClickListener, FragmentFilter.OnFilterApplyClickListner {

    /**
     * Speakers of each event keyed by event id, in insertion order; it is replaced by a new empty
     * map whenever the list restarts from offset 0.
     */
    LinkedHashMap<Integer, ArrayList<Speaker>> expandableListDetail;
    /**
     * Events shown by the list, appended page by page; the adapter gets each new instance of this
     * list through setData, because resets replace the field rather than clearing it.
     */
    ArrayList<Event> expandableListTitle;
    ListView lvSession;
    AdapterSession adapterSession;
    /**
     * Action rows of the bottom panel; setLayoutMenuBottom sets their visibility and click
     * handlers anew for every event the panel is opened for.
     */
    LinearLayout lShare, lCalendar, lClose, lDownload, lPlay, lSlides, lCertificated, lCmeTest, lTranscription, lEvaluation, lRemove;
    ProgressBar progress;
    EditText etSearch;
    TextView tvTypeList;
    View vRoot;
    ImageView imgBack;
    ImageView imgTypeList;
    ImageView imgHeaderFilter, imgCloseSearch, imgHeaderClose;

    RelativeLayout rBanner;
    TextView tvAdvFilter;
    TextView tvHeaderAdvFilterCount;
    TextView tvAdvFilterCount;
    RelativeLayout rCircleFilter, rGoToEducational;
    RelativeLayout rContentAdvFilterReset;
    /**
     * Preferences file holding the "firstOpenApp" flag and the "filter" set of stored topic
     * (keyword) ids.
     */
    private static final String PREFS_NAME = "currentTopic";
    /**
     * Preferences file read by loadcurrentUser for the stored username, password and token.
     */
    private static final String PREFS_NAME_USER = "userdata";
    String username, password, token;
    private static String TAG = "RECORDED_SESSION_LIST";

    RelativeLayout rContentMessage;
    TextView tvMessage;
    ProgressDialog mProgressDialog;
    ImageView imgCmeTest;

    RelativeLayout rSession, rHeaderCircleFilter;

    /**
     * Static, so the panel and its shown flag are shared by every instance of this fragment;
     * onViewCreated binds the panel of the current view and resets the flag to hidden.
     */
    private static ViewGroup hiddenBottomPanel;
    private static boolean isBottomPanelShown;
    /**
     * Event whose calendar action was last tapped, kept so the permission callback can still
     * insert it after the user answers the system dialog.
     */
    Event evtCalendar;

    TextView tvNoConnection;
    RelativeLayout rContentSearch;


    /**
     * Paging state: startItem is the offset of the next page and lengthItem its size; with a size
     * of 5, successive getData calls ask for offsets 0, 5, 10 and so on.
     */
    int lengthItem, startItem;
    /**
     * Set only when the user drags the list; onScroll clears it when it loads a page, so the list
     * reaching its end by layout alone loads nothing.
     */
    Boolean isScrolling;
    private OnMenuFilterListner onMenuFilterListner;
    private OnGoToEducationalMaterials onGoToEducationalMaterials;
    private OnCloseFilterListener onCloseFilterListener;
    OnGoLogin onGoLogin;
    /**
     * Copy of the stored "firstOpenApp" flag, read on view creation and used by popolaLista on an
     * empty favourite list.
     */
    Boolean bFirstOpenApp;

    /**
     * True while the search and filter panel under the header is expanded.
     */
    Boolean isFilterPanelShown;

    /**
     * Receives the answer to the calendar request; code 111 is the one passed to
     * requestPermissions by checkPermission and addEventToCalendar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String TAG = "Permissions --> ";
        switch (requestCode) {
            case 111:
                // Each granted permission inserts evtCalendar and each refused one shows the
                // explanation dialog; only WRITE_CALENDAR is ever requested with this code.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Permission Granted: " + permissions[i]);
                        addEventToCalendar(evtCalendar);
                    } else {
                        Log.d("permission", "permission fail");
                        showAlertPermission();
                    }
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable dialog with the calendar-permission error text; its Ok button only
     * closes it.
     */
    private void showAlertPermission() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(getResources().getString(R.string.error_permission_calendar)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.show();

    }

    /**
     * Toggles the action panel with a slide animation; each call flips the state, so a caller that
     * means to close it (close, evaluation, download) relies on the panel being open at that
     * moment.
     */
    public void slideBottom() {
        if (!isBottomPanelShown) {
            Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
            hiddenBottomPanel.startAnimation(slideUp);
            hiddenBottomPanel.setVisibility(View.VISIBLE);
            isBottomPanelShown = true;
        } else {
            // Hiding uses INVISIBLE, so the panel keeps its place in the layout while closed.
            Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
            hiddenBottomPanel.startAnimation(slideDown);
            hiddenBottomPanel.setVisibility(View.INVISIBLE);
            isBottomPanelShown = false;

        }
    }

    /**
     * Only inflates fragment_session; every lookup and listener is set up in onViewCreated once
     * the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_session, container, false);

    }

    /**
     * Binds header, list, panel and filter views, picks the header for the active list type, wires
     * every listener and requests the first page.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button, filter icon, close icons and header count badge sit in the activity's
        // header, so they are looked up from the window's root view rather than from this
        // fragment's view.
        vRoot = getActivity().getWindow().getDecorView().getRootView();
        final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rHeaderCircleFilter = vRoot.findViewById(R.id.rHeaderCircleFilter);
        tvHeaderAdvFilterCount = vRoot.findViewById(R.id.tvHeaderAdvFilterCount);

        imgBack = vRoot.findViewById(R.id.imgBack);
        imgHeaderFilter = vRoot.findViewById(R.id.imgHeaderFilter);

        imgHeaderClose = vRoot.findViewById(R.id.imgHeaderClose);
        imgCloseSearch = vRoot.findViewById(R.id.imgCloseSearch);


        rBanner = view.findViewById(R.id.rBanner);

        imgTypeList = view.findViewById(R.id.imgTypeList);
        tvTypeList = view.findViewById(R.id.tvTypeList);
        progress = view.findViewById(R.id.itemProgressbar);
        tvNoConnection = view.findViewById(R.id.tvNoConnection);

        tvMessage = view.findViewById(R.id.tvMessage);
        rContentMessage = view.findViewById(R.id.rContentMessage);

        rContentSearch = view.findViewById(R.id.rContentSearch);

        lvSession = view.findViewById(R.id.lvSession);
        rGoToEducational = view.findViewById(R.id.rGoToEducational);
        rSession = view.findViewById(R.id.rSession);




        // The bottom menu is inflated without a parent and added to frameListBottom; it starts
        // invisible and the flag is reset, so the first slideBottom call opens it.
        final View inflatedView = inflater.inflate(R.layout.bottom_menu, null);
        hiddenBottomPanel = view.findViewById(R.id.frameListBottom);
        hiddenBottomPanel.addView(inflatedView);
        hiddenBottomPanel.setVisibility(View.INVISIBLE);
        isBottomPanelShown = false;
        lCalendar = inflatedView.findViewById(R.id.lCalendar);
        lClose = inflatedView.findViewById(R.id.lClose);
        lShare = inflatedView.findViewById(R.id.lShare);
        lDownload = inflatedView.findViewById(R.id.lDownload);
        lCmeTest = inflatedView.findViewById(R.id.lCmeTest);
        lPlay = inflatedView.findViewById(R.id.lPlay);
        lSlides = inflatedView.findViewById(R.id.lSlides);
        lCertificated = inflatedView.findViewById(R.id.lCertificated);
        lEvaluation = inflatedView.findViewById(R.id.lEvaluation);
        lTranscription = inflatedView.findViewById(R.id.lTranscription);
        lRemove = inflatedView.findViewById(R.id.lRemove);
        imgCmeTest = inflatedView.findViewById(R.id.imgCmeTest);


        //inizializzazione layout - filtri - ricerca
        final View inflatedViewFilter = inflater.inflate(R.layout.filter_search, null);
        // The filter_search layout is placed in a collapsed container that setLayoutFilterSearch
        // expands and collapses.
        rContentSearch.setVisibility(View.GONE);
        rContentSearch.addView(inflatedViewFilter);
        isFilterPanelShown = false;
        // A new list starts with no search panel or filter open, so neither close icon of the
        // header is left from the screen it replaced.
        imgCloseSearch.setVisibility(View.GONE);
        imgHeaderClose.setVisibility(View.GONE);

        // These controls belong to the filter_search layout just added, so they are found inside
        // rContentSearch.
        tvAdvFilterCount = (TextView) rContentSearch.findViewById(R.id.tvAdvFilterCount);
        rCircleFilter = (RelativeLayout) rContentSearch.findViewById(R.id.rCircleFilter);
        etSearch = (EditText) rContentSearch.findViewById(R.id.etSearch);
        tvAdvFilter = (TextView) rContentSearch.findViewById(R.id.tvAdvFilter);
        rContentAdvFilterReset = (RelativeLayout) rContentSearch.findViewById(R.id.rContentAdvFilterReset);


        // Puts the grey filter icon at the start of the search field, with 10 px between icon and
        // text.
        Drawable d = getResources().getDrawable(R.drawable.ic_filter_grey);
        d.setBounds(5, 10, 5, 10);
        etSearch.setCompoundDrawablePadding(10);
        etSearch.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);




        // Every new list starts at offset 0 with pages of five events.
        startItem = 0;
        lengthItem = 5;

        //Inizializzazione lista evetti
        expandableListDetail = new LinkedHashMap<>();
        expandableListTitle = new ArrayList<Event>();

        //get info first open app from sharedPreferences
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        bFirstOpenApp = settings.getBoolean("firstOpenApp", false);


        // LIST_ACTIVE chooses the header icon and title; with a null or empty value the header
        // stays as laid out.
        if (Costanti.LIST_ACTIVE != null && !Costanti.LIST_ACTIVE.isEmpty()) {
            // Only the favourite list shows the educational-materials link, and it loads the
            // stored user first so Costanti.tokenUser is set before getDataListSession checks it.
            if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE)) {
                rGoToEducational.setVisibility(View.VISIBLE);
                loadcurrentUser();
                imgTypeList.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_title, null));
                tvTypeList.setText(getResources().getString(R.string.menuFovourite));
            } else if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FUTURE)) {
                rGoToEducational.setVisibility(View.GONE);
                imgTypeList.setImageDrawable(getResources().getDrawable(R.drawable.ic_future_list_title, null));
                tvTypeList.setText(getResources().getString(R.string.menuFuture));
            } else if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_DOWNLOAD)) {
                rGoToEducational.setVisibility(View.GONE);
                imgTypeList.setImageDrawable(getResources().getDrawable(R.drawable.ic_recorded_title, null));
                tvTypeList.setText(getResources().getString(R.string.menuDownload));
            } else {
                rGoToEducational.setVisibility(View.GONE);
                imgTypeList.setImageDrawable(getResources().getDrawable(R.drawable.ic_recorded_title, null));
                tvTypeList.setText(getResources().getString(R.string.menuEdu));
            }
        }


        // Loads the next page when a drag brings the last row into view.
        lvSession.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the rows before the first visible one plus the visible
                // ones cover the whole list, e.g. first 3, visible 2, total 5 gives 5.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    // An empty list is skipped so that an empty result does not keep requesting
                    // pages.
                    if (totalItemCount != 0) {
                        if (isScrolling) {
                            isScrolling = false;
                            if (Costanti.LIST_ACTIVE != Costanti.LIST_DOWNLOAD) {
                                getData();
                            }
                        }
                    }
                }
            }
        });

        //click su messaggio no caricamento dati
        tvNoConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popolaListaDownload();
            }
        });


        // The adapter starts with the current event list; later resets create new lists, which is
        // why popolaLista and popolaListaDownload pass the new one through setData.
        adapterSession = new AdapterSession(getActivity().getApplicationContext(), expandableListTitle);
        adapterSession.setOnMoreClickListner(RecordedSessionsList.this);
        adapterSession.setOnSessionClickListner(RecordedSessionsList.this);
        lvSession.setAdapter(adapterSession);


        //ottengo lista
        getDataListSession();

        rGoToEducational.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must have set this listener through setOnGoToEducationalMaterials
                // before the link can be tapped.
                onGoToEducationalMaterials.OnGoToEducationalMaterials();
            }
        });


        //filter button image
        imgHeaderFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter icon toggles the search and filter panel.
                setLayoutFilterSearch();
            }
        });

        imgCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the text watcher below, which requests the list again
                // from offset 0.
                etSearch.setText("");
            }
        });

        rContentAdvFilterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every filter and reloads from the first page.
                resetAllFilter();
            }
        });

        tvAdvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the advanced filter as an overlay fragment.
                goToFilterAdvanced();
            }
        });


        rBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The banner opens the school's website in an external app.
                openExternalLink("https://www.webinar-school.example");
            }
        });




        // Every edit of the search text starts a new search from offset 0.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d("etSearch", "afterTextChanged");
                // Offset 0 makes the server echo start "0", which parseData takes as the signal to
                // drop the pages already held.
                startItem = 0;
                String searchTxt = etSearch.getText().toString();

                if (searchTxt != "") {
                    // The text becomes the global search term sent as the search parameter, and
                    // the filter is marked active so getData also recounts the filter groups.
                    Costanti.TXT_SEARCH = searchTxt;
                    Costanti.IS_FILTER_ACTIVE = true;
                    getData();
                }

            }
        });




    }

    /**
     * Opens any link in whichever app handles ACTION_VIEW for it.
     */
    private void openExternalLink(String link) {

        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(link));
        startActivity(i);
    }

    /**
     * Clears the global filter state kept in Costanti (search text, material type and the selected
     * flags of every session type, keyword and speaker) and reloads the first page.
     */
    private void resetAllFilter() {
        Log.d(TAG, "resetAllFilter");
        Costanti.IS_FILTER_ACTIVE = false;

        Costanti.TXT_SEARCH = "";
        Costanti.TYPE_MATERIAL = "";

        if (Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for (SessionType sessionType : Costanti.L_SESSION_TYPE) {
                if(sessionType != null){
                    sessionType.setSelected(false);
                }
            }
        }

        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keywords : Costanti.L_KEYWORDS) {
                if (keywords != null) {
                    keywords.setSelected(false);
                }
            }
        }

        if (Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            for (Speaker speaker : Costanti.L_FILTER_SPEAKER) {
                if (speaker != null) {
                    speaker.setSelected(false);
                }
            }
        }
        // The speaker-text flag is cleared along with the selections.
        Costanti.FILTER_TXT_SPEAKER = false;

        // Emptying the field runs the text watcher, which issues a request of its own before the
        // one at the end of this method.
        etSearch.setText("");

        // With no filter left, the count badge of the panel is hidden.
        rCircleFilter.setVisibility(View.GONE);

        startItem = 0;

        // New empty collections; the adapter keeps the old list until the response reaches
        // popolaLista.
        expandableListDetail = new LinkedHashMap<>();
        expandableListTitle = new ArrayList<Event>();

        getData();
    }

    /**
     * Adds FragmentFilter on top of R.id.frame, with this fragment as its apply and close
     * listener, and pushes it onto Costanti.myFragList so onFilterCloseClickListner can pop it.
     */
    private void goToFilterAdvanced() {

        Log.d(TAG, "goToFilterAdvanced");
        FragmentFilter fragmentFilter = new FragmentFilter();
        fragmentFilter.setOnFilterApplyClickListner(RecordedSessionsList.this);
        fragmentFilter.setOnFilterCloseClickListner(RecordedSessionsList.this);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();


        Costanti.myFragList.add(fragmentFilter);
        // add rather than replace keeps this list alive under the overlay.
        ft.add(R.id.frame, fragmentFilter);
        ft.commit();
        return;
    }

    /**
     * The Boolean wrapper fields get values here because they are unboxed in conditions such as
     * onScroll and popolaLista, where a null would throw.
     */
    public  RecordedSessionsList() {
        isScrolling = false;
        bFirstOpenApp = false;
        isFilterPanelShown = false;
    }

    /**
     * Toggles the search and filter panel and keeps the header icons in step with it.
     */
    private void setLayoutFilterSearch() {

        if (isFilterPanelShown) {
            isFilterPanelShown = false;
            // Closing collapses the panel, hides the keyboard and turns the header icon red.
            Costanti.collapse(rContentSearch);

            Costanti.hideKeyboard(getActivity());

            imgCloseSearch.setVisibility(View.GONE);

            imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_red, null));

            // With a filter active the header badge shows how many filter groups are set.
            if (Costanti.IS_FILTER_ACTIVE) {
                rHeaderCircleFilter.setVisibility(View.VISIBLE);
                rHeaderCircleFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenu)));

                // countFilter holds the value computed by the last getData that ran with a filter
                // active; it stays 0 until then.
                tvHeaderAdvFilterCount.setText(String.valueOf(countFilter));
                tvHeaderAdvFilterCount.setVisibility(View.VISIBLE);

            }else{
                rHeaderCircleFilter.setVisibility(View.GONE);
                tvHeaderAdvFilterCount.setVisibility(View.GONE);
                tvHeaderAdvFilterCount.setText("");
            }

        } else {
            // Opening expands the panel, focuses the search field, shows its clear icon and hides
            // the header badge while the panel's own count is visible.
            isFilterPanelShown = true;
            Costanti.expand(rContentSearch);
            etSearch.requestFocus();

            imgCloseSearch.setVisibility(View.VISIBLE);
            imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_grey, null));

            rHeaderCircleFilter.setVisibility(View.GONE);
            tvHeaderAdvFilterCount.setText("");
        }


    }

    /**
     * Picks the data source: the download list is read from the local database, the favourite list
     * needs a stored token or shows the login prompt, and every other list is fetched from the
     * server.
     */
    private void getDataListSession() {

        Log.d(TAG, "getDataListSession");
        if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_DOWNLOAD)) {
            //popolo con download
            popolaListaDownload();
        }
        // This condition is the reverse of the one above, so exactly one of the two branches runs.
        if (!Costanti.LIST_ACTIVE.equals(Costanti.LIST_DOWNLOAD)) {
            //se token preferiti
            if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE)) {
                if (!TextUtils.isEmpty(Costanti.tokenUser)) {
                    getData();
                } else {
                    //layout login
                    setLayoutLogin();
                }
            } else {
                getData();
            }

        }
    }

    /**
     * Replaces the list with a "please login" message whose tap opens the login overlay.
     */
    private void setLayoutLogin() {
        rGoToEducational.setVisibility(View.GONE);
        lvSession.setEnabled(false);
        lvSession.setVisibility(View.GONE);
        progress.setVisibility(View.INVISIBLE);
        rContentMessage.setVisibility(View.VISIBLE);
        tvNoConnection.setVisibility(View.GONE);
        tvMessage.setText(getResources().getString(R.string.pleaseLogin));

        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While the login overlay is up the header shows back instead of the filter icon.
                imgBack.setVisibility(View.VISIBLE);
                imgHeaderFilter.setVisibility(View.GONE);

                goToLogin();
            }
        });
    }

    /**
     * Adds FragmentLogin for the favourite list on top of R.id.frame; after a login it calls
     * OnGoMaterialsListner here, which removes it and reloads.
     */
    private void goToLogin() {
        Bundle args = new Bundle();
        args.putString("list", "favourite");
        FragmentLogin fragmentLogin = new FragmentLogin();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragmentLogin.setArguments(args);
        fragmentLogin.setOnGoMaterialsListner(this);

        Costanti.myFragList.add(fragmentLogin);
        ft.add(R.id.frame, fragmentLogin);
        ft.commit();
        return;
    }


    /**
     * Fills the list from locally saved events, filtered by the stored topic set, resolving
     * speaker and keyword ids through their database helpers; it appends to expandableListTitle,
     * so removefile hands it a fresh list first.
     */
    private void popolaListaDownload() {
        lvSession.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        rContentMessage.setVisibility(View.GONE);


        EventDBHelper db = new EventDBHelper(getActivity().getApplicationContext());
        SpeakerDBHelper dbSpeaker = new SpeakerDBHelper(getActivity().getApplicationContext());
        KeywordsDBHelper dbKeyw = new KeywordsDBHelper(getActivity().getApplicationContext());

        Set<String> filter = new HashSet<>();
        // The stored topic ids, or an empty set when none are saved.
        filter = loadcurrentTopicHash();
        // Joins the topic ids with "#", e.g. {"3", "7"} gives "3#7", in the set's iteration order.
        String filterToString = "";
        if (filter != null && filter.size() > 0) {
            for (String str : filter) {
                if (filterToString.isEmpty()) {
                    filterToString += str;
                } else {
                    filterToString += "#" + str;
                }
            }
        }
        // The global keyword list is rebuilt from the keywords of the saved events.
        Costanti.lKeywords = new ArrayList<>();

        // Saved events chosen by the helper with the topic set.
        ArrayList<Event> l = db.ottieniNewmappa(filter);


        if (l != null && l.size() > 0) {

            for (Event ev : l) {
                if (ev != null) {
                    expandableListTitle.add(ev);
                    ArrayList<Speaker> lsp;
                    lsp = new ArrayList<Speaker>();
                    ArrayList<Speaker> lspT = new ArrayList<>();
                    // The row details list the experts, or the presenters when the expert list is
                    // empty, each labelled with that role; e.g. experts [] and presenters ["12",
                    // "40"] look up speakers 12 and 40 as presenters.
                    ArrayList<String> list = ev.getExperts();
                    String labelType = "";

                    if (list != null && list.size() == 0) {
                        list = ev.getPresenters();
                        labelType = getResources().getString(R.string.type_presenter);
                    } else {
                        labelType = getResources().getString(R.string.type_expert);
                    }

                    if (list != null && list.size() > 0) {
                        for (String idspk : list) {
                            Speaker tempSpeaker;

                            if (idspk != null && !idspk.isEmpty()) {
                                try {
                                    // Ids are stored as text; a non-numeric id throws, is printed
                                    // and that speaker is skipped.
                                    int iidspk = Integer.parseInt(idspk);


                                    tempSpeaker = dbSpeaker.findSpeak(iidspk);
                                    if (tempSpeaker != null) {
                                        tempSpeaker.setType(labelType);
                                        lspT.add(tempSpeaker);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }
                        // An event gets a map entry only when its chosen id list is not empty.
                        expandableListDetail.put(ev.getEventid(), lspT);
                    }

                    ArrayList<Speaker> array_experts;
                    ArrayList<Speaker> array_presenters;
                    ArrayList<Speaker> array_discussants;

                    array_experts = new ArrayList<>();
                    array_presenters = new ArrayList<>();
                    array_discussants = new ArrayList<>();


                    // The role lists are also resolved one by one and stored on the event, where
                    // the panel's download and the adapter read them, each speaker labelled with
                    // its role.
                    if (ev.getExperts() != null && ev.getExperts().size() > 0) {

                        for (int a = 0; a < ev.getExperts().size(); a++) {
                            String speaks = ev.getExperts().get(a);
                            if(speaks != null && !speaks.isEmpty()) {
                                try {
                                    int e = Integer.parseInt(speaks);
                                    Speaker s = dbSpeaker.findSpeak(e);
                                    if (s != null) {
                                        s.setType(getResources().getString(R.string.type_expert));
                                        array_experts.add(s);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        ev.setlExperts(array_experts);
                    }

                    if (ev.getPresenters() != null && ev.getPresenters().size() > 0) {

                        for (int a = 0; a < ev.getPresenters().size(); a++) {
                            String speaks = ev.getPresenters().get(a);
                            if(speaks != null && !speaks.isEmpty()) {
                                try {
                                    int e = Integer.parseInt(speaks);
                                    Speaker s = dbSpeaker.findSpeak(e);
                                    if (s != null) {
                                        s.setType(getResources().getString(R.string.type_presenter));
                                        array_presenters.add(s);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        ev.setlPresenters(array_presenters);
                    }

                    if (ev.getDiscussants() != null && ev.getDiscussants().size() > 0) {

                        for (int a = 0; a < ev.getDiscussants().size(); a++) {
                            String speaks = ev.getDiscussants().get(a);
                            if(speaks != null && !speaks.isEmpty()) {
                                try {
                                    int e = Integer.parseInt(speaks);
                                    Speaker s = dbSpeaker.findSpeak(e);
                                    if (s != null) {
                                        s.setType(getResources().getString(R.string.type_discussant));
                                        array_discussants.add(s);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        ev.setlDiscussants(array_discussants);
                    }

                            /*keywords*/
                    if (ev.getS_keywords() != null && ev.getS_keywords().size() > 0) {
                        // Each keyword id of the event is looked up and added to the global
                        // keyword list; unknown or non-numeric ids are skipped.
                        for (String keywrds : ev.getS_keywords()) {
                            if (keywrds != null) {
                                try {
                                    if(!keywrds.isEmpty()) {
                                        int id_keyword = Integer.parseInt(keywrds);
                                        Keywords kw = dbKeyw.findKeyword(id_keyword);
                                        if (kw != null) {
                                            Costanti.lKeywords.add(kw);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }

                }
            }
            // The host is told to refresh its filter menu; unlike parseData this call has no null
            // check, so the listener must have been set.
            onMenuFilterListner.OnMenuFilterListner();
            adapterSession.setData(expandableListTitle);

        } else {
            // Nothing saved locally, so the list is replaced by the no-downloads message.
            String message = getResources().getString(R.string.no_data_download);
            setLayoutMessage(message);
        }


    }

    /**
     * Hides the list and spinner and shows the message container, leaving the no-connection text
     * as it was; setLayoutMessage and setLayoutLogin are the ones that hide it.
     */
    private void setLayoutNoConnection() {
        lvSession.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        rContentMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list with a message; on the favourite list a tap on the message opens the
     * educational materials.
     */
    private void setLayoutMessage(String message) {
        lvSession.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        rContentMessage.setVisibility(View.VISIBLE);
        tvNoConnection.setVisibility(View.GONE);

        tvMessage.setText(message);
        if (Costanti.LIST_ACTIVE == Costanti.LIST_FAVOURITE) {
            tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGoToEducationalMaterials.OnGoToEducationalMaterials();
                }
            });
        }

    }

    /**
     * Builds the request for the next page from the global filter state and starts it, then moves
     * the offset on by one page.
     */
    private void getData() {
        //check selection filter
        String keywords = "";
        // Selected ids are joined with commas, e.g. keywords 4 and 9 selected give "4,9"; nothing
        // selected leaves the empty string, which AsyncGetSession leaves out of the URL.
        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keywrd : Costanti.L_KEYWORDS) {
                if (keywrd != null && keywrd.isSelected()) {
                    if (!TextUtils.isEmpty(keywords)) {
                        keywords += "," + keywrd.getId();
                    } else {
                        keywords += keywrd.getId();
                    }

                }
            }

        }

        String ses_type = "";
        if (Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for (SessionType s : Costanti.L_SESSION_TYPE) {
                if (s != null && s.isSelected()) {
                    if (!TextUtils.isEmpty(ses_type)) {
                        ses_type += "," + s.getId();
                    } else {
                        ses_type += s.getId();
                    }
                }
            }
        }

        String fil_speak = "";
        if (Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            for (Speaker sp : Costanti.L_FILTER_SPEAKER) {
                if (sp != null && sp.isSelected()) {
                    if (!TextUtils.isEmpty(fil_speak)) {
                        fil_speak += "," + sp.getSpeakerid();
                    } else {
                        fil_speak += sp.getSpeakerid();
                    }
                }

            }
        }


        // The slot order is fixed: 0 start, 1 length, 2 keywords, 3 list type, 4 search text, 5
        // material type, 6 session types, 7 speakers; countFilter and AsyncGetSession read the
        // slots by index.
        String[] params = new String[]{String.valueOf(startItem), String.valueOf(lengthItem), keywords, Costanti.LIST_ACTIVE, Costanti.TXT_SEARCH, Costanti.TYPE_MATERIAL, ses_type, fil_speak};

        // Only an active filter is recounted; otherwise countFilter keeps its last value.
        if (Costanti.IS_FILTER_ACTIVE) {
            countFilter(params);
        }

        // Without a network the no-connection layout is shown and no request is made.
        if (Costanti.isNetworkAvailable(getActivity().getApplication())) {
            rContentMessage.setVisibility(View.GONE);
            new AsyncGetSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        }else{
            setLayoutNoConnection();
        }
        // The offset moves on whether or not the request was sent, e.g. from 0 to 5, so the next
        // call asks for the following page.
        startItem = startItem + lengthItem;
    }

    /**
     * Number of filter groups in use, shown in the panel's and the header's badges.
     */
    int countFilter;

    /**
     * Counts the filter groups that are set: keywords, a material type other than "all", session
     * types and speakers; the search text in slot 4 is not counted. E.g. keywords "4,9", material
     * "all" and types "2" give 2.
     */
    private void countFilter(String[] params) {



        countFilter = 0;
        if (params != null && params.length > 0) {

            if (params[2] != null && !TextUtils.isEmpty(params[2])) {
                countFilter++;
            }


            if (params[5] != null && !TextUtils.isEmpty(params[5]) && !params[5].equals("all")) {
                countFilter++;
            }

            if (params[6] != null && !TextUtils.isEmpty(params[6])) {
                countFilter++;
            }

            if (params[7] != null && !TextUtils.isEmpty(params[7])) {
                countFilter++;
            }
        }

        // A count of zero clears the panel badge's text.
        if(countFilter > 0){
            tvAdvFilterCount.setText(String.valueOf(countFilter));

        }else{
            tvAdvFilterCount.setText("");
        }


    }

    /**
     * Hands the collected events to the adapter, or on an empty result shows a message or, on the
     * first opening of the favourite list, the educational materials; it always returns true.
     */
    private boolean popolaLista() {

        lvSession.setVisibility(View.VISIBLE);
        rContentMessage.setVisibility(View.GONE);


        // A non-empty result clears the stored first-open flag so later empty favourite lists show
        // the message.
        if (expandableListTitle != null && expandableListTitle.size() > 0) {

            adapterSession.setData(expandableListTitle);
            progress.setVisibility(View.INVISIBLE);


            //update share preferences
            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstOpenApp", false);

            editor.commit();
        } else {

            // An empty favourite list on the first opening jumps once to the educational materials
            // and clears the flag both in storage and in memory.
            if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE)) {
                if(bFirstOpenApp){

                    //update share preferences
                    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("firstOpenApp", false);
                    editor.commit();

                    bFirstOpenApp = false;
                    onGoToEducationalMaterials.OnGoToEducationalMaterials();
                }else{
                    String message = getResources().getString(R.string.no_results_favourite);
                    setLayoutMessage(message);
                }
            } else {
                if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE)) {
                    onGoToEducationalMaterials.OnGoToEducationalMaterials();
                } else {
                    String message = getResources().getString(R.string.no_results_found);
                    setLayoutMessage(message);
                }
            }
        }


        return true;


    }

    /**
     * Returns the stored "filter" topic set, or an empty set when it is missing or reading fails;
     * the set comes from SharedPreferences, and callers here only read it.
     */
    private Set<String> loadcurrentTopicHash() {
        Set<String> set = new HashSet<String>();
        try {
            SharedPreferences settings = getActivity().getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            set = settings.getStringSet("filter", set);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return set;
    }

    /**
     * Every event parsed from any page is appended here; parseData is the only method that adds to
     * it.
     */
    List<Event> items = new ArrayList<>();

    /**
     * Reads one server page: org.json checks which keys exist while Gson deserialises the same
     * text into session types, keywords, speakers and events. It resets the lists on a first page,
     * refreshes the global filter choices, attaches each event's speakers by id and finally calls
     * popolaLista.
     */
    private void parseData(String data) {
        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
        ArrayList<SessionType> sessiontype_ = new ArrayList<>();
        ArrayList<Keywords> keywords_ = new ArrayList<>();

        if (data != null && data.length() > 0) {
            Log.d(TAG, data);
            try {

                //Load type and keywords
                JSONObject jsonObj = new JSONObject(data);
                Gson gson = null;
                JsonArray jArray = null;
                JsonObject jsonO = null;
                JsonParser parser = null;


                // A second parse of the same text, this time with Gson's tree model, which the
                // typed deserialisation below reads from.
                parser = new JsonParser();
                jsonO = parser.parse(data).getAsJsonObject();

                // The server echoes the requested offset; "0" means a new list, so the pages
                // already held are dropped.
                if (jsonObj.has("start")) {
                    String start = jsonObj.getString("start");
                    if (!TextUtils.isEmpty(start) && start != null && start.equals("0")) {
                        //reset valori
                        expandableListDetail = new LinkedHashMap<>();
                        expandableListTitle = new ArrayList<Event>();
                    }
                }


                // Every session type arrives unselected.
                if (jsonObj.has("sessionTypes")) {
                    gson = new Gson();
                    jArray = jsonO.getAsJsonArray("sessionTypes");

                    for (JsonElement obj : jArray) {
                        SessionType s = gson.fromJson(obj, SessionType.class);
                        s.setSelected(false);
                        sessiontype_.add(s);
                    }
                    // While a filter is active the existing list is kept, because its selected
                    // flags are what getData sends.
                    if(!Costanti.IS_FILTER_ACTIVE){
                        Costanti.L_SESSION_TYPE = sessiontype_;
                    }

                }
                if (jsonObj.has("keywords")) {
                    gson = new Gson();
                    jArray = jsonO.getAsJsonArray("keywords");
                    for (JsonElement obj : jArray) {
                        Keywords s = gson.fromJson(obj, Keywords.class);
                        s.setSelected(false);
                        keywords_.add(s);
                    }

                    // Same rule for keywords: replaced only while no filter is active.
                    if(!Costanti.IS_FILTER_ACTIVE){
                        Costanti.L_KEYWORDS = keywords_;
                    }

                }



                // Speakers sent with this page; event speaker ids are matched only against these.
                if (jsonObj.has("speakers")) {
                    gson = new Gson();
                    jArray = jsonO.getAsJsonArray("speakers");
                    Speaker s;
                    for (JsonElement obj : jArray) {
                        s = gson.fromJson(obj, Speaker.class);
                        speakers.add(s);
                    }
                }
                if (jsonObj.has("events")) {
                    ArrayList<Speaker> array_experts;
                    ArrayList<Speaker> array_presenters;
                    ArrayList<Speaker> array_discussants;
                    ArrayList<Speaker> all_speakers;
                    gson = new Gson();
                    jArray = jsonO.getAsJsonArray("events");
                    Event ev;
                    for (JsonElement obj : jArray) {
                        ev = gson.fromJson(obj, Event.class);

                        if (ev != null) {
                            all_speakers = new ArrayList<>();
                            array_experts = new ArrayList<>();
                            array_presenters = new ArrayList<>();
                            array_discussants = new ArrayList<>();

                            // Each expert id is compared with the text form of every speaker's id,
                            // e.g. "15" matches speaker 15; a speaker named in two roles is the
                            // same object, so it carries the role label set last.
                            for (int a = 0; a < ev.getExperts().size(); a++) {
                                String val_speak = ev.getExperts().get(a);
                                if (val_speak != null && !val_speak.isEmpty()) {
                                    if (speakers.size() > 0) {
                                        for (int i = 0; i < speakers.size(); i++) {
                                            Speaker sp = speakers.get(i);
                                            if (val_speak.equals(String.valueOf(sp.getSpeakerid()))) {
                                                sp.setType(getActivity().getResources().getString(R.string.type_expert));
                                                array_experts.add(sp);
                                                all_speakers.add(sp);
                                            }
                                        }
                                    }
                                }
                            }

                            ev.setlExperts(array_experts);

                            for (int a = 0; a < ev.getPresenters().size(); a++) {
                                String val_speak = ev.getPresenters().get(a);
                                if (val_speak != null && !val_speak.isEmpty()) {
                                    if (speakers.size() > 0) {
                                        for (int i = 0; i < speakers.size(); i++) {
                                            Speaker sp = speakers.get(i);
                                            if (val_speak.equals(String.valueOf(sp.getSpeakerid()))) {
                                                sp.setType(getActivity().getResources().getString(R.string.type_presenter));
                                                array_presenters.add(sp);
                                                all_speakers.add(sp);
                                            }
                                        }
                                    }
                                }
                            }

                            ev.setlPresenters(array_presenters);

                            for (int a = 0; a < ev.getDiscussants().size(); a++) {
                                String val_speak = ev.getDiscussants().get(a);
                                if (val_speak != null && !val_speak.isEmpty()) {
                                    if (speakers.size() > 0) {
                                        for (int i = 0; i < speakers.size(); i++) {
                                            Speaker sp = speakers.get(i);
                                            if (val_speak.equals(String.valueOf(sp.getSpeakerid()))) {
                                                sp.setType(getActivity().getResources().getString(R.string.type_discussant));
                                                array_discussants.add(sp);
                                                all_speakers.add(sp);
                                            }
                                        }
                                    }
                                }
                            }

                            ev.setlDiscussants(array_discussants);


                            // The detail map lists experts, then presenters, then discussants.
                            expandableListDetail.put(ev.getEventid(), all_speakers);


                        }


                        expandableListTitle.add(ev);

                        items.add(ev);
                    }


                }

                // The global keyword list is rebuilt when a refresh was requested or it is empty,
                // then the stored topic selections are reapplied, the refresh flag is cleared and
                // the host's filter menu is told.
                if ((Costanti.refreshFilter || Costanti.lKeywords.size() == 0) && jsonObj.has("keywords")) {
                    Log.d("RECORDED_SESSION", "REFRESH LIST FILTER");
                    Costanti.lKeywords = new ArrayList<Keywords>();
                    gson = new Gson();
                    jArray = jsonO.getAsJsonArray("keywords");

                    for (JsonElement obj : jArray) {
                        Keywords s = gson.fromJson(obj, Keywords.class);
                        Costanti.lKeywords.add(s);
                    }
                    setMenuTopicSelected();

                    Costanti.refreshFilter = false;
                    if (onMenuFilterListner != null) {
                        onMenuFilterListner.OnMenuFilterListner();
                    }


                }


            } catch (JSONException e) {

                e.printStackTrace();
            }

            // The list is refreshed even after a JSON error, with whatever was parsed before it.
            popolaLista();
        } else {
            // A null or empty body is what AsyncGetSession returns when the request failed.
            setLayoutNoConnection();
        }
    }

    /**
     * Marks as selected every global keyword whose id is in the stored topic set, e.g. stored
     * {"7"} selects keyword 7.
     */
    private void setMenuTopicSelected() {
        Set<String> filter = new HashSet<>();
        filter = loadcurrentTopicHash();
        if (filter != null && filter.size() > 0) {
            if (Costanti.lKeywords != null && Costanti.lKeywords.size() > 0) {

                for (String idKeyword : filter) {
                    if (idKeyword != null && !idKeyword.isEmpty()) {
                        for (int b = 0; b < Costanti.lKeywords.size(); b++) {
                            Keywords s = Costanti.lKeywords.get(b);

                            // Stored ids are text and are parsed to compare with each keyword's
                            // int id.
                            if (s != null && s.getId() == Integer.parseInt(idKeyword)) {
                                s.setSelected(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Sets which panel actions the event offers and rebinds their handlers to it: a future session
     * offers only the calendar (and share), a past one offers the actions its flags, links and
     * downloaded files allow.
     */
    private void setLayoutMenuBottom(final Event ev) {

        if (ev != null) {
            Boolean isfuture = false;
            String date = "";
            String time = "";

            if (!TextUtils.isEmpty(ev.getEventdate())) {
                date = ev.getEventdate();

            }
            if (!TextUtils.isEmpty(ev.getStartevent())) {
                time = ev.getStartevent();
            }
            // Missing date or time are passed on as empty strings.
            isfuture = Costanti.isSessionFuture(date, time);
            if (isfuture) {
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
                // Past session: evaluation and CME test follow the event's flags, the certificate
                // follows its PDF URL and play its stream link.
                lCalendar.setVisibility(View.GONE);
                EsoSession s = null;
                if(ev.isEvaluationAvailable()){
                    lEvaluation.setVisibility(View.VISIBLE);
                }else{
                    lEvaluation.setVisibility(View.GONE);
                }


                if (ev.isEcmtestAvailable()) {
                    lCmeTest.setVisibility(View.VISIBLE);
                } else {
                    lCmeTest.setVisibility(View.GONE);
                }


                if (!TextUtils.isEmpty(ev.getPdffileurl())) {
                    lCertificated.setVisibility(View.VISIBLE);
                } else {
                    lCertificated.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(ev.getStreamlink())) {
                    lPlay.setVisibility(View.VISIBLE);
                } else {
                    lPlay.setVisibility(View.GONE);
                }
                File f = null;

                try {
                    // A null bundle path throws here; the exception is printed and f stays null,
                    // which takes the not-downloaded branch.
                    f = new File(returnFileDir(), ev.getBundlepath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An existing bundle folder is what marks the event as downloaded: download is
                // hidden and remove shown.
                if (f != null && f.exists()) {
                    lDownload.setVisibility(View.GONE);
                    lRemove.setVisibility(View.VISIBLE);

                    FileInputStream fIn = null;
                    EsoSessionParser xmlParser = new EsoSessionParser();
                    try {
                        // The bundle's XML descriptor lies in the bundle folder under the event's
                        // XML name; if it cannot be opened, fIn stays null and the parsed-data
                        // checks are skipped.
                        File fXml = new File(returnFileDir().getAbsolutePath() + "/" + ev.getBundlepath() + "/" + ev.getXmlname());
                        fIn = new FileInputStream(fXml);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (fIn != null) {
                        //Load xml data

                        xmlParser.parseXml(fIn);
                        // Only the first session parsed from the descriptor is used.
                        s = xmlParser.getParsedData().get(0);

                        if(s != null) {
                            // A local media path containing ".webm" shows play, overriding the
                            // choice made from the stream link.
                            if (!TextUtils.isEmpty(s.getMediapath()) && s.getMediapath().contains(".webm")) {
                                lPlay.setVisibility(View.VISIBLE);
                            } else {
                                lPlay.setVisibility(View.GONE);
                            }
                            //se esiste slide
                            if (!TextUtils.isEmpty(s.getPdfslidespath())) {
                                // The slide path is relative to the bundle folder; the row shows
                                // only when that file exists.
                                final String filePdf = returnFileDir().getAbsolutePath() + "/" + ev.getBundlepath() + "/" + s.getPdfslidespath();
                                File fPdf = new File(filePdf);
                                if (fPdf.exists()) {
                                    lSlides.setVisibility(View.VISIBLE);
                                } else {
                                    lSlides.setVisibility(View.GONE);
                                }

                                lSlides.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openPdf(filePdf);
                                    }
                                });

                            } else {
                                lSlides.setVisibility(View.GONE);
                            }



                            // The transcription row needs both the event's flag and a
                            // transcription path in the descriptor, and shows only when the file
                            // exists.
                            if (ev.isTranscriptions()) {
                                //se esiste trascrizione
                                if (!TextUtils.isEmpty(s.getTranscriptionspath())) {
                                    final String fileTranscription = returnFileDir().getAbsolutePath() + "/" + ev.getBundlepath() + "/" + s.getTranscriptionspath();
                                    File fTranscription = new File(fileTranscription);
                                    if (fTranscription.exists()) {
                                        lTranscription.setVisibility(View.VISIBLE);
                                    } else {
                                        lTranscription.setVisibility(View.GONE);
                                    }

                                    lTranscription.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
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
                    // Not downloaded: the actions that need local files are hidden and download is
                    // offered only when the event has a link.
                    lRemove.setVisibility(View.GONE);
                    lSlides.setVisibility(View.GONE);
                    lTranscription.setVisibility(View.GONE);
                    lEvaluation.setVisibility(View.GONE);
                    lCmeTest.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(ev.getDownloadlink())) {
                        lDownload.setVisibility(View.VISIBLE);

                    } else {
                        lDownload.setVisibility(View.GONE);
                    }
                }
            }

            // Share depends only on the event's share URL, for past and future sessions alike.
            if (!TextUtils.isEmpty(ev.getShareUrl())) {
                lShare.setVisibility(View.VISIBLE);
            } else {
                lShare.setVisibility(View.GONE);
            }


            // Handlers are set anew on every call, each capturing this event and replacing the one
            // bound to the previous event.
            lEvaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideBottom();
                    goToEvaluation(ev);
                }
            });

            lCertificated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openExternalLink(ev.getPdffileurl());
                }
            });

            lDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isLogged;

                    // Being logged in means a non-empty Costanti.tokenUser.
                    if (!TextUtils.isEmpty(Costanti.tokenUser)) {
                        isLogged = true;
                    } else {
                        isLogged = false;
                    }
                    if (isLogged) {
                        // The panel is closed before the download dialog appears.
                        slideBottom();
                        startdownload(ev);
                    } else {

                        // Without a token a toast is shown and, 2000 ms later, the login overlay
                        // opens with the event and the "Download" marker in its arguments.
                        Toast.makeText(getActivity(), getResources().getString(R.string.pleaseLogin), Toast.LENGTH_SHORT).show();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Bundle args = new Bundle();
                                args.putParcelable("event", ev);
                                args.putString("Download", "Download");
                                args.putString("idsession", String.valueOf(ev.getEventid()));
                                FragmentLogin fragmentLogin = new FragmentLogin();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                fragmentLogin.setArguments(args);

                                Costanti.myFragList.add(fragmentLogin);
                                ft.add(R.id.frame, fragmentLogin);
                                ft.commit();
                            }
                        }, 2000);
                    }
                }
            });

            lPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A stream link opens in an external app; otherwise the in-app SessionPlayer
                    // gets the event under "evento".
                    if (!TextUtils.isEmpty(ev.getStreamlink())) {
                        String urlLink = ev.getStreamlink();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink)));
                    } else {
                        Intent intent = new Intent(getActivity().getApplicationContext(), SessionPlayer.class);
                        Bundle b = new Bundle();
                        b.putParcelable("evento", ev);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }
            });

            lRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removefile(ev);
                }
            });

            lCmeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a PDF URL the CME row opens it externally, showing a toast when no app
                    // can view it; otherwise the stored user is reloaded and the quiz opens only
                    // with a token, else the error dialog is shown.
                    if (ev.getPdffileurl() != null && ev.getPdffileurl().length() > 0) {
                        String urlString = ev.getPdffileurl();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity().getApplicationContext(), "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                        }
                    } else {

                        try {
                            loadcurrentUser();
                            if (!TextUtils.isEmpty(Costanti.tokenUser)) {
                                Intent quizintent = new Intent(getActivity().getApplicationContext(), Quizcme.class);
                                Bundle eventoBundle = new Bundle();
                                eventoBundle.putParcelable("evento", ev);
                                quizintent.putExtras(eventoBundle);
                                startActivity(quizintent);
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
                public void onClick(View view) {
                    // Kept in a field so onRequestPermissionsResult can still add it after the
                    // permission dialog.
                    evtCalendar = ev;
                    checkPermission(evtCalendar);
                }
            });
            lClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Closing relies on slideBottom's toggle, as the panel is open whenever this
                    // row can be tapped.
                    slideBottom();

                }
            });
            lShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Costanti.shareSession(ev, getActivity());
                }
            });
        }
    }

    /**
     * Adds the evaluation fragment for the event on top of R.id.frame; its back callback,
     * onBackEvaluationClickListener, pops it and reloads the list.
     */
    private void goToEvaluation(Event ev) {
        Bundle args = new Bundle();
        args.putParcelable("event", ev);
        FragmentEvaluation fragmentEvaluation = new FragmentEvaluation();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragmentEvaluation.setArguments(args);
        fragmentEvaluation.setOnBackEvaluationClickListener(RecordedSessionsList.this);

        Costanti.myFragList.add(fragmentEvaluation);
        ft.add(R.id.frame, fragmentEvaluation);
        ft.commit();
        return;
    }

    /**
     * Only logs the restore.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored");


    }

    /**
     * Only logs the attach.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Log.d(TAG, "onAttachFragment");

    }


    /**
     * From API 23 the calendar write permission is requested at run time with code 111 when
     * missing; when already granted, or on older versions where it is granted at install, the
     * event is inserted straight away.
     */
    private void checkPermission(Event ev) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_CALENDAR);
            }

            if (permissionsList.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        111);
            } else {
                addEventToCalendar(ev);
            }
        } else {
            addEventToCalendar(ev);
        }
    }

    /**
     * Shows an error dialog telling the user to check their credentials; its OK button does
     * nothing beyond closing it.
     */
    public void loginerrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Error");
        alertDialog
                .setMessage("Your username and password are not correct. Go To Setting");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Reads the stored credentials into the fields and copies the token, or the empty default,
     * into Costanti.tokenUser; it always returns the fixed text "All topics", which no caller here
     * uses.
     */
    @SuppressWarnings("unused")
    private String loadcurrentUser() {
        try {

            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
            username = settings.getString("username", "");
            password = settings.getString("password", "");
            token = settings.getString("token", "");
            Costanti.tokenUser = token;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "All topics";

    }

    /**
     * Inserts the event into the device calendar, building start and end from the event date and
     * its start and end times in the pattern day/month/two-digit year hour:minute, in the default
     * time zone.
     */
    private void addEventToCalendar(Event ev) {

        try {

            Log.d(TAG, "Add event to calendar");

            //create dates
            String d1 = ev.getEventdate() + " " + ev.getStartevent();
            String d2 = ev.getEventdate() + " " + ev.getEndevent();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            Calendar beginTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            Date date1 = new Date();
            Date date2 = new Date();


            // On a parse failure the Date created above, the current moment, is used instead.
            try {
                date1 = sdf.parse(d1);  //return Date
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                date2 = sdf.parse(d2);  //return Date
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date1 != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                // Only year to minute are copied, with seconds set to 0.
                beginTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
                TimeZone timeZone = TimeZone.getDefault();
                beginTime.setTimeZone(timeZone);

            }

            if (date2 != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date2);
                endTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
                TimeZone timeZone = TimeZone.getDefault();
                endTime.setTimeZone(timeZone);
            }
            long startMillis = beginTime.getTimeInMillis();
            long endMillis = endTime.getTimeInMillis();

            ContentResolver cr = getActivity().getApplicationContext().getContentResolver();

            ContentValues values = new ContentValues();
            // The event id goes into ORIGINAL_ID, and the description carries a link to the
            // session's details page built from that id.
            values.put(CalendarContract.Events.ORIGINAL_ID, ev.getEventid());
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, ev.getName());
            values.put(CalendarContract.Events.DESCRIPTION, "https://www.webinar-school.example/sessions.do?methodcall=details&idegrandround=" + ev.getEventid());

            TimeZone timeZone = TimeZone.getDefault();
            // Calendar id 1 and the device's default time zone are set for every inserted event.
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The permission is checked again on API 23 and later; if it is missing it is
                // requested and the insert waits for onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    List<String> permissionsList = new ArrayList<>();
                    permissionsList.add(Manifest.permission.WRITE_CALENDAR);
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                            111);
                    return;
                }
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                Toast.makeText(getActivity(), getResources().getString(R.string.success_add_calendar), Toast.LENGTH_SHORT).show();
            } else {
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                Toast.makeText(getActivity(), getResources().getString(R.string.success_add_calendar), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Any failure while building or inserting shows the error toast.
            Toast.makeText(getActivity(), getResources().getString(R.string.error_add_calendar), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }


    }

    /**
     * Opens a local PDF in an external viewer through the app's FileProvider, with read permission
     * granted on the URI; when no app can handle it nothing happens.
     */
    private void openPdf(String urlTemp) {


        if (!TextUtils.isEmpty(urlTemp)) {
            File file = new File(urlTemp);

            // Replaces the VM policy with one that has no checks enabled.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            final Context context = getActivity().getApplicationContext();
            Uri dataUri = FileProvider.getUriForFile(context, "com.brivenor.eso.fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(dataUri, "application/pdf");
            PackageManager pm = getActivity().getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }

        }
    }


    /**
     * Prepares a 0 to 100 progress dialog, writes the event, its speakers and its keywords to the
     * local databases, then starts the bundle download when the event has a link.
     */
    private void startdownload(Event ev) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.downloading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        SpeakerDBHelper spk = new SpeakerDBHelper(getActivity().getApplicationContext());
        EventDBHelper eve = new EventDBHelper(getActivity().getApplicationContext());
        KeywordsDBHelper key = new KeywordsDBHelper(getActivity().getApplicationContext());
        // The database rows are written before the transfer starts.
        eve.addEvent(ev);

        //Add speaker discussants
        if (ev.getlDiscussants() != null && ev.getlDiscussants().size() > 0) {
            // Speakers are saved from the role lists resolved when the page was parsed.
            for (Speaker s : ev.getlDiscussants()) {
                spk.addSpeaker(s);
            }
        }
        //Add speaker experts
        if (ev.getlExperts() != null && ev.getlExperts().size() > 0) {
            for (Speaker s : ev.getlExperts()) {
                spk.addSpeaker(s);
            }
        }
        //Add speaker Presenters
        if (ev.getlPresenters() != null && ev.getlPresenters().size() > 0) {
            for (Speaker s : ev.getlPresenters()) {
                spk.addSpeaker(s);
            }
        }

        //Add keywords
        if (ev.getS_keywords() != null && ev.getS_keywords().size() > 0) {
            ArrayList<String> tempArray = ev.getS_keywords();
            if (tempArray != null && tempArray.size() > 0) {
                for (String str : tempArray) {
                    if (str != null && !str.isEmpty()) {
                        int idKw = Integer.parseInt(str);

                        // A keyword is saved only if its id is found in the global keyword list.
                        if (Costanti.lKeywords != null && Costanti.lKeywords.size() > 0) {
                            for (int i = 0; i < Costanti.lKeywords.size(); i++) {
                                Keywords kw = Costanti.lKeywords.get(i);
                                if (kw != null && kw.getId() == idKw) {
                                    key.addKeyword(kw);
                                }

                            }

                        }

                    }
                }
            }


        }


        //download file
        if (!TextUtils.isEmpty(ev.getDownloadlink())) {
            // The token is appended with "&", so the download link is expected to carry a query
            // string already.
            String downloadlink = ev.getDownloadlink() + "&token=" + Costanti.tokenUser;
            Log.d(TAG, ev.getDownloadlink());
            startDownloadBundle(ev, downloadlink);
        }


    }

    /**
     * Downloads the zip into the directory returned by checkandcreateFileDir under the bundle
     * name, then unzips it into the bundle folder there, the folder setLayoutMenuBottom looks for.
     */
    private void startDownloadBundle(Event ev, String downloadurl) {
        Log.d(TAG, "startDownloadBundle");
        // checkandcreateFileDir reads mExternalStorageWriteable as last set by
        // checkExternalStorage, which returnFileDir runs, e.g. during setLayoutMenuBottom.
        String zippath = checkandcreateFileDir().getAbsolutePath();
        String zipfile = ev.getBundlename();
        String bundlepath = zippath + "/" + ev.getBundlepath();

        final DownloadFile downloadFile = new DownloadFile();
        downloadFile.execute(downloadurl, zippath, zipfile, bundlepath);

        // Cancelling the dialog cancels the task; AsyncTask then calls onCancelled instead of
        // onPostExecute.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                downloadFile.cancel(true);
                Log.d("ok", "Download fermato");
            }
        });
        mProgressDialog.show();
    }

    /**
     * Runs with [URL, directory, zip name, bundle folder]; returns the zip name when the download
     * and unzip both succeed, null otherwise, publishing percentages while downloading and one
     * empty update when unzipping starts.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        private String zipfile;
        private String zippath;
        private String bundlepath;

        @Override
        protected String doInBackground(String... sUrl) {
            zippath = sUrl[1];
            zipfile = sUrl[2];
            bundlepath = sUrl[3];
            Log.d("DownloadFile", "DownloadFile");

            try {
                URL url;
                url = new URL(sUrl[0]);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                urlConnection.setSSLSocketFactory(sslSocketFactory);

                // Connect and read each time out after 10000 ms.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                // -1 when the server sends no length.
                int fileLength = urlConnection.getContentLength();

                // download the file
                InputStream input = urlConnection.getInputStream();
                FileOutputStream output = new FileOutputStream(zippath + "/" + zipfile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Progress is the share of bytes read so far, e.g. 1024 of 2048 gives 50.
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // Progress only with a known length: without one it is -1.
                    if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any network or write error ends the task with null, which onPostExecute reports
                // as a failure.
                return null;
            }

            // The dialog switches to its installing spinner while the zip is unzipped here.
            publishProgress();
            // The zip name is returned only when unzip reports success.
            return unzip(zippath, zipfile, bundlepath) ? zipfile : null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // An update with no values is the unzip signal: the bar is set full and the dialog
            // switches to an indeterminate spinner with the install text.
            if (progress.length == 0) {
                mProgressDialog.setProgress(100);
                mProgressDialog.setMessage(getResources().getString(R.string.install));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();
                return;
            }
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            // Either way the dialog is dismissed; a null result, from the download or the unzip,
            // shows the no-connection toast.
            if (result != null) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the event's database row and its bundle folder; if the folder existed the panel
     * switches to the not-downloaded state, and on the download list the list is rebuilt from the
     * database.
     */
    private void removefile(Event ev) {
        SpeakerDBHelper spk = new SpeakerDBHelper(getActivity().getApplicationContext());
        EventDBHelper eve = new EventDBHelper(getActivity().getApplicationContext());
        //remove from db
        eve.clearEventById(ev.getEventid());
        //delete from phone the bundle folder
        File finalFile = new File(returnFileDir(), ev.getBundlepath());
        if (finalFile.exists()) {
            DeleteRecursive(finalFile);
            lPlay.setVisibility(View.GONE);
            lSlides.setVisibility(View.GONE);
            lCertificated.setVisibility(View.GONE);
            lDownload.setVisibility(View.VISIBLE);
            lCmeTest.setVisibility(View.GONE);
            lRemove.setVisibility(View.GONE);
            lTranscription.setVisibility(View.GONE);
            lEvaluation.setVisibility(View.GONE);
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.material_removed), Toast.LENGTH_SHORT).show();
        }

        // A fresh list keeps popolaListaDownload, which appends, from repeating events.
        if (Costanti.LIST_ACTIVE.equals(Costanti.LIST_DOWNLOAD)) {
            expandableListTitle = new ArrayList<Event>();
            popolaListaDownload();
        }

    }

    /**
     * Deletes depth-first, children before their parent so each directory is empty when its turn
     * comes; each path is renamed with the current milliseconds appended and the renamed path is
     * deleted.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);
            }

            Log.i("Delete", fileOrDirectory.getAbsolutePath());

            //rename, then delete the renamed file
            File from = new File(fileOrDirectory.getAbsolutePath());
            File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            from.renameTo(to);
            to.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Fills the panel for the tapped row and toggles it, so tapping while the panel is open closes
     * it.
     */
    @Override
    public void OnMoreClickListner(Event event) {
        Log.d(TAG, "OnMoreClickListner");
        if (event != null) {
            setLayoutMenuBottom(event);
            slideBottom();
        }

    }

    /**
     * Restarts at offset 0 with new collections and picks the data source again.
     */
    private void refreshList() {
        Log.d(TAG, "refreshList");
        startItem = 0;

        //Inizializzazione lista eventi
        expandableListDetail = new LinkedHashMap<>();
        expandableListTitle = new ArrayList<Event>();

        //ottengo lista
        getDataListSession();

    }

    /**
     * Pops the top entry of Costanti.myFragList, removes the given evaluation fragment and reloads
     * the list so the panel state reflects the change.
     */
    @Override
    public void onBackEvaluationClickListener(Fragment fragment) {

        Log.d(TAG, "onBackEvaluationClickListener");

        if (Costanti.myFragList != null && Costanti.myFragList.size() > 0) {
            Fragment lastFragment = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
            Costanti.myFragList.remove(lastFragment);

            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                try {
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        refreshList();


    }

    /**
     * Adds the detail fragment for the tapped session on top of R.id.frame, passing its id as
     * text, and pushes it onto Costanti.myFragList.
     */
    @Override
    public void onSessionClickListner(Event event) {
        Log.d(TAG, "onSessionClickListner");
        if (event != null) {
            Bundle args = new Bundle();
            args.putString("idsession", String.valueOf(event.getEventid()));
            FragmentSessionDetail fragmentSessionDetail = new FragmentSessionDetail();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            fragmentSessionDetail.setArguments(args);


            Costanti.myFragList.add(fragmentSessionDetail);
            ft.add(R.id.frame, fragmentSessionDetail);
            ft.commit();
            return;
        }
    }

    /**
     * Called by the login overlay: removes it from the stack and the fragment manager, shows the
     * list again and reloads it.
     */
    @Override
    public void OnGoMaterialsListner(Fragment fr) {
        Costanti.myFragList.remove(fr);
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            try {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(fr);
                trans.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rGoToEducational.setVisibility(View.VISIBLE);
        lvSession.setEnabled(true);
        lvSession.setVisibility(View.VISIBLE);

        rContentMessage.setVisibility(View.GONE);
        refreshList();
    }

    /**
     * Applying the advanced filter shows the panel's filter badge, tells the host, and reloads
     * from offset 0 with new collections.
     */
    @Override
    public void onFilterApplyClickListner() {

        Log.d(TAG, "onFilterApplyClickListner");
        imgHeaderClose.setVisibility(View.GONE);
        imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_grey, null));
        imgCloseSearch.setVisibility(View.VISIBLE);
        rCircleFilter.setVisibility(View.VISIBLE);
        rCircleFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenu)));

        // Called without a null check, so the host must have set it through
        // setOnCloseFilterListener.
        onCloseFilterListener.onCloseFilterListener();
        startItem = 0;

        //Inizializzazione lista eventi
        expandableListDetail = new LinkedHashMap<>();
        expandableListTitle = new ArrayList<Event>();

        getData();
    }

    /**
     * Closing the advanced filter pops the top of Costanti.myFragList, removes it through the
     * activity's fragment manager (the one goToFilterAdvanced used) and reloads from offset 0.
     */
    @Override
    public void onFilterCloseClickListner() {
        Log.d(TAG, "onFilterCloseClickListner");
        imgHeaderClose.setVisibility(View.GONE);
        imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_grey, null));
        imgCloseSearch.setVisibility(View.VISIBLE);
        imgHeaderFilter.setVisibility(View.VISIBLE);
        // The filter's reset ends here too: no filter left, no count.
        if (!Costanti.IS_FILTER_ACTIVE) {
            // The reset ends here too, so the badge goes only when no filter is left.
            rCircleFilter.setVisibility(View.GONE);
        }


        if (Costanti.myFragList != null && Costanti.myFragList.size() > 0) {
            Fragment lastFragment = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
            if(lastFragment != null) {
                Costanti.myFragList.remove(lastFragment);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                if (manager != null) {
                    try {
                        FragmentTransaction trans = manager.beginTransaction();
                        trans.remove(lastFragment);
                        trans.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        startItem = 0;
        // The lists are not cleared here; the response's start "0" makes parseData drop the old
        // pages.
        getData();

    }

    // Checks if external storage is available for read and write
    boolean mExternalStorageAvailable = false;
    /**
     * Read by checkandcreateFileDir, which does not refresh it itself.
     */
    boolean mExternalStorageWriteable = false;

    /**
     * Maps the storage state to the two flags: mounted gives both, mounted read-only gives
     * available only, any other state gives neither.
     */
    public void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            //We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            //Something else is wrong. It may be one of many other states, but all we need
            //to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    /**
     * Base directory of the bundles: Android/data/<package>/files on external storage when it can
     * be read, the cache directory otherwise; nothing is created, and null is returned if building
     * the path fails.
     */
    private File returnFileDir() {
        File f = null;
        //check environment
        checkExternalStorage();
        try {
            if (mExternalStorageAvailable == true) {
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/files/");
            } else {
                File file = getActivity().getApplicationContext().getCacheDir();
                f = new File(file.getAbsolutePath() + "/");
            }
        } catch (Exception e) {
            f = null;
            e.printStackTrace();
        }


        return f;
    }

    /**
     * Extracts every entry of the zip under _location, skipping any entry whose path leads outside
     * it; errors on one entry are printed and the rest still extract. Returns true once the whole
     * archive was walked, false when it cannot be opened or read; the zip itself stays in _path.
     */
    final boolean unzip(String _path, final String _zipFile, final String _location) {
        Log.d(TAG, "unzip");
        boolean bisUnzipped = false;
        File fromdir;
        try {
            fromdir = new File(_path);
            File target = new File(_location);
            FileInputStream fin = new FileInputStream(new File(fromdir, _zipFile));
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.d("eeso", "Unzipping " + ze.getName());
                try {
                    if (ze.isDirectory()) {
                        File dir = new File(target, ze.getName());
                        // An entry that resolves outside the target, e.g. "../other", is skipped.
                        if (!isWithinDir(target, dir)) {
                            Log.d("eeso", "Skipping " + ze.getName());
                            continue;
                        }
                        _dirChecker(dir);
                    } else {
                        File fileout = new File(target, ze.getName());
                        if (!isWithinDir(target, fileout)) {
                            Log.d("eeso", "Skipping " + ze.getName());
                            continue;
                        }
                        // Parent folders are created when the archive lists a file before its
                        // directory entry.
                        if (!fileout.getParentFile().exists()) {
                            _dirChecker(fileout.getParentFile());
                        }
                        FileOutputStream fout = new FileOutputStream(fileout);
                        Log.d("ZIPPATH FILE ", fileout.getAbsolutePath());
                        BufferedOutputStream bufout = new BufferedOutputStream(fout);

                        byte[] buffer = new byte[1024];
                        int read = 0;
                        // read returns -1 at the end of the entry, which stops the copy.
                        while ((read = zin.read(buffer, 0, 1024)) >= 0) {
                            bufout.write(buffer, 0, read);
                        }

                        zin.closeEntry();
                        bufout.close();
                        fout.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zin.close();
            bisUnzipped = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rebuilt only for the log line below.
        fromdir = new File(_path);
        Log.d("ZIPPATH FILE ", fromdir.getAbsolutePath() + "/" + _zipFile);
        return bisUnzipped;
    }

    /**
     * Compares canonical paths, which resolves ".." and links; the separator is appended so a
     * sibling such as "base2" is not taken as inside "base".
     */
    private boolean isWithinDir(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
    }

    /**
     * mkdirs also creates any missing parents.
     */
    private void _dirChecker(File file) {
        if (!file.isDirectory()) {
            file.mkdirs();
        }

    }

    /**
     * Creates Android, data, the package folder and files one level at a time when external
     * storage is writable, and returns files; otherwise returns the cache directory.
     */
    private File checkandcreateFileDir() {
        File f = null;
        try {
            if (mExternalStorageWriteable == true) {
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/");
                if (!f.exists()) {
                    f.mkdir();
                }
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/");
                if (!f.exists()) {
                    f.mkdir();
                }
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/");
                if (!f.exists()) {
                    f.mkdir();
                }
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/files/");
                if (!f.exists()) {
                    f.mkdir();
                }
            } else {

                File file = getActivity().getApplicationContext().getCacheDir();
                f = new File(file.getAbsolutePath() + "/");
            }
        } catch (Exception e) {
            //on error the last directory reached is returned
            e.printStackTrace();
        }


        return f;
    }

    /**
     * parseData checks this listener for null, while popolaListaDownload calls it directly.
     */
    public void setOnMenuFilterListner(OnMenuFilterListner onMenuFilterListner) {
        this.onMenuFilterListner = onMenuFilterListner;
    }

    /**
     * Used by the educational-materials link, the favourite message tap and the first empty
     * favourite list.
     */
    public void setOnGoToEducationalMaterials(OnGoToEducationalMaterials onGoToEducationalMaterials) {
        this.onGoToEducationalMaterials = onGoToEducationalMaterials;
    }

    /**
     * Called by onFilterApplyClickListner after a filter is applied.
     */
    public void setOnCloseFilterListener(OnCloseFilterListener onCloseFilterListener) {
        this.onCloseFilterListener = onCloseFilterListener;
    }

    public void setOnGoLogin(OnGoLogin onGoLogin) {
        this.onGoLogin = onGoLogin;
    }

    /**
     * Callback with the event a login is needed for.
     */
    public interface OnGoLogin {
        void OnGoLogin(Event event);
    }

    /**
     * Tells the host to refresh its filter menu after the keyword list changed.
     */
    public interface OnMenuFilterListner {
        public void OnMenuFilterListner();
    }

    /**
     * Tells the host that the advanced filter was applied.
     */
    public interface OnCloseFilterListener {
        public void onCloseFilterListener();
    }

    /**
     * Asks the host to show the educational materials.
     */
    public interface OnGoToEducationalMaterials {
        public void OnGoToEducationalMaterials();
    }

    /**
     * Fetches one page of sessions with a GET request built from the eight parameter slots,
     * returning the body as one string or null on any failure; onPostExecute hands it to
     * parseData.
     */
    private class AsyncGetSession extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is hidden again by popolaLista or the message and no-connection layouts.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String sb = null;
            BufferedReader reader = null;
            String url_app_android = "https://www.webinar-school.example/mobile.do?methodcall=sessionlist";
            String start = "";
            String length = "";
            String keywords = "";
            String token = "";
            String listtype ="";
            String search = "";
            String materials = "";
            String types = "";
            String speakers = "";

            // Each non-empty slot becomes "&name=value", e.g. start "5", length "5" and keywords
            // "4,9" give "&start=5&length=5&keywords=4,9"; empty slots are left out.
            if (params != null && params.length > 0) {
                if(!TextUtils.isEmpty(params[0])) {
                    start = "&start=" + params[0];
                }
                if(!TextUtils.isEmpty(params[1])) {
                    length = "&length=" + params[1];
                }
                if(!TextUtils.isEmpty(params[2])) {
                    keywords = "&keywords=" + params[2];
                }

                if(!TextUtils.isEmpty(params[3])) {
                    listtype = "&listtype=" + params[3];
                }

                if(!TextUtils.isEmpty(params[4])) {

                    // Only the free search text is URI-encoded; the other slots hold ids, commas
                    // and list names.
                    search = "&search=" + Uri.encode(params[4]);
                }

                if(!TextUtils.isEmpty(params[5])) {
                    materials = "&materials=" + params[5];
                }

                if(!TextUtils.isEmpty(params[6])) {
                    types = "&types=" + params[6];
                }

                if(!TextUtils.isEmpty(params[7])) {
                    speakers = "&speakers=" + params[7];
                }

            }
            if (!TextUtils.isEmpty(Costanti.tokenUser)) {
                token = "&token=" + Costanti.tokenUser;
            }

            String param = "";
            // The token comes first, then the slots, then the fixed device fields with
            // Costanti.uuidDevice and Costanti.intVer; the base URL already has its query, so
            // every part starts with "&".
            param = token + start + length + keywords + listtype + search + materials + types + speakers + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice + "&intVer=" + Costanti.intVer;

            try {

                url_app_android = url_app_android + param;
                // The token part is removed from the URL before logging.
                Log.d("AsyncGetSession", url_app_android.replace(token, ""));

                java.net.URL url = new URL(url_app_android);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                urlConnection.setSSLSocketFactory(sslSocketFactory);
                urlConnection.setRequestMethod("GET");
                // The connection times out after 4000 ms.
                urlConnection.setConnectTimeout(4000);
                urlConnection.connect();


                // Get the server response

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Lines are joined without separators, which leaves the JSON intact.
                StringBuilder builder = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    builder.append(line);
                }

                // Append Server Response To Content String
                sb = builder.toString();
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
            // Null here makes parseData show the no-connection layout.
            return sb;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A detached fragment drops the result, since parseData needs the activity and its
            // resources.
            if (!isAdded()) return;
            parseData(result);
        }
    }
}
