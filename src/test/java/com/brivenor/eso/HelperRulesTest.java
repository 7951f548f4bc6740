package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.brivenor.eso.adapter.AdapterFilterSpeaker;
import com.brivenor.eso.adapter.AdapterSession;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Speaker;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The rules of Costanti, Helpers and QuizParser, through the code that calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /** Costanti.isSessionFuture: a session row shows the start time only for a future session. */
    @Test
    public void sessionRowShowsStartTimeOnlyForFutureSession() {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yy");
        String tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000L));
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(tomorrow + " 10:00", rowDate(tomorrow, "10:00"));
        assertEquals(yesterday, rowDate(yesterday, "10:00"));
        assertEquals("", rowDate("", ""));
    }

    private String rowDate(String date, String time) {
        Event event = new Event();
        event.setEventdate(date);
        event.setStartevent(time);
        View row = new AdapterSession(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(event))).getView(0, null, null);
        return text(row, R.id.tvRowSessionData);
    }

    /** Helpers.sectionsHelper: an index bar letter leads to its first speaker, else to the last letter found before it. */
    @Test
    public void indexBarLetterLeadsToItsSpeakersOrTheLetterBefore() {
        ArrayList<Speaker> rows = new ArrayList<>(Arrays.asList(new Speaker("B", true), speaker("Baker"), speaker("Brown"),
                new Speaker("D", true), speaker("Davis")));
        AdapterFilterSpeaker adapter = new AdapterFilterSpeaker(RuntimeEnvironment.getApplication(), rows);
        assertEquals(27, adapter.getSections().length);
        assertEquals(1, adapter.getPositionForSection(0)); // A: no letter before it, the first one
        assertEquals(1, adapter.getPositionForSection(1)); // B: Baker
        assertEquals(1, adapter.getPositionForSection(2)); // C: B before it
        assertEquals(4, adapter.getPositionForSection(3)); // D: Davis
        assertEquals(4, adapter.getPositionForSection(26)); // #: D before it
    }

    private Speaker speaker(String surname) {
        Speaker speaker = new Speaker();
        speaker.setSurname(surname);
        return speaker;
    }

    /** QuizParser: the "questions" of ecmtest become the quiz's pages, and their answers' "correct" is what validation counts. */
    @Test
    public void quizShowsQuestionsAndCountsCorrectAnswers() {
        Costanti.tokenUser = null;
        Event event = new Event();
        event.setEventid(7);
        Quizcme quiz = Robolectric.buildActivity(Quizcme.class, new Intent().putExtra("evento", event)).setup().get();
        quiz.parseData(JsonParser.parseString("{\"questions\":["
                + "{\"id\":1,\"questiontext\":\"One?\",\"answers\":[{\"id\":11,\"answer\":\"yes\",\"correct\":true},{\"id\":12,\"answer\":\"no\",\"correct\":false}]},"
                + "{\"id\":2,\"questiontext\":\"Two?\",\"answers\":[{\"id\":21,\"answer\":\"yes\",\"correct\":false},{\"id\":22,\"answer\":\"no\",\"correct\":true}]}]}"));
        ViewFlipper pages = quiz.findViewById(R.id.viewFlipperquiz);
        assertEquals(2, pages.getChildCount());
        assertEquals("Two?", text(pages.getChildAt(1), R.id.textdomanda));
        // "yes" on both: right for the first question, wrong for the second
        for (int i = 0; i < 2; i++) {
            ((RadioGroup) pages.getChildAt(i).findViewById(R.id.radioAnswer)).getChildAt(0).performClick();
        }
        quiz.findViewById(R.id.imageValidate).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" 1/2 "));
    }
}
