/*
 * Drives favourite topics, session evaluation and the CME quiz through the app's screens under
 * Robolectric, checking what each screen shows after taps and server answers. Each test first
 * starts MainActivity into the field main; quiz tests then build a Quizcme into quiz, which
 * answer, validate and page read, so quiz must be set before those helpers run. The helpers read
 * screen state back as plain strings (star patterns, page labels, topic labels), so the assertions
 * compare text. Some tests set a server condition first, such as an HTML error page through
 * SchoolServer.page or a logged-out user. tasksDone lets background tasks and their main-thread
 * results finish before the last checks.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.bundle;
import static com.brivenor.eso.TestSupport.list;
import static com.brivenor.eso.TestSupport.tap;
import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.top;
import static com.brivenor.eso.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivenor.eso.obj.Evaluation;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.stubs.SchoolServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 12: favourite topics, evaluation and the CME quiz, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TopicsAndQuizTest {
    /**
     * Set at the start of every test and read by every helper, so no helper may run before the
     * test has started the app.
     */
    private MainActivity main;
    /**
     * The quiz screen that answer, validate and page act on; it is rebuilt by quiz(int) or
     * buildActivity, and later calls reach only the newest one.
     */
    private Quizcme quiz;

    /** Opens the action panel of the list's row at that position, its bundle downloaded (the panel then offers evaluation and CME test). */
    private void panel(int i) throws Exception {
        ListView lv = list(main);
        // The row's session gets its bundle before the panel opens, because the panel offers
        // evaluation and the CME test only for a downloaded session.
        bundle((Event) lv.getAdapter().getItem(i));
        // The row view is built fresh from the adapter (no convertView), so the tap works for
        // position i even when that row is not laid out on screen.
        tap(lv.getAdapter().getView(i, null, lv).findViewById(R.id.imgRowSessionMore));
    }

    /**
     * Waits for the favourite-topics screen and returns its expandable list; topic() reads the
     * adapter without a null check, so the wait covers the adapter too.
     */
    private ExpandableListView topics() throws Exception {
        // Both conditions must hold together: the screen may be on top while its list has no
        // adapter yet.
        waitUntil(() -> top() instanceof SettingFavouriteTopics && ((ExpandableListView) top().getView().findViewById(R.id.listExpFavourite)).getExpandableListAdapter() != null);
        return top().getView().findViewById(R.id.listExpFavourite);
    }

    /** The labels of the active group, or taps the row of the topic with that label. */
    private List<String> topic(ExpandableListView lv, String tapped) {
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        List<String> active = new ArrayList<>();
        // Every group and child is visited. Only group 0 counts as active, and a null label
        // matches no topic because equals(null) is false, so topic(lv, null) reads without
        // tapping.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                String label = ((Keywords) a.getChild(g, c)).getLabel();
                if (g == 0) active.add(label);
                // The child row is built fresh with no convertView, and its rContentTopic view
                // takes the tap.
                if (label.equals(tapped)) tap(a.getChildView(g, c, false, null, lv).findViewById(R.id.rContentTopic));
            }
        return active;
    }

    @Test
    public void favouriteTopicsAskForALoginThenResetAndSaveWhatTheFavouritesListFollows() throws Exception {
        main = TestSupport.startMain();
        list(main);
        tap(main.findViewById(R.id.imgMenu));
        tap(main.findViewById(R.id.lContentSetMyFavourite));
        TextView message = top().getView().findViewById(R.id.tvMessage);
        assertTrue(message.isShown());
        assertEquals(main.getString(R.string.pleaseLogin), message.getText().toString());
        // The message itself is the way in to the login that follows.
        tap(message);
        TestSupport.login(main);
        TestSupport.waitUntilTimed(() -> top() instanceof SettingFavouriteTopics);
        ExpandableListView lv = topics();
        assertFalse(message.isShown());
        assertEquals(Arrays.asList("Breast cancer", "Immunotherapy"), topic(lv, "Lung cancer"));
        assertEquals(Arrays.asList("Breast cancer", "Immunotherapy", "Lung cancer"), topic(lv, null));
        // After the reset, group 0 must go back to its two starting topics; the lambda re-reads
        // the same list view until it does.
        tap(top().getView().findViewById(R.id.lResetSetting));
        waitUntil(() -> topic(lv, null).size() == 2);
        topic(lv, "Lung cancer");
        tap(top().getView().findViewById(R.id.lApplySetting));
        // The save is done only when the success toast has appeared and the recorded sessions list
        // is back on top.
        waitUntil(() -> main.getString(R.string.save_successful).equals(ShadowToast.getTextOfLatestToast()) && top() instanceof RecordedSessionsList);
        tap(main.findViewById(R.id.imgMenu));
        tap(main.findViewById(R.id.lMyMaterials));
        // The favourites list is open once its type label reads menuFovourite; its first row must
        // then be the lung cancer session.
        waitUntil(() -> text(main, R.id.tvTypeList).equals(main.getString(R.string.menuFovourite)));
        assertEquals("Lung cancer screening with low-dose CT", ((Event) list(main).getAdapter().getItem(0)).getName());
    }

    /**
     * Gives one character per star, left to right: '*' when that star's drawable was loaded from
     * ic_star_yellow and '-' otherwise, so a rating of 3 reads "***-".
     */
    private String stars(View row) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.imgRowQuestionsStar1, R.id.imgRowQuestionsStar2, R.id.imgRowQuestionsStar3, R.id.imgRowQuestionsStar4})
            out.append(shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_yellow ? '*' : '-');
        return out.toString();
    }

    /** Starts the app and opens the panel of the first session that has an evaluation. */
    private void evaluationPanel() throws Exception {
        main = TestSupport.startMain();
        ListView lv = list(main);
        int i = 0;
        while (!((Event) lv.getAdapter().getItem(i)).isEvaluationAvailable()) i++;
        panel(i);
    }

    @Test
    public void evaluationStarsLightUpToTheTappedOneAndTheServersRefusalIsShown() throws Exception {
        evaluationPanel();
        tap(main.findViewById(R.id.lEvaluation));
        ListView questions = main.findViewById(R.id.lvEvaluation);
        // The question list is filled in the background, so its adapter is null until the
        // questions arrive.
        waitUntil(() -> questions.getAdapter() != null);
        assertEquals(4, questions.getAdapter().getCount());
        // getChildAt gives the laid-out row, so the star taps below change the view shown on
        // screen.
        View row = questions.getChildAt(0);
        assertEquals("The session met its learning objectives", text(row, R.id.tvRowQuestions));
        // Star 3 lights stars 1 to 3, and tapping star 1 then leaves only star 1 lit. Tapping that
        // lone lit star again clears the rating, giving "----".
        tap(row.findViewById(R.id.imgRowQuestionsStar3));
        assertEquals("***-", stars(row));
        assertEquals("***-", stars(questions.getAdapter().getView(0, null, questions))); // the row made again, as by a scroll
        tap(row.findViewById(R.id.imgRowQuestionsStar1));
        assertEquals("*---", stars(row));
        tap(row.findViewById(R.id.imgRowQuestionsStar1));
        assertEquals("----", stars(row));

        for (String q : new String[] {"The speakers kept to time", "The slides were readable"}) { // six questions, as a server may send
            Evaluation more = new Evaluation();
            more.setQuestion(q);
            more.setEnabled(true);
            ((FragmentEvaluation) top()).lEvaluations.add(more);
        }
        // Earlier dialogs are cleared so that the wait below sees only the dialog that the save
        // brings.
        ShadowAlertDialog.reset();
        tap(main.findViewById(R.id.bEvSave)); // logged out: the server refuses
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in", shadowOf(alert).getMessage().toString());
        // The save button stays enabled after the refusal, so the user can try again.
        assertTrue(main.findViewById(R.id.bEvSave).isEnabled());
        tap(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the refusal leaves the evaluation and returns to the sessions list.
        assertTrue(top() instanceof RecordedSessionsList);
    }

    /** Runs the main looper until the app's background tasks are done. */
    private void tasksDone() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool must be idle before the looper runs: a task posts its result to the main thread
        // only once its background part has ended.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs the main-thread work that is already posted, such as results delivered after the
        // background part.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheEvaluationWhileItsQuestionsLoadKeepsTheList() throws Exception {
        evaluationPanel();
        // performClick alone lets the main looper hold its posted work, so the next line can run
        // it step by step.
        main.findViewById(R.id.lEvaluation).performClick();
        while (top().getView() == null) shadowOf(Looper.getMainLooper()).runOneTask(); // the screen is up, its questions asked for
        // Back is pressed while the question request may still be running; tasksDone then lets its
        // result arrive after the screen has gone.
        tap(main.findViewById(R.id.imgBack));
        tasksDone();
        assertTrue(top() instanceof RecordedSessionsList);
    }

    @Test
    public void favouriteTopicsThatFailToLoadShowNoConnectionAndNothingToSave() throws Exception {
        main = TestSupport.startMain();
        TestSupport.loginFromSettings(main);
        // The error page is set after the login, so the login request is answered normally and
        // only the topic list request fails.
        SchoolServer.page("keywordlist", 503);
        tap(main.findViewById(R.id.imgMenu));
        tap(main.findViewById(R.id.lContentSetMyFavourite));
        TextView message = top().getView().findViewById(R.id.tvMessage);
        waitUntil(message::isShown);
        assertEquals(main.getString(R.string.no_connection), message.getText().toString());
        // With no topics loaded, the apply button stays hidden, so nothing can be saved.
        assertFalse(top().getView().findViewById(R.id.lApplySetting).isShown());
    }

    /** Picks the answers (by position) on the quiz's pages. */
    private void answer(int... answers) {
        ViewFlipper pages = quiz.findViewById(R.id.viewFlipperquiz);
        // Page i gets the radio child at position answers[i]. Pages past the given answers keep
        // any choice they already have, and with no arguments nothing is clicked.
        for (int i = 0; i < answers.length; i++) ((RadioGroup) pages.getChildAt(i).findViewById(R.id.radioAnswer)).getChildAt(answers[i]).performClick();
    }

    /** Picks the answers (by position) on the quiz's pages, validates, and returns the alert or toast shown; OK on the alert. */
    private String validate(int... answers) throws Exception {
        answer(answers);
        // Both shadows are reset so that the wait sees only the alert or toast that this
        // validation brings.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        tap(quiz.findViewById(R.id.imageValidate));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null) return ShadowToast.getTextOfLatestToast();
        tap(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        return shadowOf(alert).getMessage().toString();
    }

    private String page() {
        // The arrows are added in the order previous, then next: "1 of 4 >" on the first page and
        // "3 of 4 <>" in the middle.
        return text(quiz, R.id.textcurrentq)
                + (quiz.findViewById(R.id.imagePrev).getVisibility() == View.VISIBLE ? "<" : "")
                + (quiz.findViewById(R.id.imageNext).getVisibility() == View.VISIBLE ? ">" : "");
    }

    /** Shows the session found by the search text as the list's first row, and opens its panel. */
    private void search(String text) throws Exception {
        TestSupport.search(main, text);
        // The search is done once the first row's name begins with the searched text; panel(0)
        // then opens that row.
        waitUntil(() -> ((Event) list(main).getAdapter().getItem(0)).getName().startsWith(text));
        panel(0);
    }

    /**
     * Builds the quiz for a session that has only its id set, passed under the "evento" extra.
     * setup runs the activity through create, start and resume.
     */
    private Quizcme quiz(int eventid) {
        Event ev = new Event();
        ev.setEventid(eventid);
        return Robolectric.buildActivity(Quizcme.class, new Intent(main, Quizcme.class).putExtra("evento", ev)).setup().get();
    }

    @Test
    public void aQuizWithoutItsQuestionsCountsNoFailedAttempt() throws Exception {
        main = TestSupport.startMain(); // logged out: the server gives no questions
        quiz = quiz(101);
        // A logged-out user gets the "Please log in" toast instead of questions.
        waitUntil(() -> "Please log in".equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 3; i++) assertEquals("You' ve not answered to all questions", validate());
        assertFalse(quiz.isFinishing());
    }

    @Test
    public void anErrorPageInPlaceOfTheQuizOrItsResultIsNoCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread go into crashes, and the finally block puts back the
        // previous handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            main = TestSupport.startMain();
            TestSupport.loginFromSettings(main);
            SchoolServer.page("ecmtest", 500);
            quiz = quiz(101);
            tasksDone();
            assertEquals(Arrays.asList(), crashes);
            // reset clears the error page on ecmtest, so this time the questions load and only the
            // answer submission meets the error page.
            SchoolServer.reset();
            SchoolServer.page("addecm", 500);
            quiz = quiz(101);
            waitUntil(() -> ((ViewFlipper) quiz.findViewById(R.id.viewFlipperquiz)).getChildCount() == 4);
            answer(1, 0, 2, 0);
            tap(quiz.findViewById(R.id.imageValidate));
            tasksDone();
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aQuizClosedBeforeItsResultComesShowsNoResult() throws Exception {
        main = TestSupport.startMain();
        TestSupport.loginFromSettings(main);
        quiz = quiz(101);
        waitUntil(() -> ((ViewFlipper) quiz.findViewById(R.id.viewFlipperquiz)).getChildCount() == 4);
        answer(1, 0, 2, 0);
        // Cleared so that the null check below covers only a dialog from this validation.
        ShadowAlertDialog.reset();
        quiz.findViewById(R.id.imageValidate).performClick(); // the answers go to the server
        quiz.findViewById(R.id.imageView3).performClick(); // and the quiz is closed before the result comes
        tasksDone();
        assertTrue(quiz.isFinishing());
        // No result dialog may appear once the quiz has been closed, even after the answer request
        // completes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theQuizPagesCountsFailedAttemptsAndAPassGivesTheCertificate() throws Exception {
        main = TestSupport.startMain();
        TestSupport.loginFromSettings(main);
        list(main);
        tap(main.findViewById(R.id.imgHeaderFilter));
        search("Advances");
        tap(main.findViewById(R.id.lCmeTest));
        Intent start = shadowOf(main).getNextStartedActivity();
        quiz = Robolectric.buildActivity(Quizcme.class, start).setup().get();
        waitUntil(() -> ((ViewFlipper) quiz.findViewById(R.id.viewFlipperquiz)).getChildCount() == 4);
        assertEquals("1 of 4 >", page());
        // Three taps on next from page 1 reach page 4, where only the previous arrow shows.
        for (int i = 0; i < 3; i++) tap(quiz.findViewById(R.id.imageNext));
        assertEquals("4 of 4 <", page());
        tap(quiz.findViewById(R.id.imagePrev));
        assertEquals("3 of 4 <>", page());

        assertEquals("You' ve not answered to all questions", validate());
        // A wrong last answer scores 3 of 4 and counts as the first failed try.
        assertTrue(validate(1, 0, 2, 1).contains(" 3/4 Please try the test again. You try 1"));
        assertTrue(validate().endsWith("You try 2"));
        // The third failure closes the quiz.
        assertEquals("Too error. Please review the session", validate());
        assertTrue(quiz.isFinishing());

        // A new quiz screen for the same session starts with no choices selected.
        quiz = Robolectric.buildActivity(Quizcme.class, start).setup().get();
        waitUntil(() -> ((ViewFlipper) quiz.findViewById(R.id.viewFlipperquiz)).getChildCount() == 4);
        assertTrue(validate(1, 0, 2, 0).startsWith("You answered correctly to all questions."));
        assertTrue(quiz.isFinishing());
        search("Advances");
        tap(main.findViewById(R.id.lCmeTest));
        // Once the quiz is passed, the CME test entry opens the certificate; the '@' of the user's
        // e-mail appears URL-encoded as %40.
        assertEquals("https://www.webinar-school.example/certificates/cme-101-user%40example.com.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
