/*
 * Checks EventDBHelper against a Robolectric application context: a stored session is found by one
 * of its topics and is gone after clearEventById.
 */
package com.brivenor.eso.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivenor.eso.obj.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

/** The Downloads list's storage: a downloaded session is stored, found by topic, and removed. */
@RunWith(RobolectricTestRunner.class)
public class EventDBHelperTest {

    @Test
    public void storesFindsByTopicAndRemovesADownloadedSession() {
        EventDBHelper db = new EventDBHelper(RuntimeEnvironment.getApplication());
        Event event = new Event();
        event.setEventid(42);
        event.setName("Colorectal surgery");
        event.setEventdate("15/03/21");
        // The topics are given as "7#9", so a lookup by "9" finds the session and a lookup by "5"
        // finds nothing.
        event.setKeywords_fromstring("7#9");
        db.addEvent(event);

        assertEquals("Colorectal surgery", db.ottieniNewmappa(new HashSet<>(Collections.singleton("9"))).get(0).getName());
        assertTrue(db.ottieniNewmappa(new HashSet<>(Collections.singleton("5"))).isEmpty());

        db.clearEventById(42);
        // After the removal, a lookup with null in place of a topic set also returns an empty
        // list.
        assertTrue(db.ottieniNewmappa(null).isEmpty());
    }
}
