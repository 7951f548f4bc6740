/*
 * Robolectric tests of the session detail screen, driven from the session list. Each test starts
 * from a restarted and reset SchoolServer, no login token and an empty fragment stack. It picks a
 * list row with a predicate, taps it, and then polls with TestSupport.waitUntil until the top
 * screen shows the expected state. The top screen is the last fragment in Costanti.myFragList. The
 * flows cover the detail's server content, downloading and playing a bundle, the login a download
 * asks for, a refused download, and pressing back before the detail arrives.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.search;
import static com.brivenor.eso.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivenor.eso.obj.Event;
import com.brivenor.eso.stubs.SchoolServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Start, then reset, as TestSupport.startMain does, so each test sees the server's data as
        // it was loaded and not as an earlier test left it.
        SchoolServer.start();
        SchoolServer.reset();
        // Costanti fields are static, so building a new activity does not clear them. Without
        // these lines, a token or a deeper fragment stack from an earlier test would carry over.
        Costanti.tokenUser = "";
        Costanti.myFragList = new ArrayList<>();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The top fragment's view can still be null just after it is pushed. That is why the waits
     * below check top() != null before looking inside it.
     */
    private View top() {
        return TestSupport.top().getView();
    }

    /** Taps the first row of the shown list whose session matches, once the list holds one. */
    private Event tapRow(Predicate<Event> which) throws Exception {
        // The one-element array lets the lambda hand the match back. waitUntil throws on timeout,
        // so a normal return means ev[0] holds a matching session.
        ListView lv = activity.findViewById(R.id.lvSession);
        Event[] ev = new Event[1];
        TestSupport.waitUntil(() -> {
            // Each poll scans again from row 0, because the adapter fills in while the list loads.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                ev[0] = (Event) lv.getAdapter().getItem(i);
                if (which.test(ev[0])) {
                    // getView(i, null, lv) builds a new row from the adapter. This makes the tap
                    // work whether or not the row is on screen.
                    lv.getAdapter().getView(i, null, lv).findViewById(R.id.rowSession).performClick();
                    return true;
                }
            }
            return false;
        });
        return ev[0];
    }

    @Test
    public void rowTapShowsTheSessionFromTheServerAndItsPathwayOpens() throws Exception {
        // The session needs at least one expert and one pathway, since the test reads index 0 of
        // both lists.
        Event ev = tapRow(e -> !e.getlExperts().isEmpty() && e.getlPathway() != null && !e.getlPathway().isEmpty());
        // A title that matches the tapped session shows that the detail has loaded.
        TestSupport.waitUntil(() -> top() != null && ev.getName().equals(text(top(), R.id.textViewtitle)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgBack).getVisibility());
        ListView speakers = top().findViewById(R.id.lvDetailSpeakers);
        View speaker = speakers.getAdapter().getView(0, null, speakers);
        // endsWith allows for text before the surname in the expert row.
        assertTrue(text(speaker, R.id.tvExpert).endsWith(ev.getlExperts().get(0).getSurname()));
        assertEquals(activity.getString(R.string.type_expert), text(speaker, R.id.tvTypeExpert));
        ListView pathways = top().findViewById(R.id.lvDetailPathways);
        View pathway = pathways.getAdapter().getView(0, null, pathways);
        assertEquals(ev.getlPathway().get(0).getTitle(), text(pathway, R.id.tvRowPathwayDetTitle));
        pathway.findViewById(R.id.rRowPathwayDetTop).performClick();
        // Tapping the pathway row must push a PathwayDetailsFragment that shows the same title.
        TestSupport.waitUntil(() -> TestSupport.top() instanceof PathwayDetailsFragment
                && ev.getlPathway().get(0).getTitle().equals(text(top(), R.id.tvDetPathwayTitle)));
    }

    @Test
    public void aDownloadedBundleOffersPlayOnlyWithItsVideo() throws Exception {
        TestSupport.loginFromSettings(activity);
        // For each session, the first pass downloads from the detail. The second pass opens it
        // again and expects the download button INVISIBLE, with remove shown. For example, for 102
        // with download=false, remove is VISIBLE and play is hidden.
        for (int id : new int[] {102, 101}) { // 102: slides only
            for (boolean download : new boolean[] {true, false}) { // after the detail's own download, then on opening it again
                // The search is typed again on every pass, so that the list holds the wanted
                // session.
                search(activity, id == 102 ? "targeted" : "Advances");
                tapRow(e -> e.getEventid() == id);
                TestSupport.waitUntil(() -> top() != null && top().findViewById(R.id.imageDownload) != null
                        && top().findViewById(R.id.imageDownload).getVisibility() == (download ? View.VISIBLE : View.INVISIBLE));
                if (download) top().findViewById(R.id.imageDownload).performClick();
                TestSupport.waitUntil(() -> top().findViewById(R.id.imageViewremove).getVisibility() == View.VISIBLE);
                // Play shows only for 101, which has a video, and not for the slides-only 102.
                assertEquals(id == 101, top().findViewById(R.id.imageViewplay).getVisibility() == View.VISIBLE);
                if (id == 101 && download) {
                    top().findViewById(R.id.imageViewplay).performClick();
                    // getNextStartedActivity consumes the intent, so the next assertion sees the
                    // quiz start and not the player.
                    assertEquals(SessionPlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                    top().findViewById(R.id.imageViewcmetest).performClick(); // its CME test, for the logged-in user
                    assertEquals(Quizcme.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                }
                // Back returns to the list for the next pass.
                activity.onBackPressed();
            }
        }
    }

    @Test
    public void downloadAfterTheLoginItAsksForFetchesTheBundleAndDownloadsListShowsIt() throws Exception {
        search(activity, "screening");
        // setUp leaves no token, so the download tap should open the login screen.
        Event ev = tapRow(e -> !TextUtils.isEmpty(e.getDownloadlink()));
        TestSupport.waitUntil(() -> top().findViewById(R.id.imageDownload) != null
                && top().findViewById(R.id.imageDownload).getVisibility() == View.VISIBLE);
        top().findViewById(R.id.imageDownload).performClick();
        TestSupport.waitUntil(() -> top() != null && top().findViewById(R.id.etFirstName) != null);
        ((EditText) top().findViewById(R.id.etFirstName)).setText("user@example.com");
        ((EditText) top().findViewById(R.id.etLastName)).setText("secret");
        top().findViewById(R.id.bSendRegister).performClick();
        TestSupport.waitUntil(() -> !TextUtils.isEmpty(Costanti.tokenUser));
        // Advances the simulated clock so that delayed main-looper steps after the login can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> top() != null && top().findViewById(R.id.imageViewremove) != null
                && top().findViewById(R.id.imageViewremove).getVisibility() == View.VISIBLE);

        // The Downloads list must then hold exactly one row, the downloaded session.
        activity.findViewById(R.id.lDownloadMaterials).performClick();
        TestSupport.waitUntil(() -> {
            ListView lv = activity.findViewById(R.id.lvSession);
            return lv.getAdapter().getCount() == 1 && ((Event) lv.getAdapter().getItem(0)).getEventid() == ev.getEventid();
        });
    }

    @Test
    public void aDownloadTheServerRefusesHidesItsProgressAndSaysSo() throws Exception {
        search(activity, "screening");
        tapRow(e -> e.getEventid() == 101);
        TestSupport.waitUntil(() -> top() != null && top().findViewById(R.id.imageDownload) != null
                && top().findViewById(R.id.imageDownload).getVisibility() == View.VISIBLE);
        // The token is set only after the detail has loaded, so only the download request carries
        // it.
        Costanti.tokenUser = "expired"; // a login the server no longer takes
        top().findViewById(R.id.imageDownload).performClick();
        // A refused download must show the no_connection toast, close its progress dialog and
        // leave the download button visible, so it can be tapped again.
        TestSupport.waitUntil(() -> activity.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, top().findViewById(R.id.imageDownload).getVisibility());
    }

    @Test
    public void backBeforeTheDetailHasLoadedLeavesTheList() throws Exception {
        // Waiting for the list first means no list request is in flight when the delay is set.
        TestSupport.list(activity);
        SchoolServer.delay(1000); // a slow network: the session is still on its way when back is pressed
        try {
            tapRow(e -> true);
            activity.onBackPressed();
            // Waits three seconds of real time, well past the 1000 ms delay, while the looper
            // runs. The late answer therefore arrives, and the list must still be on top.
            long answered = System.currentTimeMillis() + 3000;
            TestSupport.waitUntil(() -> System.currentTimeMillis() > answered);
            assertTrue(TestSupport.top() instanceof RecordedSessionsList);
        } finally {
            // Runs in finally, so the delay does not outlast this test even when an assertion
            // fails.
            SchoolServer.delay(0);
        }
    }
}
