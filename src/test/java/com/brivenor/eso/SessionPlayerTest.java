package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.brivenor.eso.database.ConnectionDBHelper;
import com.brivenor.eso.database.EventDBHelper;
import com.brivenor.eso.database.SessionDBOHelper;
import com.brivenor.eso.obj.Connection;
import com.brivenor.eso.obj.EsoSession;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.stubs.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionPlayerTest {

    /** Session 101 as its download leaves it: its row in the Downloads table and its unzipped bundle. */
    private void downloaded() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Event ev = new Event();
        ev.setEventid(101);
        ev.setName("Advances in breast cancer screening");
        ev.setEventdate("15/03/21");
        new EventDBHelper(ctx).addEvent(ev);
        TestSupport.unpackBundle(101, "15/03/21");
    }

    @Test
    public void playingADownloadLeavesATraceThatTheNextStartSends() throws Exception {
        downloaded();
        Context ctx = RuntimeEnvironment.getApplication();

        // Logged in: the first list, then Downloads -> the row's panel -> Play.
        MainActivity main = TestSupport.startMain();
        TestSupport.loginFromSettings(main);
        waitUntil(() -> main.findViewById(R.id.imgRowSessionMore) != null);
        main.findViewById(R.id.lDownloadMaterials).performClick();
        waitUntil(() -> text(main, R.id.tvRowSessionTitle).equals("Advances in breast cancer screening"));
        main.findViewById(R.id.imgRowSessionMore).performClick();
        main.findViewById(R.id.lPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(SessionPlayer.class.getName(), play.getComponent().getClassName());

        ActivityController<SessionPlayer> player = Robolectric.buildActivity(SessionPlayer.class, play).setup();
        VideoView video = player.get().findViewById(R.id.videoView);
        assertTrue(shadowOf(video).getVideoPath().endsWith("eso210315_101/video.webm"));
        video.seekTo(65000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        player.pause().stop().destroy();

        assertEquals(30, new ConnectionDBHelper(ctx).findItemConnection(101).getViewTime());
        assertEquals(65000, new SessionDBOHelper(ctx).findSessionEvent(new EsoSession(), 101).getPlayed_time());

        // Played again: it resumes where it stopped, and the same row gets the summed view time.
        player = Robolectric.buildActivity(SessionPlayer.class, play).setup();
        assertEquals(65000, ((VideoView) player.get().findViewById(R.id.videoView)).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        player.pause().stop().destroy();
        assertEquals(40, new ConnectionDBHelper(ctx).findItemConnection(101).getViewTime());

        // The next start sends the trace: the row goes, the session keeps the server's uniqueId.
        TestSupport.startMain();
        waitUntil(() -> new ConnectionDBHelper(ctx).findItemConnection(101) == null);
        // A first trace goes with an empty uniqueId, so the stand-in makes one (a UUID).
        String uniqueId = new SessionDBOHelper(ctx).findSessionEvent(new EsoSession(), 101).getUniqueId();
        assertTrue(uniqueId, uniqueId.matches("[0-9a-f-]{36}"));
        assertTrue(SchoolServer.traces().contains("\"email\":\"user@example.com\"")); // sent with the stored login
    }

    /** A stored view trace of that session, as the player leaves it: no uniqueId yet. */
    private void trace(int eventid) {
        Connection c = new Connection();
        c.setIdSession(eventid);
        c.setViewTime(30);
        new ConnectionDBHelper(RuntimeEnvironment.getApplication()).addItemConnection(c);
    }

    @Test
    public void aTraceTheServerRefusesStaysForTheNextStart() throws Exception {
        ConnectionDBHelper traces = new ConnectionDBHelper(RuntimeEnvironment.getApplication());
        trace(7); // a session the server no longer has: it refuses the trace; sent before 101's
        trace(101);
        TestSupport.startMain();
        waitUntil(() -> traces.findItemConnection(101) == null);
        assertNotNull(traces.findItemConnection(7));
    }

    @Test
    public void theStartDoesNotWaitForTheTraces() throws Exception {
        ConnectionDBHelper traces = new ConnectionDBHelper(RuntimeEnvironment.getApplication());
        trace(101);
        SchoolServer.delay(2000); // a slow network: each answer takes 2 s
        try {
            TestSupport.startMain();
            assertNotNull(traces.findItemConnection(101)); // the start is over, the trace still on its way
            waitUntil(() -> traces.findItemConnection(101) == null);
        } finally {
            SchoolServer.delay(0);
        }
    }

    @Test
    public void aSessionWithoutItsBundleClosesThePlayer() throws Exception {
        Event ev = new Event();
        ev.setEventid(7);
        ev.setEventdate("15/03/21");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionPlayer.class).putExtra("evento", ev);
        assertTrue(Robolectric.buildActivity(SessionPlayer.class, intent).create().get().isFinishing());
    }
}
