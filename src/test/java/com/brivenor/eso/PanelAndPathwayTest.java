/*
 * Tests the session actions panel of the lists and of the pathway detail against a stub school
 * server. For future, streamed, not-downloaded and downloaded sessions, they check which panel
 * rows are shown. They also check what each row starts: a calendar insert gated by a permission,
 * play and share intents, downloads and their refusal, PDFs served through a FileProvider, the
 * quiz and the evaluation. The helpers find a session's row by event id, click one of its views,
 * and read the visible panel labels as one comma-joined string. Each test starts MainActivity
 * itself; Costanti.tokenUser and SchoolServer.down are static switches that some tests set.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.list;
import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.top;
import static com.brivenor.eso.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.eso.obj.Event;
import com.brivenor.eso.stubs.SchoolServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 7: the session actions panel of the lists, and the pathway detail with its own copy of it. */
@RunWith(RobolectricTestRunner.class)
public class PanelAndPathwayTest {
    /**
     * The application gives the shadows that record content resolver inserts, package manager
     * entries and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this field first, and the tap helpers and row helpers read it.
     */
    private MainActivity main;

    private void tap(int id) {
        // The search covers the whole decor view, so it also finds views in fragments shown over
        // the main frame; the first view with the id wins.
        tap(main.getWindow().getDecorView(), id);
    }

    private void tap(View root, int id) {
        // Scoping the search to a root lets a test pick a view inside one fragment when the same
        // id, such as lDownload, also exists in another panel.
        TestSupport.tap(root.findViewById(id));
    }

