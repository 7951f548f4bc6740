package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.bundle;
import static com.brivenor.eso.TestSupport.list;
import static com.brivenor.eso.TestSupport.text;
import static com.brivenor.eso.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.database.EventDBHelper;
import com.brivenor.eso.obj.Event;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Flows across the screens, each checked through the screens it passes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFlowsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;

    private void tap(int id) {
        TestSupport.tap(main.findViewById(id));
    }

    /** The position of the first listed session that matches. */
    private int find(Predicate<Event> which) throws Exception {
        ListView lv = list(main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (which.test(event(i))) return i;
        throw new AssertionError("no such session in the list");
    }

    private Event event(int i) {
        return (Event) ((ListView) main.findViewById(R.id.lvSession)).getAdapter().getItem(i);
    }

    /** Taps a view of the list's row at that position, as the list's adapter makes the row. */
    private void tapRow(int i, int id) {
        ListView lv = main.findViewById(R.id.lvSession);
        TestSupport.tap(lv.getAdapter().getView(i, null, lv).findViewById(id));
    }

    private void openFilter() {
        if (main.findViewById(R.id.rContentSearch).getVisibility() != View.VISIBLE) tap(R.id.imgHeaderFilter);
        tap(R.id.tvAdvFilter);
    }

    /** Logs the demo user in from Settings, then opens the past list again. */
    private void login() throws Exception {
        list(main);
        tap(R.id.lContentSetting);
        tap(R.id.tvLogin);
        TestSupport.login(main);
        tap(R.id.lEducationMaterials);
    }

    // The token stored by a login opens the favourites list at the next start.
    @Test
    public void aStoredLoginOpensTheFavouritesListAtTheNextStart() throws Exception {
        main = TestSupport.startMain();
        login();
        main = TestSupport.startMain();
        assertEquals(Costanti.LIST_FAVOURITE, Costanti.LIST_ACTIVE);
        assertEquals(main.getString(R.string.menuFovourite), text(main, R.id.tvTypeList));
        list(main);
    }

    // Slides alone sends "slides", with video "video,slides", and the filter shows it again.
    @Test
    public void theMaterialSwitchesSendSlidesOrVideoAndSlides() throws Exception {
        main = TestSupport.startMain();
        list(main);
        openFilter();
        tap(R.id.swSlideOnly);
        tap(R.id.rContentAdvFilterApply);
        assertEquals("slides", Costanti.TYPE_MATERIAL);
        waitUntil(() -> list(main).getAdapter().getCount() == 5 && event(3).getEventid() == 102); // 104 has no slides
        openFilter();
        TestSupport.tap(main, R.id.rContentAdvFilterReset); // the material type goes too
        waitUntil(() -> list(main).getAdapter().getCount() == 5 && event(3).getEventid() == 104);
        openFilter();
        tap(R.id.swSlideOnly);
        tap(R.id.swVideo);
        tap(R.id.rContentAdvFilterApply);
        assertEquals("video,slides", Costanti.TYPE_MATERIAL);
        openFilter();
        assertTrue(((Switch) main.findViewById(R.id.swVideo)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.swSlideOnly)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.swAllMaterials)).isChecked());
    }

    // Removing one of two downloads leaves the other alone in the Downloads list.
    @Test
    public void removingADownloadLeavesTheOthersOnce() throws Exception {
        main = TestSupport.startMain();
        for (int id : new int[]{901, 902}) {
            Event ev = new Event();
            ev.setEventid(id);
            ev.setName("Download " + id);
            ev.setEventdate("15/03/21");
            new EventDBHelper(ctx).addEvent(ev);
            bundle(ev);
        }
        list(main);
        tap(R.id.lDownloadMaterials);
        int kept = event(list(main).getAdapter().getCount() - 1).getEventid();
        tapRow(0, R.id.imgRowSessionMore);
        tap(R.id.lRemove);
        assertEquals(1, list(main).getAdapter().getCount());
        assertEquals(kept, event(0).getEventid());
    }

    // Closing the advanced filter leaves it off the stack and shows the first page once.
    @Test
    public void closingTheAdvancedFilterShowsTheListOnce() throws Exception {
        main = TestSupport.startMain();
        int rows = list(main).getAdapter().getCount();
        openFilter();
        tap(R.id.imgHeaderClose);
        assertEquals(1, Costanti.myFragList.size());
        assertEquals(rows, list(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lvSession).getVisibility());
    }

    // The panel's certificate row opens the session's certificate.
    @Test
    public void thePanelsCertificateRowOpensTheCertificate() throws Exception {
        main = TestSupport.startMain();
        login();
        int i = find(e -> e.getPdffileurl() != null && !e.getPdffileurl().isEmpty());
        tapRow(i, R.id.imgRowSessionMore);
        tap(R.id.lCertificated);
        assertEquals(event(i).getPdffileurl(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    // The pathway detail's certificate row opens the pathway's certificate.
    @Test
    public void thePathwayCertificateRowOpensTheCertificate() throws Exception {
        main = TestSupport.startMain();
        tapRow(find(e -> e.getlPathway() != null && !e.getlPathway().isEmpty()), R.id.rowSession);
        PathwayDetailsFragment detail = TestSupport.firstPathway(main);
        tap(R.id.imgDetPathwayMore);
        tap(R.id.lPathwayCert);
        assertEquals(detail.pathway.getCertificate().getUrl(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    // A login asked for by the quiz starts the quiz again for the same session.
    @Test
    public void aLoginAskedForByTheQuizStartsItAgain() throws Exception {
        main = TestSupport.startMain();
        Event ev = event(find(e -> e.isEcmtestAvailable()));
        Quizcme quiz = Robolectric.buildActivity(Quizcme.class, new Intent(ctx, Quizcme.class).putExtra("evento", ev)).setup().get();
        TestSupport.login(quiz);
        TestSupport.waitUntilTimed(() -> shadowOf(quiz).peekNextStartedActivity() != null);
        Intent again = shadowOf(quiz).getNextStartedActivity();
        assertEquals(Quizcme.class.getName(), again.getComponent().getClassName());
        assertEquals(ev.getEventid(), ((Event) again.getParcelableExtra("evento")).getEventid());
    }

    // The ratings reach the server; afterwards the header arrow closes Settings.
    @Test
    public void anEvaluationIsSavedAndGivesTheBackArrowBack() throws Exception {
        main = TestSupport.startMain();
        login();
        int i = find(e -> e.isEvaluationAvailable());
        bundle(event(i)); // the panel offers the evaluation for a downloaded session
        tapRow(i, R.id.imgRowSessionMore);
        tap(R.id.lEvaluation);
        ListView questions = main.findViewById(R.id.lvEvaluation);
        waitUntil(() -> questions.getAdapter() != null);
        for (int q = 0; q < questions.getAdapter().getCount(); q++)
            questions.getAdapter().getView(q, null, questions).findViewById(R.id.imgRowQuestionsStar3).performClick();
        Button save = main.findViewById(R.id.bEvSave);
        save.performClick();
        waitUntil(() -> !save.isEnabled());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap(R.id.lContentSetting);
        tap(R.id.imgBack);
        assertEquals(1, Costanti.myFragList.size());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) assertFalse(f instanceof FragmentSettings);
    }

    // The detail screens' back arrow goes away with them, by back and by apply.
    @Test
    public void theFilterDetailsBackArrowGoesWithThem() throws Exception {
        main = TestSupport.startMain();
        list(main);
        openFilter();
        tap(R.id.lFilterTopic);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgHeaderLeftBack).getVisibility());
        tap(R.id.imgHeaderLeftBack);
        assertEquals(View.GONE, main.findViewById(R.id.imgHeaderLeftBack).getVisibility());
        tap(R.id.lFilterType);
        tap(R.id.rContentDettFilterApply);
        assertEquals(View.GONE, main.findViewById(R.id.imgHeaderLeftBack).getVisibility());
    }

    // Clearing the speaker search shows every row again.
    @Test
    public void clearingTheSpeakerSearchShowsEverySpeaker() throws Exception {
        main = TestSupport.startMain();
        list(main);
        openFilter();
        tap(R.id.lFilterPeople);
        RecyclerView rv = main.findViewById(R.id.fast_scroller_recycler);
        waitUntil(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        EditText search = main.findViewById(R.id.etSearchSpk);
        search.setText("no speaker is called this");
        shadowOf(Looper.getMainLooper()).idle();
        search.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) assertEquals(View.VISIBLE, rv.getChildAt(i).getVisibility());
    }
}
