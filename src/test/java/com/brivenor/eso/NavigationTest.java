/*
 * Drives MainActivity under Robolectric through its side menu, a row's action panel, the filter
 * screens, login and register, settings, and a downloaded session's evaluation and quiz, checking
 * that each screen appears with its views filled. Every test gets a fresh activity from setUp,
 * which waits until the session list holds rows. Screen changes and network loads finish
 * asynchronously, so each step polls TestSupport.waitUntil, usually on top(), the fragment now in
 * front, before it taps the next view id through TestSupport.tap.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.search;
import static com.brivenor.eso.TestSupport.tap;
import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.obj.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Every screen opens from the app's own navigation with the resources its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startMain();
        // Tests start only once the first list has rows; the row views that tests tap, such as
        // imgRowSessionMore, exist only after that.
        TestSupport.waitUntil(() -> ((ListView) activity.findViewById(R.id.lvSession)).getAdapter().getCount() > 0);
    }

    @Test
    public void leftMenuOpensEachListAndTheSchoolPages() throws Exception {
        // Each pair holds a menu row and the string resource the list title must then show.
        int[][] lists = {{R.id.lFutureSession, R.string.menuFuture}, {R.id.lMyMaterials, R.string.menuFovourite},
                {R.id.lDownloadMaterials, R.string.menuDownload}, {R.id.lEducationMaterials, R.string.menuEdu}};
        for (int[] list : lists) {
            tap(activity, R.id.imgMenu);
            // imgMenu must show the left menu container, and choosing a row must hide it again as
            // INVISIBLE.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu_container).getVisibility());
            tap(activity, list[0]);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.left_menu_container).getVisibility());
            // The list has finished loading only when the title matches and the progress bar is no
            // longer visible.
            TestSupport.waitUntil(() -> text(activity, R.id.tvTypeList).equals(activity.getString(list[1]))
                    && activity.findViewById(R.id.itemProgressbar).getVisibility() != View.VISIBLE);
        }
        // The three school links do not open fragments; each one must start an ACTION_VIEW intent
        // for the portal host.
        for (int link : new int[] {R.id.lMenuPathway, R.id.lMenuCourses, R.id.lMenuPodcast}) {
            tap(activity, R.id.imgMenu);
            tap(activity, link);
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // from its own tap.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("www.learning-portal.example", page.getData().getHost());
        }
    }

    @Test
    public void aRowsActionPanelOpensOverTheListAndCloses() throws Exception {
        tap(activity, R.id.imgRowSessionMore);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameListBottom).getVisibility());
        assertTrue(activity.findViewById(R.id.lShare).isShown());
        tap(activity, R.id.lShare);
        // Share goes through a chooser, so the ACTION_SEND intent is the EXTRA_INTENT of the
        // intent that was started.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        tap(activity, R.id.lClose);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frameListBottom).getVisibility());
    }

    @Test
    public void theFilterOpensEachDetailScreenAndApplies() throws Exception {
        tap(activity, R.id.imgHeaderFilter);
        assertTrue(activity.findViewById(R.id.etSearch).isShown());
        tap(activity, R.id.tvAdvFilter);
        // Each pair holds a filter detail row and the RecyclerView that detail fills; the people
        // detail uses a fast-scroller list, not the sectioned one.
        int[][] details = {{R.id.lFilterTopic, R.id.sectioned_recycler_view}, {R.id.lFilterType, R.id.sectioned_recycler_view},
                {R.id.lFilterPeople, R.id.fast_scroller_recycler}};
        for (int[] detail : details) {
            // Applying a detail returns to FragmentFilter, so each pass waits for it before it
            // taps the next detail row.
            TestSupport.waitUntil(() -> top() instanceof FragmentFilter);
            tap(activity, detail[0]);
            TestSupport.waitUntil(() -> top().getView() != null
                    && ((RecyclerView) top().getView().findViewById(detail[1])).getAdapter() != null
                    && ((RecyclerView) top().getView().findViewById(detail[1])).getAdapter().getItemCount() > 0);
            tap(activity, R.id.rContentDettFilterApply);
        }
        TestSupport.waitUntil(() -> top() instanceof FragmentFilter);
        tap(activity, R.id.rContentAdvFilterApply);
        // Applying the advanced filter must bring back the recorded sessions list.
        TestSupport.waitUntil(() -> top() instanceof RecordedSessionsList);
    }

    @Test
    public void theLoginAListAsksForOpensRegisterAndForgotPasswordOverIt() throws Exception {
        tap(activity, R.id.imgMenu);
        tap(activity, R.id.lMyMaterials);
        // For a visitor, the favourites list shows the pleaseLogin text in tvMessage, and tapping
        // that text opens the login.
        TestSupport.waitUntil(() -> text(activity, R.id.tvMessage).equals(activity.getString(R.string.pleaseLogin)));
        tap(activity, R.id.tvMessage);
        TestSupport.waitUntil(() -> top() instanceof FragmentLogin);
        tap(activity, R.id.bRegister);
        TestSupport.waitUntil(() -> top() instanceof FragmentRegister && top().getView().isShown());
        Spinner zones = top().getView().findViewById(R.id.sTimeZone);
        // The time zone spinner must offer one entry for each item of the valueTime array.
        assertEquals(activity.getResources().getStringArray(R.array.valueTime).length, zones.getCount());
        // Back from register must return to login, so forgot-password is also opened over the
        // login screen.
        activity.onBackPressed();
        TestSupport.waitUntil(() -> top() instanceof FragmentLogin);
        tap(activity, R.id.bForgotPass);
        TestSupport.waitUntil(() -> top() instanceof FragmentRecoverPassword && top().getView().isShown());
    }

    @Test
    public void settingsLogInAndOpenTheFavouriteTopics() throws Exception {
        tap(activity, R.id.imgMenu);
        tap(activity, R.id.lContentSetting);
        TestSupport.waitUntil(() -> top() instanceof FragmentSettings);
        assertTrue(text(activity, R.id.tvVersion).startsWith("Version:"));
        tap(activity, R.id.tvLogin);
        TestSupport.login(activity);
        // Once logged in, the settings login label must read as the demo user's logout link.
        TestSupport.waitUntilTimed(() -> top() instanceof FragmentSettings && text(activity, R.id.tvLogin).equals("Demo User: logout"));
        tap(activity, R.id.tvSetFavourite);
        TestSupport.waitUntil(() -> top() instanceof SettingFavouriteTopics && ((ExpandableListView) top().getView()
                .findViewById(R.id.listExpFavourite)).getExpandableListAdapter() != null);
        ExpandableListView topics = top().getView().findViewById(R.id.listExpFavourite);
        // The first group of the favourite topics list is the s_active string.
        assertEquals(activity.getString(R.string.s_active), topics.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void evaluationAndQuizOpenFromThePanelOfADownloadedSession() throws Exception {
        tap(activity, R.id.imgMenu);
        tap(activity, R.id.lContentSetting);
        tap(activity, R.id.tvLogin);
        TestSupport.login(activity);
        // The test logs in first, because the download and the panel's quiz and evaluation rows
        // need a logged-in user.
        TestSupport.waitUntilTimed(() -> top() instanceof FragmentSettings);
        activity.onBackPressed();
        tap(activity, R.id.imgHeaderFilter);
        search(activity, "Advances");
        ListView lv = activity.findViewById(R.id.lvSession);
        TestSupport.waitUntil(() -> ((Event) lv.getAdapter().getItem(0)).getName().startsWith("Advances"));
        // A row built with a null convertView is a view of its own; the test keeps it and clicks
        // its more button three times to reopen the panel.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.imgRowSessionMore).performClick();
        tap(activity, R.id.lDownload);
        // The download finishes only when the download_completed toast appears; the evaluation and
        // quiz rows are used after that.
        TestSupport.waitUntil(() -> activity.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));

        row.findViewById(R.id.imgRowSessionMore).performClick();
        tap(activity, R.id.lEvaluation);
        TestSupport.waitUntil(() -> top() instanceof FragmentEvaluation
                && ((ListView) top().getView().findViewById(R.id.lvEvaluation)).getAdapter() != null);
        tap(activity, R.id.imgBack);
        // Back from the evaluation must return to the recorded sessions list, where the same row's
        // panel is opened again.
        TestSupport.waitUntil(() -> top() instanceof RecordedSessionsList);

        row.findViewById(R.id.imgRowSessionMore).performClick();
        tap(activity, R.id.lCmeTest);
        Intent quiz = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the quiz intent, so the test builds Quizcme from that intent
        // itself.
        Quizcme quizcme = Robolectric.buildActivity(Quizcme.class, quiz).setup().get();
        TestSupport.waitUntil(() -> ((ViewFlipper) quizcme.findViewById(R.id.viewFlipperquiz)).getChildCount() > 0);
        // The flipper holds one page per question, and the counter starts at the first page, for
        // example "1 of 5".
        assertTrue(text(quizcme, R.id.textcurrentq).startsWith("1 of "));
    }
}
