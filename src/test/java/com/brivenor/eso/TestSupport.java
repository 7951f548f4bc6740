package com.brivenor.eso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivenor.eso.obj.Event;
import com.brivenor.eso.stubs.SchoolServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Waits for the app's AsyncTasks: runs the main looper until a condition holds or the time is up. */
public final class TestSupport {
    private TestSupport() {}

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** waitUntil, also letting the simulated clock run, for the app's postDelayed steps. */
    public static void waitUntilTimed(Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The screen on top: the last of the app's own fragment stack. */
    public static Fragment top() {
        return Costanti.myFragList.get(Costanti.myFragList.size() - 1);
    }

    /** Taps the view and runs what the tap posts to the main looper. */
    public static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the top screen (screens share ids), else of the activity (its header and menu). */
    public static void tap(Activity activity, int id) {
        View v = top().getView() == null ? null : top().getView().findViewById(id);
        tap(v != null ? v : activity.findViewById(id));
    }

    /** The text of a TextView of the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a TextView in that view (a screen, a row). */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A new start of the app: the stand-in's data reloaded, Costanti as a new process has it, MainActivity set up. */
    public static MainActivity startMain() {
        SchoolServer.start();
        SchoolServer.reset();
        Costanti.myFragList = new ArrayList<>();
        Costanti.tokenUser = null;
        Costanti.LIST_ACTIVE = Costanti.LIST_PAST;
        Costanti.IS_FILTER_ACTIVE = false;
        Costanti.TXT_SEARCH = "";
        Costanti.TYPE_MATERIAL = "";
        Costanti.L_SESSION_TYPE = new ArrayList<>();
        Costanti.L_KEYWORDS = new ArrayList<>();
        Costanti.L_FILTER_SPEAKER = new ArrayList<>();
        Costanti.lKeywords = new ArrayList<>();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logs the demo user in on the login screen shown in the activity, and waits for the token. */
    public static void login(Activity activity) throws Exception {
        waitUntilTimed(() -> activity.findViewById(R.id.bSendRegister) != null);
        ((EditText) activity.findViewById(R.id.etFirstName)).setText("user@example.com");
        ((EditText) activity.findViewById(R.id.etLastName)).setText("secret");
        activity.findViewById(R.id.bSendRegister).performClick();
        waitUntil(() -> Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty());
    }

    /** The shown session list once it has loaded (rows in, progress bar gone): no request of it is left in flight. */
    public static ListView list(Activity activity) throws Exception {
        ListView lv = activity.findViewById(R.id.lvSession);
        waitUntil(() -> lv.getAdapter().getCount() > 0 && activity.findViewById(R.id.itemProgressbar).getVisibility() != View.VISIBLE);
        return lv;
    }

    /** Types the text into the list's search field. */
    public static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
    }

    /** From a session's detail: opens its first pathway and returns the pathway's detail once it shows. */
    public static PathwayDetailsFragment firstPathway(Activity main) throws Exception {
        waitUntil(() -> main.findViewById(R.id.lvDetailPathways) != null && ((ListView) main.findViewById(R.id.lvDetailPathways)).getAdapter() != null);
        ListView pathways = main.findViewById(R.id.lvDetailPathways);
        pathways.getAdapter().getView(0, null, pathways).findViewById(R.id.rRowPathwayDetTop).performClick();
        waitUntil(() -> main.findViewById(R.id.rContentDetPathwayTop) != null && main.findViewById(R.id.rContentDetPathwayTop).getVisibility() == View.VISIBLE);
        return (PathwayDetailsFragment) top();
    }

    /** Logs the demo user in from Settings once the first list has loaded, then opens the past list again. */
    public static void loginFromSettings(MainActivity main) throws Exception {
        list(main);
        tap(main.findViewById(R.id.lContentSetting));
        main.findViewById(R.id.tvLogin).performClick();
        login(main);
        waitUntilTimed(() -> top() instanceof FragmentSettings);
        tap(main.findViewById(R.id.lEducationMaterials));
    }

    /** The session's bundle folder, made where a download leaves it here (the cache folder: no external storage). */
    public static File bundle(Event ev) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), ev.getBundlepath());
        dir.mkdirs();
        return dir;
    }

    /** A session's bundle from the stand-in, unzipped where a download leaves it. */
    public static void unpackBundle(int eventid, String eventdate) throws Exception {
        Event ev = new Event();
        ev.setEventid(eventid);
        ev.setEventdate(eventdate);
        File dir = bundle(ev);
        for (File f : new File("stubs/server/bundles/" + eventid).listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
    }
}
