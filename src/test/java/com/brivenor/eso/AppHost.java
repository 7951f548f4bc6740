package com.brivenor.eso;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivenor.eso.stubs.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's host for the start command (README): runs MainActivity under Robolectric against the server
 * stand-in, prints what the first screen shows, then taps the views named in -Dtaps (ids, comma-separated)
 * one after another and prints what each screen shows. Not one of the tests (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        SchoolServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("start", settle(activity));
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            View view = activity.findViewById(activity.getResources().getIdentifier(tap.trim(), "id", activity.getPackageName()));
            if (view == null) throw new IllegalArgumentException("no view " + tap + " on this screen");
            view.performClick();
            print(tap, settle(activity));
        }
    }

    /** Lets the screen's requests finish: runs the main looper until what it shows stays the same. */
    private static String settle(MainActivity activity) throws InterruptedException {
        String shown = "";
        for (int still = 0, i = 0; still < 5 && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // the screen on top of the app's stack, and the left menu when it is open over it
            View top = Costanti.myFragList.get(Costanti.myFragList.size() - 1).getView();
            String now = texts(activity.findViewById(R.id.left_menu_container), texts(top, new StringBuilder())).toString();
            still = now.equals(shown) ? still + 1 : 0;
            shown = now;
        }
        return shown;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view == null || !view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void print(String step, String shown) {
        System.out.println("== " + step + "\n" + shown);
    }
}
