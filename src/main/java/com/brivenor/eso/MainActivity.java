/*
 * Hosts one content frame, a slide-in left menu and a header with menu, back and filter icons.
 * Screens are fragments placed in R.id.frame, and the shared list Costanti.myFragList mirrors what
 * is stacked there. Menu list entries replace the frame and restart that list with a single
 * RecordedSessionsList, while the Settings and favourite-topics screens are added on top of it.
 * Back handling reads the last entry, pops it from both the list and the fragment manager, and
 * sets the header icons to suit the screen beneath. On creation it also clears the saved topic
 * filter, restores the token, picks the starting list and replays stored connection records on a
 * background thread.
 */
package com.brivenor.eso;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.database.ConnectionDBHelper;
import com.brivenor.eso.database.SessionDBOHelper;
import com.brivenor.eso.obj.Connection;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.SessionType;
import com.brivenor.eso.obj.Speaker;
import com.brivenor.eso.utils.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three RecordedSessionsList callbacks, and registers itself on every list fragment
 * it creates, so filter closing and the jump to educational materials come back here.
 */
public class MainActivity extends AppCompatActivity implements RecordedSessionsList.OnMenuFilterListner, RecordedSessionsList.OnGoToEducationalMaterials, RecordedSessionsList.OnCloseFilterListener {

    OnGoFavouriteList onGoFavouriteList;
    /**
     * Preferences file whose "filter" string set resetcurrentTopic empties on every onCreate.
     */
    private static final String PREFS_NAME = "currentTopic";
    public static final String ALL_TOPICS = "All topics";

    /**
     * Static, so it holds the panel from the latest onCreate; closeLeft and slideLeft always
     * animate this panel.
     */
    private static ViewGroup hiddenLeftPanel;
    /**
     * Decides whether slideLeft slides the panel in or out; set false in onCreate and closeLeft so
     * it matches the panel's hidden state.
     */
    private static boolean isLeftPanelShown;
    private static String TAG = "MAIN_ACTIVITY";
    /**
     * These rows live in the inflated menu_left view, not in the activity layout, so onCreate
     * looks them up on that view.
     */
    LinearLayout rMenuFuture, rMenuEdu, rMenuMyMaterials, rMenuDownload, rMenuPathway, rMenuCourses, rMenuPodcast, rMenuSettings;
    LinearLayout rMenuSetFavourite;
    ImageView imgBack;
    ImageView imgFilter, imgMenu;

