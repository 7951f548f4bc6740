/*
 * Drives the account screens of MainActivity under Robolectric, using TestSupport's helpers and
 * SchoolServer's answers. Each test starts the app, waits for the session list to fill and opens
 * Settings. It then taps views, types into fields and waits for the texts that the asynchronous
 * answers leave. The tests cover the field checks made before any request, the server's success
 * and error messages, and the intents Settings starts. Costanti.tokenUser and Costanti.myFragList
 * are read directly to see what login, logout and back leave behind.
 */
package com.brivenor.eso;

import static com.brivenor.eso.TestSupport.tap;
import static com.brivenor.eso.TestSupport.top;
import static com.brivenor.eso.TestSupport.waitUntil;
import static com.brivenor.eso.TestSupport.waitUntilTimed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivenor.eso.stubs.SchoolServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 and 9: login, forgot password and registration against the stand-in; Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainActivity main;

    @Before
    public void openSettings() throws Exception {
        // Waiting for lvSession rows first means Settings opens over a loaded list, not while the
        // first list request is still running.
        main = TestSupport.startMain();
        waitUntil(() -> ((ListView) main.findViewById(R.id.lvSession)).getAdapter().getCount() > 0);
        tap(main, R.id.lContentSetting);
    }

    /**
     * Looks the id up in the fragment on top of the stack, so it resolves in whichever screen the
     * last tap opened.
     */
    private String text(int id) {
        return TestSupport.text(top().getView(), id);
    }

    /**
     * Sets the text directly, with no key events; the forms read their fields only when the send
     * button is tapped.
     */
    private void type(int id, String text) {
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    /**
     * The registration form reports its checks in an AlertDialog, one message per line, so they
     * are read from there and not from a text view.
     */
    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginAndForgotPasswordCheckTheirFieldsAndShowTheServersAnswers() throws Exception {
        // Login and forgot password share bSendRegister and the etFirstName and etLastName ids,
        // which hold the e-mail and the password here. An empty e-mail is reported before an empty
        // password.
        tap(main, R.id.tvLogin);
        tap(main, R.id.bSendRegister);
        assertEquals(main.getString(R.string.email_empty_message), text(R.id.textViewresult));
        type(R.id.etFirstName, "user@example.com");
        tap(main, R.id.bSendRegister);
        assertEquals(main.getString(R.string.password_empty_message), text(R.id.textViewresult));
        type(R.id.etLastName, "wrong");
        tap(main, R.id.bSendRegister);
        // The answer comes asynchronously, hence waitUntil; a refused login must leave the token
        // empty.
        waitUntil(() -> text(R.id.textViewresult).equals("Wrong e-mail or password"));
        assertTrue(TextUtils.isEmpty(Costanti.tokenUser));

        tap(main, R.id.bForgotPass);
        tap(main, R.id.bSendRegister);
        assertEquals("Email mancante", text(R.id.tvResponsePass));
        type(R.id.etFirstName, "nobody@example.com");
        tap(main, R.id.bSendRegister);
        // An unknown address and a registered one get different answers, each shown in
        // tvResponsePass.
        waitUntil(() -> text(R.id.tvResponsePass).equals("No account has the e-mail nobody@example.com"));
        type(R.id.etFirstName, "user@example.com");
        tap(main, R.id.bSendRegister);
        waitUntil(() -> text(R.id.tvResponsePass).equals("The instructions to set a new password were sent to user@example.com"));
    }

    @Test
    public void registrationChecksEveryFieldThenTheNewUserLogsIn() throws Exception {
        tap(main, R.id.tvLogin);
        tap(main, R.id.bRegister);
        waitUntil(() -> top() instanceof FragmentRegister && top().getView().isShown());
        tap(main, R.id.bSendRegister);
        String all = "";
        // Each missing field adds its message and a newline in this order, so the expected text
        // ends with a newline too.
        for (int msg : new int[] {R.string.firstname_empty_msg, R.string.lastname_empty_msg, R.string.email_empty_msg,
                R.string.password_empty_msg, R.string.timezone_empty_msg, R.string.authorization_missing}) all += main.getString(msg) + "\n";
        assertEquals(all, dialog());

        type(R.id.etFirstName, "Ann");
        type(R.id.etLastName, "Lee");
        type(R.id.etEmail, "ann@example.com");
        type(R.id.etPassword, "pw1");
        // The timezone at index 3 and the first authorization box complete the form, so the
        // differing repeat password is the only message left.
        type(R.id.etRepeatPassword, "pw2");
        ((Spinner) top().getView().findViewById(R.id.sTimeZone)).setSelection(3);
        ((CheckBox) top().getView().findViewById(R.id.chbAuth1)).setChecked(true);
        tap(main, R.id.bSendRegister);
        assertEquals(main.getString(R.string.password_not_equals) + "\n", dialog());
        type(R.id.etRepeatPassword, "pw1");
        SchoolServer.page("registration", 200); // an error page in place of the server's answer
        tap(main, R.id.bSendRegister);
        waitUntil(() -> text(R.id.tvResultRegistration).equals("Error"));
        SchoolServer.reset();
        tap(main, R.id.bSendRegister);
        waitUntil(() -> text(R.id.tvResultRegistration).equals("Welcome Ann, your account is ready: you can log in now"));
        // Sending the same form a second time meets the account just created, so the duplicate
        // address is refused.
        tap(main, R.id.bSendRegister);
        waitUntil(() -> text(R.id.tvResultRegistration).equals("The e-mail ann@example.com is already registered"));
        tap(main, R.id.tvUrlPrivacy);
        assertEquals(main.getString(R.string.url_privacy), shadowOf(main).getNextStartedActivity().getDataString());

        // Back leaves registration for the login form, whose two fields now take the new account's
        // e-mail and password. The timed wait covers the login and the return to Settings.
        main.onBackPressed();
        type(R.id.etFirstName, "ann@example.com");
        type(R.id.etLastName, "pw1");
        tap(main, R.id.bSendRegister);
        waitUntilTimed(() -> top() instanceof FragmentSettings && text(R.id.tvLogin).equals("Ann Lee: logout"));
    }

    @Test
    public void theTopicsEntrysLoginLeavesSettingsLoggedInAndLogoutForgetsTheStoredLogin() throws Exception {
        // Asking for favourite topics while logged out leads through the login form; after login
        // the topics screen opens with its list adapter set.
        tap(main, R.id.tvSetFavourite);
        TestSupport.login(main);
        waitUntilTimed(() -> top() instanceof SettingFavouriteTopics
                && ((ExpandableListView) top().getView().findViewById(R.id.listExpFavourite)).getExpandableListAdapter() != null);
        main.onBackPressed();
        assertTrue(top() instanceof FragmentSettings);
        assertEquals("Demo User: logout", text(R.id.tvLogin));

        // Tapping the label while logged in logs out: the label returns to its string, the token
        // becomes null, and favourite topics asks for login again.
        tap(main, R.id.tvLogin);
        assertEquals(main.getString(R.string.tvLogin), text(R.id.tvLogin));
        assertNull(Costanti.tokenUser);
        tap(main, R.id.tvSetFavourite);
        assertTrue(top() instanceof FragmentLogin);
        // The restarted app is checked only after its list loads, so the title read is the one
        // that list sets.
        main = TestSupport.startMain();
        waitUntil(() -> ((ListView) main.findViewById(R.id.lvSession)).getAdapter().getCount() > 0);
        assertEquals(main.getString(R.string.menuEdu), TestSupport.text(main, R.id.tvTypeList));
    }

    @Test
    public void settingsSendTheContactMailOpenThePrivacyPageAndShowTheVersion() throws Exception {
        tap(main, R.id.tvSendEmail);
        // The mail intent is read from the started intent's EXTRA_INTENT, where a chooser carries
        // it; its action and first recipient are checked.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@learning-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(main, R.id.tvHandling);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.learning-portal.example/pages/privacy", page.getDataString());
        assertEquals("Version:1.0(1)", text(R.id.tvVersion));
    }
}
