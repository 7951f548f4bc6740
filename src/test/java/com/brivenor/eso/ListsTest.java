/*
 * Exercises the session lists of MainActivity under Robolectric: the left menu and back
 * navigation, the lists the menu opens, search, and the advanced filter with its speaker, topic
 * and type details. Each test starts the app and waits for the default list, then taps views and
 * waits for what SchoolServer's answers leave on screen. Private helpers compare a list by its
 * event ids, wait for a list's message, send raw MotionEvent gestures and bind every speaker
 * filter row off-screen. They also hold AsyncTask requests back through
 * ShadowPausedAsyncTask.overrideExecutor, so a test can act before an answer arrives.
 * Costanti.myFragList and Costanti.L_FILTER_SPEAKER are read or changed directly.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.search;
import static com.brivenor.eso.TestSupport.tap;
import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.top;
import static com.brivenor.eso.TestSupport.waitUntil;
import static com.brivenor.eso.TestSupport.waitUntilTimed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.obj.Event;
import com.brivenor.eso.stubs.SchoolServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 2, 3 and 4: the left menu and back, the session lists, search and the advanced filter. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = TestSupport.startMain();
        // Every test begins on the default list, loaded with these five sessions, highest id
        // first.
        rows("107 106 105 104 103");
    }

    private boolean shown(int id) {
        // Checks the view's own visibility only; isShown, used elsewhere, also needs every parent
        // to be visible.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the list has loaded and shows these sessions, in this order. */
    private void rows(String ids) throws Exception {
        ListView lv = main.findViewById(R.id.lvSession);
        waitUntil(() -> {
            StringBuilder now = new StringBuilder();
            // Each id is appended after a space and the result is trimmed, so ids 201, 202 and 203
            // give "201 202 203".
            for (int i = 0; i < lv.getAdapter().getCount(); i++) now.append(' ').append(((Event) lv.getAdapter().getItem(i)).getEventid());
            // The progress bar must be gone too, so a list still showing its old rows while a new
            // request runs does not match early.
            return lv.isShown() && !shown(R.id.itemProgressbar) && now.toString().trim().equals(ids);
        });
    }

    /** Waits until the list shows this message in place of its rows. */
    private void message(int text) throws Exception {
        // The message must be shown and equal to the resource's string, so a message left from
        // another list does not count.
        waitUntil(() -> main.findViewById(R.id.rContentMessage).isShown() && text(main, R.id.tvMessage).equals(main.getString(text)));
    }

    /** A touch gesture from (x, y) to (x + dx, y + dy), as real MotionEvents. */
    private void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t; the move comes half way at 20 ms and the up at
        // 40 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs what the gesture posted to the main looper before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the demo user in from Settings and comes back to Settings. */
    private void loginFromSettings() throws Exception {
        tap(main, R.id.imgMenu);
        tap(main, R.id.lContentSetting);
        tap(main, R.id.tvLogin);
        TestSupport.login(main);
        // The timed wait covers the login request and the return to Settings, whose label then
        // ends in logout.
        waitUntilTimed(() -> top() instanceof FragmentSettings && text(main, R.id.tvLogin).endsWith("logout"));
    }

    /** Opens a filter detail screen (0: the one open), taps the row with this label and applies it to the filter. */
    private void pick(int detail, int recycler, String label) throws Exception {
        choose(detail, recycler, label);
        // Applying confirms the choice on the detail screen and goes back to the filter panel,
        // where the test applies the panel in turn.
        tap(main, R.id.rContentDettFilterApply);
    }

    /** Opens a filter detail screen (0: the one open) and taps the row with this label. */
    private void choose(int detail, int recycler, String label) throws Exception {
        // 0 keeps the detail screen already open, as after a search typed into it.
        if (detail != 0) tap(main, detail);
        RecyclerView rv = top().getView().findViewById(recycler);
        // Rows must be laid out, not only bound, because the label is looked for among the
        // RecyclerView's child views.
        waitUntil(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        ArrayList<View> found = new ArrayList<>();
        // The first match is the row's text view; its parent, the row itself, is what gets the
        // click.
        rv.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /** The speaker filter's rows in order, each bound from its adapter: a letter's header or a speaker; hidden rows left out. */
    private String speakers() {
        RecyclerView rv = top().getView().findViewById(R.id.fast_scroller_recycler);
        RecyclerView.Adapter adapter = rv.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position, so rows scrolled off the screen
            // count as well as those laid out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Rows that the search hides are bound but not VISIBLE, and are left out.
            if (row.itemView.getVisibility() != View.VISIBLE) continue;
            boolean header = row.itemView.findViewById(R.id.tv_alphabet_header).getVisibility() == View.VISIBLE;
            // A row shows either its letter header or a speaker name; the rows are joined with
            // "|", as in "A|name|B".
            rows.append(rows.length() == 0 ? "" : "|").append(text(row.itemView, header ? R.id.tv_alphabet_header : R.id.tvRowItemSpk));
        }
        return rows.toString();
    }

    /** Lets the requests held back by ShadowPausedAsyncTask.overrideExecutor go, each to its answer, and runs what they post. */
    private static void answer(ArrayList<Runnable> held) throws Exception {
        // Clearing the override first lets any request started while answering run normally
        // instead of being held again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable request : held) {
            Thread t = new Thread(request);
            t.start();
            // Each held request runs on its own thread and is joined before the next, so the
            // answers arrive in the order the requests were made.
            t.join();
        }
        // The results are posted to the main looper, and idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The h640dp screen leaves room on the menu panel below its entries, where a drag touches the
     * panel and no entry.
     */
    @Test
    @Config(qualifiers = "h640dp") // room on the panel under its entries
    public void theLeftMenuClosesOnASwipeRightAndOpensTheFavouriteTopics() throws Exception {
        View panel = main.findViewById(R.id.left_menu_container);
        tap(main, R.id.imgMenu);
        assertEquals(View.VISIBLE, panel.getVisibility());
        float y = panel.getHeight() - 10; // under the entries
        // A 180 px drag to the left leaves the panel open; only the rightward 200 px drag below
        // closes it.
        drag(panel, 200, y, -180, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        drag(panel, 10, y, 200, 10);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        tap(main, R.id.imgMenu);
        tap(main, R.id.lContentSetMyFavourite);
        assertTrue(top() instanceof SettingFavouriteTopics);
        assertTrue(shown(R.id.imgBack) && !shown(R.id.imgHeaderFilter));
        tap(main, R.id.imgBack);
        // Back from the topics opened through the menu leaves only the list on the stack, and the
        // list's header icons return.
        assertEquals(1, Costanti.myFragList.size());
        assertTrue(!shown(R.id.imgBack) && shown(R.id.imgHeaderFilter));
    }

    /**
     * Back from each kind of screen must restore the header icons of the screen under it. This
     * covers the filter panel, a login opened from a list's message, and the topics opened from
     * Settings, where the back icon stays because Settings is itself above the list.
     */
    @Test
    public void theBackKeyGivesTheScreenBeneathItsHeaderIcons() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        main.onBackPressed();
        assertTrue(!shown(R.id.imgHeaderClose) && shown(R.id.imgHeaderFilter) && shown(R.id.imgMenu));

        tap(main, R.id.imgMenu);
        tap(main, R.id.lMyMaterials);
        message(R.string.pleaseLogin);
        tap(main, R.id.tvMessage);
        assertTrue(top() instanceof FragmentLogin && shown(R.id.imgBack));
        main.onBackPressed();
        assertTrue(!shown(R.id.imgBack) && shown(R.id.imgHeaderFilter));

        loginFromSettings();
        tap(main, R.id.tvSetFavourite);
        waitUntil(() -> top() instanceof SettingFavouriteTopics);
        main.onBackPressed();
        assertTrue(top() instanceof FragmentSettings && shown(R.id.imgBack) && !shown(R.id.imgHeaderFilter));
    }

    @Test
    public void aListFromTheMenuKeepsNoCloseIconOfTheSearchOrFilterItReplaced() throws Exception {
        // Opening a list from the menu while the filter panel is open replaces the panel, and
        // neither the filter's close icon nor the search's may remain.
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        tap(main, R.id.imgMenu);
        tap(main, R.id.lFutureSession);
        rows("201 202 203");
        assertFalse(shown(R.id.imgHeaderClose) || shown(R.id.imgCloseSearch));
    }

    @Test
    public void theFutureListShowsTheSoonestFirstAndFavouritesFollowTheUsersTopics() throws Exception {
        tap(main, R.id.imgMenu);
        tap(main, R.id.lFutureSession);
        // Future sessions come soonest first, so the first row shows the nearest date with its
        // start time.
        rows("201 202 203");
        assertEquals("14/09/40 18:00", text(main, R.id.tvRowSessionData));

        tap(main, R.id.imgMenu);
        tap(main, R.id.lMyMaterials);
        message(R.string.pleaseLogin);
        tap(main, R.id.tvMessage);
        TestSupport.login(main);
        // The login opened from the list's message must leave the stack once done; the timed wait
        // covers its request.
        waitUntilTimed(() -> Costanti.myFragList.size() < 2);
        assertEquals(1, Costanti.myFragList.size()); // the list, the login gone
        rows("105 103 102 101"); // the demo user's topics: breast cancer, immunotherapy
        tap(main, R.id.imgHeaderFilter);
        search(main, "no such session");
        // A search with no match among favourites gets its own message, not the general
        // no_results_found.
        message(R.string.no_results_favourite);
    }

    @Test
    public void searchShowsTheServersResultsAndTheHeadersCloseOrResetAllClearIt() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        search(main, "cancer screening");
        rows("107 101");
        // Reset all in the filter panel also clears the search text and reloads the full list; the
        // search's close icon does the same.
        tap(main, R.id.rContentAdvFilterReset);
        rows("107 106 105 104 103");
        assertEquals("", text(main, R.id.etSearch));
        search(main, "no such session");
        message(R.string.no_results_found);
        tap(main, R.id.imgCloseSearch);
        rows("107 106 105 104 103");
        assertEquals("", text(main, R.id.etSearch));
    }

    @Test
    public void aListLeftWhileItLoadsLetsTheNextOneShow() throws Exception {
        SchoolServer.delay(1000); // a slow network: the past list is still on its way when the menu replaces it
        try {
            tap(main, R.id.imgMenu);
            tap(main, R.id.lEducationMaterials);
            tap(main, R.id.imgMenu);
            tap(main, R.id.lFutureSession);
            // The late answer of the list that was left must not replace the future list.
            rows("201 202 203");
        } finally {
            // The delay is set back even when the wait fails, so later tests run at normal speed.
            SchoolServer.delay(0);
        }
    }

    @Test
    public void emptyListsSayWhy() throws Exception {
        tap(main, R.id.imgMenu);
        tap(main, R.id.lDownloadMaterials);
        message(R.string.no_data_download);
        // With no active network, the education list shows tvNoConnection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(main, R.id.imgMenu);
        tap(main, R.id.lEducationMaterials);
        assertTrue(main.findViewById(R.id.tvNoConnection).isShown());
    }

    @Test
    public void eachFilterNarrowsTheListAndIsCounted() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        tap(main, R.id.lFilterPeople);
        RecyclerView speakers = main.findViewById(R.id.fast_scroller_recycler);
        waitUntil(() -> speakers.getAdapter() != null && speakers.getChildCount() > 0);
        // The test treats the index bar along the right edge as 27 equal letters. With a 540 px
        // list each letter is 20 px, and Z, section 25, is touched at its middle: 25.5 × 20 = 510.
        // Jumping there scrolls the first speaker row off, so no holder is laid out at position 1.
        float bar = speakers.getWidth() - 10, letter = speakers.getHeight() / 27f;
        drag(speakers, bar, letter * 25.5f, 0, 0); // Z on the index bar
        assertNull(speakers.findViewHolderForAdapterPosition(1)); // Aubert has scrolled away
        drag(speakers, bar, letter * 0.5f, 0, 0); // A
        ((EditText) main.findViewById(R.id.etSearchSpk)).setText("berg");
        // Idling lets the filtering triggered by the search text run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder left = new StringBuilder();
        // Only laid-out children are read, and a speaker counts only when both its row and its
        // name are visible, so headers left by the search add no text.
        for (int i = 0; i < speakers.getChildCount(); i++) {
            TextView name = speakers.getChildAt(i).findViewById(R.id.tvRowItemSpk);
            if (speakers.getChildAt(i).getVisibility() == View.VISIBLE && name.getVisibility() == View.VISIBLE) left.append(name.getText());
        }
        assertEquals("Berg Sofia", left.toString());
        pick(0, R.id.fast_scroller_recycler, "Berg Sofia");
        tap(main, R.id.rContentAdvFilterApply);
        rows("106 104 103");
        // The panel counts the one chosen filter.
        assertEquals("1", text(main, R.id.tvAdvFilterCount));

        tap(main, R.id.tvAdvFilter);
        // Each further filter narrows the list that the earlier ones left.
        pick(R.id.lFilterTopic, R.id.sectioned_recycler_view, "Radiotherapy");
        tap(main, R.id.rContentAdvFilterApply);
        rows("106 104");
        tap(main, R.id.tvAdvFilter);
        pick(R.id.lFilterType, R.id.sectioned_recycler_view, "Live case");
        tap(main, R.id.rContentAdvFilterApply);
        rows("104");
        tap(main, R.id.imgHeaderFilter); // the panel closes, the header counts the filters
        assertTrue(shown(R.id.rHeaderCircleFilter));
        assertEquals("3", text(main, R.id.tvHeaderAdvFilterCount));

        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        tap(main, R.id.lFilterTopic);
        // Back from a detail screen returns to the filter panel and keeps its close icon.
        tap(main, R.id.imgHeaderLeftBack);
        assertTrue(top() instanceof FragmentFilter && shown(R.id.imgHeaderClose));
        tap(main, R.id.rContentAdvFilterReset);
        rows("107 106 105 104 103");
        // Reset removes every filter, so the count circle is hidden.
        assertFalse(main.findViewById(R.id.rCircleFilter).isShown());
    }

    /**
     * The chosen speaker is listed first, above the letter headers, and its own letter keeps a
     * header with no name under it (D directly followed by H).
     */
    @Test
    public void theSpeakerFilterOpensAgainWithTheChosenFirstAndItsHeadersTakeNoChoice() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        choose(R.id.lFilterPeople, R.id.fast_scroller_recycler, "Duarte Ines");
        RecyclerView rv = main.findViewById(R.id.fast_scroller_recycler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the rows out again
        String chosen = speakers();
        assertEquals("Duarte Ines|A|Aubert Marc|B|Berg Sofia|D|H|Hall Peter|M|Moretti Laura|Z|Zimmer Karl", chosen);
        // Finds the first laid-out row that shows a letter header.
        int header = 0;
        while (rv.getChildAt(header).findViewById(R.id.tv_alphabet_header).getVisibility() != View.VISIBLE) header++;
        assertNull(((ImageView) rv.getChildAt(header).findViewById(R.id.imgRowItemSpk)).getDrawable()); // a header row only shows its letter
        // Tapping a header changes no choice: the applied filter still names the speaker picked
        // before.
        tap(rv.getChildAt(header));
        tap(main, R.id.rContentDettFilterApply);
        assertEquals("Duarte", text(main, R.id.filterAdvPeopleDett));

        Collections.reverse(Costanti.L_FILTER_SPEAKER); // as a server that answers in another order leaves it
        tap(main, R.id.lFilterPeople);
        // After the reversal, reopening rebuilds the same rows in the same order, with the chosen
        // speaker first.
        assertEquals(chosen, speakers());
    }

    @Test
    public void theSpeakerFilterBearsATypedSearchOrLeavingBeforeItsListArrives() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        ArrayList<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the speakers' request waits for answer(held)
        tap(main, R.id.lFilterPeople);
        tap(main, R.id.imgHeaderLeftBack); // left before the list came
        // Answering after the detail was left must not change the screen, so the filter panel
        // stays on top.
        answer(held);
        assertTrue(top() instanceof FragmentFilter);

        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(main, R.id.lFilterPeople);
        ((EditText) main.findViewById(R.id.etSearchSpk)).setText("berg"); // typed before the list came
        answer(held);
        // The late list takes the typed search: only the matching speaker remains among the letter
        // headers.
        assertEquals("A|B|Berg Sofia|D|H|M|Z", speakers());
    }

    @Test
    public void theSpeakerFilterBearsAnErrorAnswerAndAsksAgainWhenOpenedAgain() throws Exception {
        tap(main, R.id.imgHeaderFilter);
        tap(main, R.id.tvAdvFilter);
        SchoolServer.page("speakersList", 200); // an error page in place of the speakers
        tap(main, R.id.lFilterPeople);
        RecyclerView rv = main.findViewById(R.id.fast_scroller_recycler);
        waitUntil(() -> rv.getAdapter() != null);
        assertEquals(0, rv.getAdapter().getItemCount()); // an empty list, asked for again at the next opening
        tap(main, R.id.imgHeaderLeftBack);
        SchoolServer.reset();
        // After the error, opening the detail again sends the request again and gets the full
        // list.
        tap(main, R.id.lFilterPeople);
        waitUntil(() -> ((RecyclerView) top().getView().findViewById(R.id.fast_scroller_recycler)).getAdapter() != null);
        assertEquals("A|Aubert Marc|B|Berg Sofia|D|Duarte Ines|H|Hall Peter|M|Moretti Laura|Z|Zimmer Karl", speakers());
    }
}