    RelativeLayout rHeaderCircleFilter;

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (Costanti.myFragList != null && Costanti.myFragList.size() > 0) {
            Fragment fList = null;
            boolean remove = false;
            if (Costanti.myFragList.get(Costanti.myFragList.size() - 1) != null) {
                fList = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
                if (fList instanceof RecordedSessionsList) {
                    Log.d(TAG, "Back instance of RecordedSessionsList");
                    // The root list is never popped, so back on it leaves the screen as it is.
                    remove=false;
                } else if (fList instanceof FragmentSessionDetail) {
                    Log.d(TAG, "Back instance of FragmentSessionDetail");
                    Fragment beforeF=null;
                    // With the detail as the only entry, index size-2 is -1 and get throws; the
                    // exception is caught, beforeF stays null and the else branch restores the
                    // list header.
                    try {
                        beforeF=Costanti.myFragList.get(Costanti.myFragList.size() - 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: stack [list, PathwayDetailsFragment, FragmentSessionDetail] gives
                    // beforeF the pathway screen, which still needs the back arrow after the
                    // detail is popped.
                    if(beforeF!=null && beforeF instanceof PathwayDetailsFragment){
                        imgBack.setVisibility(View.VISIBLE);
                        imgFilter.setVisibility(View.GONE);
                    }else {
                        imgBack.setVisibility(View.GONE);
                        imgFilter.setVisibility(View.VISIBLE);
                    }
                    remove = true;
                } else if (fList instanceof SettingFavouriteTopics) {
                    Log.d(TAG, "Back instance of SettingFavouriteTopics");
                    remove = true;
                    // Only right over the root list; over Settings the arrow stays.
                    if (Costanti.myFragList.size() == 2) {
                        imgBack.setVisibility(View.GONE);
                        imgFilter.setVisibility(View.VISIBLE);
                    }
                } else if (fList instanceof FragmentSettings) {
                    Log.d(TAG, "Back instance of FragmentSettings");
                    remove = true;
                    // Settings is added over whatever is showing, and popping it always brings
                    // back the list header icons.
                    imgBack.setVisibility(View.GONE);
                    imgFilter.setVisibility(View.VISIBLE);;
                }else if(fList instanceof FragmentLogin){
                    Log.d(TAG, "Back instance of FragmentLogin");
                    remove = true;
                    // Right over the root list (its "Please log in"), the list's icons come back.
                    if (Costanti.myFragList.size() == 2) {
                        imgBack.setVisibility(View.GONE);
                        imgFilter.setVisibility(View.VISIBLE);
                    }
                }else if(fList instanceof FragmentRegister){
                    // Register and password recovery pop without touching the header, so the icons
                    // of the screen beneath stay as they are.
                    Log.d(TAG, "Back instance of FragmentRegister");
                    remove = true;
                }else if(fList instanceof FragmentRecoverPassword){
                    Log.d(TAG, "Back instance of FragmentRecoverPassword");
                    remove = true;
                }else if(fList instanceof PathwayDetailsFragment) {
                    Log.d(TAG, "Back instance of PathwayDetailsFragment");
                    remove = true;
                    // Popping pathway details keeps the back arrow and hides the filter icon for
                    // the screen left on top.
                    imgBack.setVisibility(View.VISIBLE);
                    imgFilter.setVisibility(View.GONE);
                }else if(fList instanceof FragmentFilter) {
                    Log.d(TAG, "Back instance of FragmentFilter");
                    remove = true;
                    imgBack.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    // Closing the filter restores the menu icon and the grey filter icon that the
                    // filter screen replaced, and takes away its close icon.
                    imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_grey,null));
                    imgFilter.setVisibility(View.VISIBLE);
                    findViewById(R.id.imgHeaderClose).setVisibility(View.GONE);
                }
            }
            // The entry leaves the shared list before the transaction, so the next back press sees
            // the new top even though commit runs later; if beginTransaction or commit throws, the
            // error is only logged and the list entry is already gone.
            if (remove) {
                Costanti.myFragList.remove(fList);
                if (getSupportFragmentManager() != null) {
                    try {
                        FragmentTransaction fragmentTransaction =
                                getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(fList);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Network state is read once here; later changes are not picked up by this activity.
        Costanti.isConnect = Costanti.isNetworkAvailable(this.getApplication().getApplicationContext());

        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgFilter = (ImageView) findViewById(R.id.imgHeaderFilter);
        rHeaderCircleFilter = (RelativeLayout) findViewById(R.id.rHeaderCircleFilter);

        // Runs before any list fragment is created, so the first list starts with an empty stored
        // topic filter.
        resetcurrentTopic();

        // The stored token goes with the stored connections, so it is restored first.
        Costanti.tokenUser = getSharedPreferences("userdata", MODE_PRIVATE).getString("token", "");

        // Runs on a thread of its own, so onCreate does not wait: there each pending connection is
        // sent and awaited in turn.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSyncDataConnection();
            }
        }).start();

        // Inflated with a null parent; addView below attaches it to the container with default
        // layout params.
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View leftPanel = inflater.inflate(R.layout.menu_left, null);

        hiddenLeftPanel = findViewById(R.id.left_menu_container);
        // Starts hidden, matching isLeftPanelShown = false; the first tap on the menu icon slides
        // it in.
        hiddenLeftPanel.setVisibility(View.INVISIBLE);
        hiddenLeftPanel.addView(leftPanel);
        isLeftPanelShown = false;
        // A right swipe on the panel goes through slideLeft, which closes it when it is open; the
        // other swipe directions do nothing.
        hiddenLeftPanel.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
            @Override
            public void onSwipeRight() {
                slideLeft(hiddenLeftPanel);
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown() {

            }
        });


        rMenuFuture=(LinearLayout)leftPanel.findViewById(R.id.lFutureSession);
        rMenuEdu=(LinearLayout)leftPanel.findViewById(R.id.lEducationMaterials);
        rMenuMyMaterials=(LinearLayout)leftPanel.findViewById(R.id.lMyMaterials);
        rMenuDownload=(LinearLayout)leftPanel.findViewById(R.id.lDownloadMaterials);
        rMenuPathway=(LinearLayout)leftPanel.findViewById(R.id.lMenuPathway);
        rMenuCourses=(LinearLayout)leftPanel.findViewById(R.id.lMenuCourses);
        rMenuPodcast=(LinearLayout)leftPanel.findViewById(R.id.lMenuPodcast);
        rMenuSettings = (LinearLayout)leftPanel.findViewById(R.id.lContentSetting);
        rMenuSetFavourite=(LinearLayout)leftPanel.findViewById(R.id.lContentSetMyFavourite);