    /** Taps a view of the row of that session in the list, once the list holds it; returns the session. */
    private Event tapRow(ListView lv, int eventid, int id) throws Exception {
        // The one-element array lets the lambda store the session it is looking at, so the
        // matching Event can be returned after the wait.
        Event[] ev = new Event[1];
        waitUntil(() -> {
            // The null check keeps the poll false until the list has an adapter, instead of
            // throwing.
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                ev[0] = (Event) lv.getAdapter().getItem(i);
                if (ev[0].getEventid() == eventid) {
                    // The row comes from getView with a null convertView, so it is built fresh;
                    // clicking its view runs the row's own listener for that position.
                    lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
                    return true;
                }
            }
            return false;
        });
        // Idling the main looper runs the work the click posted, such as showing the panel, before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return ev[0];
    }

    private Event more(int eventid) throws Exception {
        return tapRow(main.findViewById(R.id.lvSession), eventid, R.id.imgRowSessionMore);
    }

    /** The labels of the panel rows shown in that frame. */
    private String rows(View frame) {
        // The frame's first child is the menu, and each row's last child is its label; only rows
        // that are VISIBLE count. A future session, for example, gives "Add to calendar, Share,
        // Close, ", with a trailing separator.
        ViewGroup menu = (ViewGroup) ((ViewGroup) frame).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) menu.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) shown.append(((TextView) row.getChildAt(row.getChildCount() - 1)).getText()).append(", ");
        }
        return shown.toString();
    }

    /** Searches the past list, so that session 101 (with a bundle) is on its first page. */
    private void search(String text) throws Exception {
        list(main);
        TestSupport.search(main, text);
    }

    /** From the past list: the session's detail, then its first pathway. */
    private PathwayDetailsFragment openPathway(int eventid) throws Exception {
        tapRow(main.findViewById(R.id.lvSession), eventid, R.id.rowSession);
        return TestSupport.firstPathway(main);
    }

    /** The pathway list, which nothing in the app opens, hosted here over the first list. */
    private View pathwayList() throws Exception {
        list(main);
        PathwayFragment pathways = new PathwayFragment();
        // commitNow attaches the fragment at once, so getView returns its view and not null.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame, pathways).commitNow();
        return pathways.getView();
    }

    private int drawn(View root, int id) {
        // The shadow reports which drawable resource the ImageView was given, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Job 5: a future session offers the calendar; the insert waits for WRITE_CALENDAR, a refusal says why.
    @Test
    public void aFutureSessionGoesToTheCalendarOnceWriteCalendarIsGranted() throws Exception {
        main = TestSupport.startMain();
        list(main);
        tap(R.id.lFutureSession);
        Event ev = more(201);
        assertEquals("Add to calendar, Share, Close, ", rows(main.findViewById(R.id.frameListBottom)));
        // The shadow resolver records every insert, so the test can prove that none happened
        // before the permission was granted.
        ShadowContentResolver calendar = shadowOf(app.getContentResolver());

        tap(R.id.lCalendar);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CALENDAR}, asked.requestedPermissions);
        // Passing a refusal to the activity's own callback runs the app's denial path; idling then
        // shows its alert.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error_permission_calendar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(calendar.getInsertStatements().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // With the permission already granted, a second tap inserts directly, so get(0) is the
        // first and only insert.
        tap(R.id.lCalendar);
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getInsertStatements().get(0).getUri());
        ContentValues values = calendar.getInsertStatements().get(0).getContentValues();
        assertEquals(ev.getName(), values.getAsString(CalendarContract.Events.TITLE));
        // The session's date and times are parsed the way the app stores them, and the two sides
        // are compared in whole minutes. Dividing the milliseconds by 60000 hides any leftover
        // seconds; for example, 90000 and 119999 both give 1.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
        assertEquals(format.parse(ev.getEventdate() + " " + ev.getStartevent()).getTime() / 60000, values.getAsLong(CalendarContract.Events.DTSTART) / 60000);
        assertEquals(format.parse(ev.getEventdate() + " " + ev.getEndevent()).getTime() / 60000, values.getAsLong(CalendarContract.Events.DTEND) / 60000);
        assertEquals(main.getString(R.string.success_add_calendar), ShadowToast.getTextOfLatestToast());
    }

    // Job 5: a past stream plays its link; a download asks a visitor to log in first, for that session.
    @Test
    public void aStreamPlaysItsLinkAndADownloadAsksForTheLoginFirst() throws Exception {
        main = TestSupport.startMain();
        // Session 103 is a past stream, so its panel offers Play and no Download.
        Event stream = more(103);
        assertEquals("Play, Share, Close, ", rows(main.findViewById(R.id.frameListBottom)));
        tap(R.id.lPlay);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(stream.getStreamlink(), play.getDataString());
        // The panel is closed before the search, so the next panel opens from a clean list.
        tap(R.id.lClose);

        search("screening");
        more(101);
        assertEquals("Download, Share, Close, ", rows(main.findViewById(R.id.frameListBottom)));
        tap(R.id.lDownload);
        assertEquals(main.getString(R.string.pleaseLogin), ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntilTimed(() -> top() instanceof FragmentLogin);
        // The login fragment is given the session id as a string argument, for that download.
        assertEquals("101", top().getArguments().getString("idsession"));
    }

    // Job 5: a download that the server refuses hides its progress and says so.
    @Test
    public void aDownloadTheServerRefusesHidesItsProgressAndSaysSo() throws Exception {
        main = TestSupport.startMain();
        search("screening");
        more(101);
        // The stub server refuses this token, so the download request fails.
        Costanti.tokenUser = "expired"; // a login the server no longer takes
        tap(R.id.lDownload);
        waitUntil(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog opened by the download must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Job 5: a downloaded bundle's slides and transcription open through the FileProvider; its CME test wants a login.
    @Test
    public void aDownloadedBundlesPdfsOpenThroughTheFileProvider() throws Exception {
        main = TestSupport.startMain();
        // A made-up viewer with an ACTION_VIEW filter for application/pdf lets the app resolve an
        // activity that can open the PDFs.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // This places a downloaded bundle for session 101. In the folder asserted below,
        // eso210315_101, the date 15/03/21 appears as 210315 and the id as 101.
        TestSupport.unpackBundle(101, "15/03/21");
        search("screening");
        more(101);
        // A downloaded bundle adds Remove download, Slides, Transcription, CME test and Evaluation
        // to the panel.
        assertEquals("Play, Remove download, Slides, Transcription, CME test, Evaluation, Share, Close, ",
                rows(main.findViewById(R.id.frameListBottom)));
        // The two arrays are paired by index: each panel row and the file it must open.
        int[] rows = {R.id.lSlides, R.id.lTranscription};
        String[] files = {"slides.pdf", "transcription.pdf"};
        for (int i = 0; i < 2; i++) {
            tap(rows[i]);
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals("application/pdf", open.getType());
            // The PDFs are opened through content URIs of the app's FileProvider authority, not
            // through file paths.
            assertEquals("com.brivenor.eso.fileprovider", open.getData().getAuthority());
            assertTrue(open.getData().getPath().endsWith("/eso210315_101/" + files[i]));
        }
        tap(R.id.lCmeTest);
        // Without a login the CME test starts nothing and shows an alert that points to the
        // settings.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Go To Setting"));
    }

    // Job 7: the pathway detail's header, status, stars and sessions; no certificate row without its url; share; back.
    @Test
    public void thePathwayDetailShowsItsHeaderAndSharesThePathway() throws Exception {
        main = TestSupport.startMain();
        // Opens session 107's detail, then its first pathway.
        View detail = openPathway(107).getView();
        assertEquals("Lung cancer pathway", text(detail, R.id.tvDetPathwayTitle));
        assertEquals("Screening, targeted drugs and surgery.", text(detail, R.id.tvDetPathwayDescr));
        assertEquals(R.drawable.ic_status_red, drawn(detail, R.id.imgDetPathwayStatus));
        int[] stars = {R.id.imgDetPathwayStar1, R.id.imgDetPathwayStar2, R.id.imgDetPathwayStar3, R.id.imgDetPathwayStar4};
        // The first two stars are yellow and the other two grey, as i < 2 selects.
        for (int i = 0; i < 4; i++) assertEquals(i < 2 ? R.drawable.ic_star_yellow : R.drawable.ic_star_grey, drawn(detail, stars[i]));
        assertEquals(3, ((ListView) detail.findViewById(R.id.lvDetPathway)).getAdapter().getCount());
        tapRow(detail.findViewById(R.id.lvDetPathway), 203, R.id.imgRowSessionMore);
        // The detail's session list uses its own panel frame, frameListBottomDet, not the main
        // list's frame.
        assertEquals("Add to calendar, Share, Close, ", rows(detail.findViewById(R.id.frameListBottomDet)));

        tap(detail, R.id.imgDetPathwayMore);
        // The pathway's own panel shows only Share and Close; no certificate row appears for this
        // pathway.
        assertEquals("Share, Close, ", rows(detail.findViewById(R.id.frameListBottomPathwayDet)));
        tap(detail, R.id.lPathwayShare);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://www.learning-portal.example/pathways/2", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.imgBack);
        assertTrue(top() instanceof FragmentSessionDetail);
        // Back returns to the session detail, and that screen keeps the back button visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBack).getVisibility());
    }

    // Job 7: a pathway's session downloads, plays, starts its CME test and its evaluation from the pathway's panel.
    @Test
    public void aPathwaySessionDownloadsAndOpensItsPlayerQuizAndEvaluation() throws Exception {
        main = TestSupport.startMain();
        // The test logs in first, so the download goes ahead without the login detour.
        TestSupport.loginFromSettings(main);
        View detail = openPathway(105).getView();
        ListView sessions = detail.findViewById(R.id.lvDetPathway);
        tapRow(sessions, 101, R.id.imgRowSessionMore);
        assertEquals("Download, Share, Close, ", rows(detail.findViewById(R.id.frameListBottomDet)));
        tap(detail, R.id.lDownload);
        waitUntil(() -> main.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));

        // After the download, reopening the same row's panel must show the downloaded set of rows.
        tapRow(sessions, 101, R.id.imgRowSessionMore);
        assertEquals("Play, Remove download, Slides, Transcription, CME test, Evaluation, Share, Close, ",
                rows(detail.findViewById(R.id.frameListBottomDet)));
        tap(detail, R.id.lPlay);
        assertEquals(SessionPlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(detail, R.id.lCmeTest);
        Intent quiz = shadowOf(main).getNextStartedActivity();
        assertEquals(Quizcme.class.getName(), quiz.getComponent().getClassName());
        // The quiz intent carries the whole Event under "evento", so the test can read its id.
        assertEquals(101, ((Event) quiz.getParcelableExtra("evento")).getEventid());
        tap(detail, R.id.lEvaluation);
        waitUntil(() -> main.findViewById(R.id.lvEvaluation) != null && ((ListView) main.findViewById(R.id.lvEvaluation)).getAdapter() != null);

        tap(R.id.imgBack);
        assertTrue(top() instanceof PathwayDetailsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBack).getVisibility());
        // Back from the evaluation returns to the pathway detail, with the back button shown and
        // the header filter GONE.
        assertEquals(View.GONE, main.findViewById(R.id.imgHeaderFilter).getVisibility());
    }

    // Job 7: leaving a pathway before its answer is handled goes back to the session's detail, and the app runs on.
    @Test
    public void leavingAPathwayBeforeItLoadsGoesBackToTheSession() throws Exception {
        main = TestSupport.startMain();
        tapRow(main.findViewById(R.id.lvSession), 105, R.id.rowSession);
        waitUntil(() -> main.findViewById(R.id.lvDetailPathways) != null && ((ListView) main.findViewById(R.id.lvDetailPathways)).getAdapter() != null);
        ListView pathways = main.findViewById(R.id.lvDetailPathways);
        pathways.getAdapter().getView(0, null, pathways).findViewById(R.id.rRowPathwayDetTop).performClick();
        // executePendingTransactions runs the fragment change at once, so the pathway detail is in
        // front while its request is still running.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(top() instanceof PathwayDetailsFragment);
        main.findViewById(R.id.imgBack).performClick(); // back, before the pathway's answer is handled
        main.getSupportFragmentManager().executePendingTransactions();
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An active count of zero means the background part of the request has finished, and its
        // result is queued on the main thread.
        waitUntil(() -> requests.getActiveCount() == 0); // the request is over: its answer waits on the main thread
        // Idling delivers that result after the pathway has been left; the test passes only if
        // nothing throws and the session detail stays in front.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof FragmentSessionDetail);
    }

    // Job 7: leaving the pathway while its download waits to ask for the login keeps the app running, on the session's detail.
    @Test
    public void leavingAPathwayWhileItsDownloadAsksForTheLoginGoesBackToTheSession() throws Exception {
        main = TestSupport.startMain();
        View detail = openPathway(105).getView();
        tapRow(detail.findViewById(R.id.lvDetPathway), 101, R.id.imgRowSessionMore);
        tap(detail, R.id.lDownload);
        assertEquals(main.getString(R.string.pleaseLogin), ShadowToast.getTextOfLatestToast());
        tap(R.id.imgBack);
        // Idling three seconds of main-looper time lets delayed work queued by the download, such
        // as the step that asks for the login, run after the pathway has been left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(top() instanceof FragmentSessionDetail);
    }

    // Job 7: a pathway session's download that the server refuses (a token it no longer knows) closes its dialog and says so.
    @Test
    public void aRefusedPathwayDownloadClosesItsDialogAndSaysSo() throws Exception {
        main = TestSupport.startMain();
        Costanti.tokenUser = "expired";
        View detail = openPathway(105).getView();
        ListView sessions = detail.findViewById(R.id.lvDetPathway);
        tapRow(sessions, 101, R.id.imgRowSessionMore);
        tap(detail, R.id.lDownload);
        waitUntil(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The refused download must close its progress dialog.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        tapRow(sessions, 101, R.id.imgRowSessionMore);
        // A failed download leaves the session as not downloaded, so the panel again offers
        // Download.
        assertEquals("Download, Share, Close, ", rows(detail.findViewById(R.id.frameListBottomDet)));
    }

    // Job 7: with no app for PDFs, a pathway's certificate says so, in the pathway detail and in the pathway list.
    @Test
    public void aPathwayCertificateWithoutAPdfViewerSaysSo() throws Exception {
        main = TestSupport.startMain();
        // With checkActivities on, startActivity fails when no activity resolves the intent, so
        // the app's no-viewer path runs.
        shadowOf(app).checkActivities(true);
        View detail = openPathway(105).getView();
        tap(detail, R.id.imgDetPathwayMore);
        tap(detail, R.id.lPathwayCert);
        assertEquals("No PDF Viewer Installed", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts makes sure the second assertion reads the toast from the pathway
        // list and not the earlier one.
        ShadowToast.reset();
        View pathways = pathwayList();
        ListView lv = pathways.findViewById(R.id.lvPathway);
        waitUntil(() -> lv.getAdapter().getCount() > 0);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgRowPathwayMore).performClick();
        tap(pathways, R.id.lPathwayCert);
        assertEquals("No PDF Viewer Installed", ShadowToast.getTextOfLatestToast());
    }

    // Job 7: the pathway list (hosted here) whose request fails hides its spinner and says there is no connection.
    @Test
    public void thePathwayListWithoutAnAnswerSaysSo() throws Exception {
        main = TestSupport.startMain();
        list(main);
        // The stub server is taken down so that the pathway list's request fails; finally restores
        // it, because the switch is static and would affect later tests.
        SchoolServer.down(true);
        try {
            View pathways = pathwayList();
            // The spinner is hidden only once the failed request has been handled, and tvMessage
            // is checked after that.
            waitUntil(() -> pathways.findViewById(R.id.progressPathway).getVisibility() != View.VISIBLE);
            assertEquals(main.getString(R.string.no_connection), text(pathways, R.id.tvMessage));
        } finally {
            SchoolServer.down(false);
        }
    }
}
