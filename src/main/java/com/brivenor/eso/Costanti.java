package com.brivenor.eso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.Pathway;
import com.brivenor.eso.obj.SessionType;
import com.brivenor.eso.obj.Speaker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The app's shared state and helpers. myFragList is the back stack of the frame (its last entry
 * is on top). LIST_ACTIVE always holds one of the LIST_ constants, which are sent as &listtype=,
 * so == compares them too. The lists start empty, as their readers iterate them without a null
 * check.
 */
public class Costanti {

    public static ArrayList<Fragment> myFragList = new ArrayList<>();
    public static String tokenUser;

    public static final String LIST_PAST = "past";
    public static final String LIST_FUTURE = "future";
    public static final String LIST_FAVOURITE = "favourite";
    public static final String LIST_DOWNLOAD = "download";
    public static String LIST_ACTIVE = LIST_PAST;

    public static boolean IS_FILTER_ACTIVE;
    public static String TXT_SEARCH = "";
    public static String TYPE_MATERIAL = "";
    public static boolean FILTER_TXT_SPEAKER;
    public static boolean refreshFilter;
    public static boolean isConnect;

    public static ArrayList<SessionType> L_SESSION_TYPE = new ArrayList<>();
    public static ArrayList<Keywords> L_KEYWORDS = new ArrayList<>();
    public static ArrayList<Speaker> L_FILTER_SPEAKER = new ArrayList<>();
    public static ArrayList<Keywords> lKeywords = new ArrayList<>();

    // Sent as &udid=; nothing stores it, so it is new at every start of the app.
    public static String uuidDevice = UUID.randomUUID().toString();
    public static String appVer = "1";
    public static String intVer = "1";
    public static String versDialogUpdate = "1";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the session starts after now. date is dd/MM/yy and time HH:mm, in the device's
     * time zone; a date or time that does not parse (empty strings too) gives false.
     */
    public static boolean isSessionFuture(String date, String time) {
        try {
            return new SimpleDateFormat("dd/MM/yy HH:mm").parse(date + " " + time).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    public static void shareSession(Event event, Activity activity) {
        share(event.getShareUrl(), activity);
    }

    public static void sharePathway(Pathway pathway, Activity activity) {
        share(pathway.getShareUrl(), activity);
    }

    private static void share(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // The search panel under the list header.
    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }
}