        // Must follow the row lookups above, since menuLeft sets listeners on those fields.
        menuLeft();

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLeft(hiddenLeftPanel);
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });


        // A non-empty stored token opens the favourites list and an empty one the past list;
        // LIST_ACTIVE is set before the first list fragment is created and added.
        if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
            Costanti.LIST_ACTIVE = Costanti.LIST_FAVOURITE;
        } else {
            Costanti.LIST_ACTIVE = Costanti.LIST_PAST;
        }


        // Only this first list is retained across configuration changes; the menu entries build
        // theirs without setRetainInstance.
        RecordedSessionsList frag = new RecordedSessionsList();
        frag.setRetainInstance(true);
        frag.setOnMenuFilterListner(MainActivity.this);
        frag.setOnGoToEducationalMaterials(this);
        frag.setOnCloseFilterListener(this);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // Registered in the shared list before the commit so onBackPressed treats it as the root.
        Costanti.myFragList.add(frag);
        fragmentTransaction.replace(R.id.frame, frag);
        fragmentTransaction.commit();
    }



    /**
     * Replays stored connection records. Only records whose uniqueId was empty, once the server
     * gives one, are written back and deleted; records that already have one are sent but stay in
     * the table.
     */
    private void checkSyncDataConnection() {

        // Runs on the thread started in onCreate, because each task is awaited with get() and
        // would otherwise block the UI thread.
        ConnectionDBHelper connectionDBHelper = new ConnectionDBHelper(getApplicationContext());
        ArrayList<Connection> lConnection = connectionDBHelper.findAllConnection();

        if (lConnection != null && lConnection.size() > 0) {
            for (Connection c : lConnection) {
                // Task parameters in order: session id, uniqueId (possibly empty) and view time,
                // all as strings.
                String[] sConn = new String[]{String.valueOf(c.getIdSession()), c.getUniqueId(), String.valueOf(c.getViewTime())};

                AsyncTraceConnction traceConnection = new AsyncTraceConnction();
                try {

                    // Each record is sent and awaited before the next, so records are replayed one
                    // at a time in the order findAllConnection returns them.
                    String jData = traceConnection.executeOnExecutor(AsyncTraceConnction.THREAD_POOL_EXECUTOR, sConn).get();
                    // Records that already carry a uniqueId take no further step after being sent.
                    if (TextUtils.isEmpty(c.getUniqueId())) {
                        if (!TextUtils.isEmpty(jData)) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(jData);
                                Log.d("sJson", "checkSyncDataConnection " + jData);
                                if (jsonObject.has("uniqueId")) {
                                    // If the reply is empty, does not parse, or has no uniqueId,
                                    // the id stays empty and the record stays for the next start.
                                    c.setUniqueId(jsonObject.getString("uniqueId"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Skips both the session update and the deletion, so an unanswered record
                        // is sent again on the next start.
                        if (TextUtils.isEmpty(c.getUniqueId())) continue;
                        SessionDBOHelper sessionDBOHelper = new SessionDBOHelper(getApplicationContext());
                        // The session row gets the id before the connection record is deleted.
                        sessionDBOHelper.updateUniqueId(c.getIdSession(), c.getUniqueId());
                        connectionDBHelper.deleteItemConnection(c);
                    }
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the update dialog once for each value of Costanti.versDialogUpdate: the value stored
     * under "versDialogUpdate" is compared, and on a mismatch the new value is saved and the
     * stored token emptied before the dialog appears. Example: stored "" and a non-empty current
     * value show the dialog; the next call finds them equal and shows nothing. Costanti.tokenUser
     * in memory is not cleared here.
     */
    private void showDialogUpdate() {
        SharedPreferences settings = getSharedPreferences("userdata", MODE_PRIVATE);
        String versDialogUpdate = settings.getString("versDialogUpdate", "");

        if (!Costanti.versDialogUpdate.equals(versDialogUpdate)) {
            final Dialog dialog = new Dialog(MainActivity.this);
            // Not cancelable, so the close text is the only way to dismiss it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_update);
            TextView tvDialogClose = (TextView) dialog.findViewById(R.id.tvDialogClose);
            tvDialogClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("versDialogUpdate", Costanti.versDialogUpdate);
            editor.putString("token", "");
            // commit writes at once, so the new value and empty token are saved before the dialog
            // is shown.
            editor.commit();
            dialog.show();
        }
    }

    /**
     * Header back arrow follows exactly the same path as the system back key.
     */
    public void back() {
        onBackPressed();
    }


    /**
     * Opens the future-sessions list: closes the menu, clears all filter selections and keywords,
     * shows the red filter icon and makes a fresh list the only stack entry.
     */
    private void goListFuture() {
        closeLeft();
        resetAllFilter();
        Costanti.LIST_ACTIVE = Costanti.LIST_FUTURE;
        imgBack.setVisibility(View.GONE);
        imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_red,null));
        imgFilter.setVisibility(View.VISIBLE);
        Costanti.lKeywords = new ArrayList<Keywords>();
        RecordedSessionsList frag = new RecordedSessionsList();
        frag.setOnMenuFilterListner(MainActivity.this);
        frag.setOnGoToEducationalMaterials(MainActivity.this);
        frag.setOnCloseFilterListener(this);
        // A new list replaces the old one, so screens stacked earlier are forgotten by
        // onBackPressed; replace also removes every fragment in the frame.
        Costanti.myFragList = new ArrayList<Fragment>();
        Costanti.myFragList.add(frag);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, frag);
        fragmentTransaction.commit();

    }

    /**
     * Opens the past list the same way, but commits with commitAllowingStateLoss, which does not
     * throw when the activity state has already been saved, unlike the other list entries.
     */
    private void goListEducational() {
        closeLeft();
        resetAllFilter();
        Costanti.LIST_ACTIVE=Costanti.LIST_PAST;
        imgBack.setVisibility(View.GONE);
        imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_red,null));
        imgFilter.setVisibility(View.VISIBLE);
        Costanti.lKeywords = new ArrayList<>();
        RecordedSessionsList frag = new RecordedSessionsList();
        frag.setOnCloseFilterListener(this);
        frag.setOnMenuFilterListner(MainActivity.this);
        frag.setOnGoToEducationalMaterials(this);
        Costanti.myFragList = new ArrayList<>();
        Costanti.myFragList.add(frag);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, frag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the favourites list; same steps as goListFuture with LIST_ACTIVE set to
     * LIST_FAVOURITE.
     */
    private void goListFavourite() {
        closeLeft();
        resetAllFilter();
        imgBack.setVisibility(View.GONE);
        imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_red,null));
        imgFilter.setVisibility(View.VISIBLE);
        Costanti.lKeywords = new ArrayList<>();
        Costanti.LIST_ACTIVE = Costanti.LIST_FAVOURITE;
        RecordedSessionsList frag = new RecordedSessionsList();
        frag.setOnCloseFilterListener(this);
        frag.setOnMenuFilterListner(MainActivity.this);
        frag.setOnGoToEducationalMaterials(MainActivity.this);
        Costanti.myFragList = new ArrayList<>();
        Costanti.myFragList.add(frag);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, frag);
        fragmentTransaction.commit();

    }

    /**
     * Opens the downloads list; here the filter icon is hidden rather than shown.
     */
    private void goListDownload() {
        closeLeft();
        resetAllFilter();
        Costanti.LIST_ACTIVE=Costanti.LIST_DOWNLOAD;
        imgBack.setVisibility(View.GONE);
        imgFilter.setVisibility(View.GONE);
        Costanti.lKeywords = new ArrayList<>();
        RecordedSessionsList frag = new RecordedSessionsList();
        frag.setOnCloseFilterListener(this);
        frag.setOnMenuFilterListner(MainActivity.this);
        frag.setOnGoToEducationalMaterials(this);
        Costanti.myFragList = new ArrayList<>();
        Costanti.myFragList.add(frag);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, frag);
        fragmentTransaction.commit();
    }

    /**
     * Same steps as the pathway row's listener: close the menu, then open the page in an external
     * app.
     */
    private void goListPathway(){
        closeLeft();
        openExternalLink("https://www.learning-portal.example/pathways");
    }


    /**
     * Starts an ACTION_VIEW intent for the URL; if no installed app can handle it, startActivity
     * throws ActivityNotFoundException, which is not caught here.
     */
    private void openExternalLink(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Clears the global filter flags and text, then unselects every entry of the session-type,
     * keyword and speaker lists, skipping null lists and null entries; the lists keep their
     * entries so the choices stay available.
     */
    private void resetAllFilter(){
        Log.d(TAG,"resetAllFilter");
        Costanti.IS_FILTER_ACTIVE = false;
        Costanti.TXT_SEARCH = "";
        Costanti.TYPE_MATERIAL = "";
        Costanti.FILTER_TXT_SPEAKER = false;

        if(Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0){
            for(SessionType tSess : Costanti.L_SESSION_TYPE){
                if(tSess != null){
                    tSess.setSelected(false);
                }
            }
        }

        if(Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0){
            for(Keywords tKey : Costanti.L_KEYWORDS){
                if(tKey != null){
                    tKey.setSelected(false);
                }
            }
        }

        if(Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0){
            for(Speaker tSpeaker : Costanti.L_FILTER_SPEAKER){
                if(tSpeaker != null){
                    tSpeaker.setSelected(false);
                }
            }
        }

    }

    /**
     * List rows call the goList methods, three rows open external pages, and Settings and
     * favourite topics stack a fragment over the current screen.
     */
    private void menuLeft() {

        rMenuFuture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListFuture();
            }
        });

        rMenuEdu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListEducational();
            }
        });

        rMenuMyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListFavourite();
            }
        });

        rMenuDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListDownload();
            }
        });

        rMenuPathway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeft();
                openExternalLink("https://www.learning-portal.example/pathways");
            }
        });

        rMenuCourses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeft();
                openExternalLink("https://www.learning-portal.example/courses");
            }
        });

        rMenuPodcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeft();
                openExternalLink("https://www.learning-portal.example/podcasts");
            }
        });

        rMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeft();

                // Settings is added rather than replacing, so the list beneath stays in the frame;
                // appending it to the shared list lets onBackPressed pop it and restore the icons.
                imgFilter.setVisibility(View.GONE);
                imgBack.setVisibility(View.VISIBLE);

                FragmentSettings frag = new FragmentSettings();
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                Costanti.myFragList.add(frag);
                fragmentTransaction.add(R.id.frame, frag);
                fragmentTransaction.commit();
            }
        });

        rMenuSetFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeft();

                // Same stacking as Settings; onBackPressed brings back the filter icon only when
                // this screen sits right over the root list.
                imgFilter.setVisibility(View.GONE);
                imgBack.setVisibility(View.VISIBLE);

                SettingFavouriteTopics frag = new SettingFavouriteTopics();
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                Costanti.myFragList.add(frag);
                fragmentTransaction.add(R.id.frame, frag);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Always plays the slide-out and hides the panel, even when it is already hidden.
     */
    public void closeLeft() {
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        hiddenLeftPanel.startAnimation(slideOut);
        hiddenLeftPanel.setVisibility(View.INVISIBLE);
        isLeftPanelShown = false;
    }

    /**
     * Toggles on isLeftPanelShown; the passed view is only made visible when opening, and every
     * caller passes hiddenLeftPanel.
     */
    public void slideLeft(View view) {

        if (!isLeftPanelShown) {
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
            hiddenLeftPanel.startAnimation(slideIn);
            hiddenLeftPanel.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            isLeftPanelShown = true;
        } else {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
            hiddenLeftPanel.startAnimation(slideOut);
            hiddenLeftPanel.setVisibility(View.INVISIBLE);
            isLeftPanelShown = false;
        }
    }


    /**
     * Stores an empty string set under "filter" with a synchronous commit; any exception is only
     * logged.
     */
    private void resetcurrentTopic() {
        try {
            SharedPreferences.Editor editor = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            Set<String> set = new HashSet<String>();
            editor.putStringSet("filter", set);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void OnMenuFilterListner() {
        Log.d(TAG,"OnMenuFilterListner");
    }

    @Override
    public void OnGoToEducationalMaterials() {
        goListEducational();
    }

    @Override
    public void onCloseFilterListener() {
        Log.d(TAG,"onCloseFilterListener");
        onBackPressed();
    }

    public interface OnGoFavouriteList {
        public void OnGoFavouriteList();
    }

    /**
     * Stores the callback in onGoFavouriteList; a later call replaces the earlier one.
     */
    public void setOnGoFavouriteList(OnGoFavouriteList onGoFavouriteList) {
        this.onGoFavouriteList = onGoFavouriteList;
    }


}
