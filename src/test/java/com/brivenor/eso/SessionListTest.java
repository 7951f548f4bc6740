/*
 * Checks the past-sessions list. The first page holds five rows. A scroll that reports reaching
 * the end of those rows must load the next page, after which seven rows show in descending event
 * id, from 107 to 101.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ListView;

import com.brivenor.eso.obj.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the past list from the server, newest first, and its next page on scroll. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {
    @Test
    public void thePastListShowsTheNewestFirstAndTheNextPageOnScroll() throws Exception {
        ListView lv = TestSupport.startMain().findViewById(R.id.lvSession);
        waitUntil(() -> lv.getAdapter().getCount() == 5);
        // No real scrolling happens under Robolectric, so the test calls the list's scroll
        // listener directly through its shadow.
        AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 0, visible 5, total 5: the last row is in view, which is the case the next
        // page waits for.
        scroll.onScroll(lv, 0, 5, 5);
        waitUntil(() -> lv.getAdapter().getCount() == 7);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 7; i++) ids.append(((Event) lv.getAdapter().getItem(i)).getEventid()).append(' ');
        assertEquals("107 106 105 104 103 102 101 ", ids.toString());
    }
}
