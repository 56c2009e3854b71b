/*
 * Drives the SDK's login dialogs as a player would, typing into EditText views and clicking by
 * view name, and checks the engine's onLoginComplete answer and the server's records. In that
 * answer elements 1 and 2 hold the uid, 3 the token and 4 the error text, empty on success; a
 * failure leaves 1 to 3 empty. Tests that need an existing account register it and log out first,
 * and platform.received is cleared before each tap so the answer read belongs to that tap.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mitetor.ULUManager;
import com.mitetor.ui.ULUMainActivity;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.ScreenAdapter;
import com.mitetor.view.LoadingDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mail login, register, guest login and forgot password, tapped through the SDK's dialogs. */
public class MailLoginTest extends GameTestBase {
    /**
     * Both passwords are ten characters, long enough to pass the length check that "short" fails.
     */
    private static final String MAIL = "ann@example.com";
    private static final String PASSWORD = "secret-one";
    private static final String NEW_PASSWORD = "secret-two";

    // ---- mail login ----

    @Test
    public void mailLoginCompletesWithTheAccountsUidAndToken() {
        launch();
        // Registering logs the new account in, so logout comes first to get the login dialog back.
        String uid = register(MAIL, PASSWORD)[1];
        logout();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        String[] done = logIn(login, MAIL, PASSWORD);
        assertEquals(uid, done[1]);
        // A mail login carries the uid the account got at register in both positions.
        assertEquals(uid, done[2]);
        assertFalse(done[3].isEmpty());
        assertEquals("", done[4]);
        assertFalse(login.isShowing());
        // Success closes the dialog and finishes the host activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void badMailAndShortPasswordOnlyToast() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        // No @ in the mail: refused locally with a toast.
        type(login, "editUserName", "ann.example.com");
        type(login, "editPassword", PASSWORD);
        click(login, "tv_login");
        assertEquals(string("ulu_error_mail"), toast());

        type(login, "editUserName", MAIL);
        // A five-character password is refused locally.
        type(login, "editPassword", "short");
        click(login, "tv_login");
        assertEquals(string("ulu_password_lenth"), toast());

        // Idling first lets any spinner a request would have shown appear, so the same-dialog
        // check means something.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(login, latestDialog()); // no request, so no loading spinner
        assertTrue(login.isShowing());
        assertFalse(host.isFinishing());
        assertNull(received("onLoginComplete"));
    }

    @Test
    public void wrongPasswordOrUnknownMailReportsTheServersText() {
        launch();
        register(MAIL, PASSWORD);
        logout();
        String text = string("ulu_user_password_null"); // 40003
        ULUMainActivity host = openLogin();
        // A wrong password fails with empty uid, uid and token and the server's text, which is
        // also toasted.
        assertArrayEquals(new String[] {"onLoginComplete", "", "", "", text}, logIn(latestDialog(), MAIL, "wrong-password"));
        assertEquals(text, toast());
        // Unlike the unreachable-server case, a server refusal finishes the host.
        assertTrue(host.isFinishing());

        openLogin();
        // An unknown mail gets the same text as a wrong password.
        assertArrayEquals(new String[] {"onLoginComplete", "", "", "", text},
                logIn(latestDialog(), "nobody@example.com", PASSWORD));
    }

    @Test
    public void aLoginTheServerNeverAnswersClosesTheSpinnerAndKeepsTheDialog() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        // Port 1 on the local host refuses connections, so the login request fails.
        HttpClient.baseUrl = "http://127.0.0.1:1";
        assertEquals(string("ulu_no_network"), logIn(login, MAIL, PASSWORD)[4]);
        // No LoadingDialog may still be showing among all dialogs shown so far.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof LoadingDialog && shown.isShowing());
        }
        // The login dialog stays up and the host alive, so the player can retry.
        assertTrue(login.isShowing());
        assertFalse(host.isFinishing());
    }

    @Test
    public void theLoginScreenIsScaledToTheDesignDpiWithoutRounding() {
        launch();
        DisplayMetrics metrics = openLogin().getResources().getDisplayMetrics();
        // Robolectric's screen is portrait, so the width is measured against the design dpi.
        assertEquals(metrics.widthPixels / (float) ScreenAdapter.designDpi, metrics.density, 0.0001f);
    }

    // ---- register ----

    @Test
    public void registerMakesAMailAccountAndLogsItIn() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        // The register link hides the login dialog and shows the register dialog.
        click(login, "tv_regiest");
        Dialog regist = latestDialog();
        assertFalse(login.isShowing());

        String[] done = register(regist, MAIL, PASSWORD, PASSWORD);
        assertFalse(done[1].isEmpty());
        // A register answers like a login: the same uid twice, a token and no error.
        assertEquals(done[1], done[2]);
        assertFalse(done[3].isEmpty());
        assertEquals("", done[4]);
        assertEquals(Integer.valueOf(32), server.bindMask(done[1])); // a mail account at the server
        assertFalse(regist.isShowing());
        assertTrue(host.isFinishing());
    }

    @Test
    public void registerRefusesWithoutAgreementOnDifferentPasswordsAndForATakenMail() {
        launch();
        // The mail is registered first so the final commit meets a taken mail.
        register(MAIL, PASSWORD);
        logout();
        openLogin();
        click(latestDialog(), "tv_regiest");
        Dialog regist = latestDialog();
        type(regist, "editUserName", MAIL);
        type(regist, "editPassword", PASSWORD);
        type(regist, "editPassword_sec", PASSWORD);
        // The agreement box starts unticked, so commit only toasts.
        click(regist, "tv_commit");
        assertEquals(string("ulu_please_agree_agreement"), toast());

        click(regist, "iv_check");
        // Agreement now ticked, but the second password differs.
        type(regist, "editPassword_sec", NEW_PASSWORD);
        click(regist, "tv_commit");
        assertEquals(string("ulu_password_inconsistent"), toast());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(regist, latestDialog()); // nothing was sent

        // Cleared so the onLoginComplete from the earlier register cannot break the assertNull at
        // the end.
        platform.received.clear();
        // The toast count, not the latest text, shows that a new toast arrived.
        int toasts = ShadowToast.shownToastCount();
        type(regist, "editPassword_sec", PASSWORD);
        click(regist, "tv_commit"); // the mail is taken: 40002
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // One more idle lets anything posted after the toast run before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string("ulu_user_regiested"), toast());
        assertTrue(regist.isShowing());
        // A taken mail keeps the register dialog and sends the engine no login answer.
        assertNull(received("onLoginComplete"));
    }

    // ---- guest login ----

    @Test
    public void guestContinuesPastTheBindPromptAndLogsIn() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        // A guest tap swaps the login dialog for the bind-mail prompt.
        click(login, "ll_guest");
        Dialog prompt = latestDialog();
        assertFalse(login.isShowing());
        // Continue on the prompt makes the login; the answer carries a guest uid twice and a
        // token.
        String[] done = logIn(() -> click(prompt, "tv_prompt_continue"));
        assertFalse(done[1].isEmpty());
        assertEquals(done[1], done[2]);
        assertFalse(done[3].isEmpty());
        assertEquals("", done[4]);
        assertFalse(prompt.isShowing());
        assertTrue(host.isFinishing());
        assertEquals(Integer.valueOf(0), server.bindMask(done[1])); // a guest account, nothing bound
    }

    @Test
    public void bindOnThePromptGoesBackToTheLoginDialog() {
        launch();
        openLogin();
        Dialog login = latestDialog();
        click(login, "ll_guest");
        Dialog prompt = latestDialog();
        // Bind closes the prompt and brings back the same login dialog, with no login made.
        click(prompt, "tv_prompt_bind");
        assertFalse(prompt.isShowing());
        assertTrue(login.isShowing());
        assertNull(received("onLoginComplete"));
    }

    @Test
    public void dontRemindThenTheNextGuestTapGoesStraightInToTheSameGuest() {
        launch();
        openLogin();
        click(latestDialog(), "ll_guest");
        Dialog prompt = latestDialog();
        // Ticks don't-remind before continuing, so later guest taps skip the prompt.
        click(prompt, "iv_check");
        String uid = logIn(() -> click(prompt, "tv_prompt_continue"))[1];
        logout();

        openLogin();
        Dialog login = latestDialog();
        // Prompts are counted over every dialog shown so far, before and after the second guest
        // tap.
        int prompts = promptsShown();
        String[] again = logIn(() -> click(login, "ll_guest"));
        assertEquals(prompts, promptsShown()); // no prompt this time
        assertEquals(uid, again[1]); // the device's guest account
        assertEquals("", again[4]);
    }

    // ---- forgot password ----

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsInWhileTheOldOneNoLongerDoes() {
        launch();
        String uid = register(MAIL, PASSWORD)[1];
        logout();
        openLogin();
        Dialog find = openFindPassword(MAIL);
        // The captcha is read from the server rather than from a mail.
        type(find, "verification_code", server.captchaFor(MAIL));
        type(find, "editPassword", NEW_PASSWORD);
        click(find, "tv_commit");
        waitFor(() -> string("ulu_change_success").equals(toast()));
        // Success closes the reset dialog and returns to login.
        assertFalse(find.isShowing());

        Dialog login = latestDialog(); // the login dialog again
        // The new password logs in as the same uid.
        assertEquals(uid, logIn(login, MAIL, NEW_PASSWORD)[1]);
        logout();
        openLogin();
        // The old password now gets the wrong-password text.
        assertEquals(string("ulu_user_password_null"), logIn(latestDialog(), MAIL, PASSWORD)[4]);
    }

    @Test
    public void wrongCaptchaOrAnUnreadableReplyToastsAndResendCountsDown() {
        launch();
        register(MAIL, PASSWORD);
        logout();
        openLogin();
        Dialog find = openFindPassword(MAIL);
        TextView resend = (TextView) view(find, "tv_resend");
        // tv_resend is the link and find_password_send the countdown text; while one is shown the
        // other is gone.
        TextView countdown = (TextView) view(find, "find_password_send");

        click(find, "tv_resend"); // within the server's minute: refused (40300)
        waitFor(() -> string("ulu_not_resend_email").equals(toast()));
        // A refused resend leaves the countdown hidden.
        assertEquals(View.GONE, countdown.getVisibility());

        // With the window at 0 the server accepts the resend at once.
        server.resendWindowMillis = 0;
        click(find, "tv_resend");
        waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, resend.getVisibility());
        int start = Integer.parseInt(countdown.getText().toString());
        // 60, or 59 if one tick already passed before the text was read.
        assertTrue(start == 60 || start == 59);
        // Advancing the main looper clock 30 seconds must take 30 off the countdown, for example
        // 60 to 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(String.valueOf(start - 30), countdown.getText().toString());
        // 31 more seconds passes the 60 in total, so the link returns and the countdown hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());

        // Read after the resend so it is the current captcha.
        String captcha = server.captchaFor(MAIL);
        type(find, "verification_code", captcha);
        type(find, "editPassword", NEW_PASSWORD);
        server.garbled.add("/api/member/user/resetPassword"); // after the resend's success, a reply that is not JSON
        int before = ShadowToast.shownToastCount();
        click(find, "tv_commit");
        waitFor(() -> ShadowToast.shownToastCount() > before);
        shadowOf(Looper.getMainLooper()).idle();
        // An unreadable reply gets the no-network text and keeps the dialog.
        assertEquals(string("ulu_no_network"), toast());
        assertTrue(find.isShowing());
        // Cleared so later replies are JSON again.
        server.garbled.clear();

        // Choosing between two fixed codes by the real one guarantees a wrong captcha.
        type(find, "verification_code", captcha.equals("000000") ? "111111" : "000000");
        type(find, "editPassword", NEW_PASSWORD);
        int toasts = ShadowToast.shownToastCount();
        click(find, "tv_commit"); // 40008
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong captcha keeps the dialog open for another try.
        assertEquals(string("ulu_code_failure"), toast());
        assertTrue(find.isShowing());

        // The right captcha still works after the failed tries; the new password typed earlier is
        // still in its field.
        type(find, "verification_code", captcha);
        click(find, "tv_commit");
        waitFor(() -> string("ulu_change_success").equals(toast()));
    }

    @Test
    public void forgotPasswordRefusesABadOrUnknownMail() {
        launch();
        openLogin();
        click(latestDialog(), "tv_find_password");
        Dialog forget = latestDialog();
        type(forget, "editUserName", "ann.example.com");
        // A mail without @ is refused locally.
        click(forget, "tv_commit");
        assertEquals(string("ulu_error_mail"), toast());

        type(forget, "editUserName", "nobody@example.com"); // 40006
        click(forget, "tv_commit");
        waitFor(() -> string("ulu_user_password_null").equals(toast()));
        // An unknown mail keeps the dialog and no captcha is issued for it.
        assertTrue(forget.isShowing());
        assertNull(server.captchaFor("nobody@example.com"));
    }

    // ---- helpers: what a person does on the dialogs ----

    private static void click(Dialog dialog, String id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test.
        assertTrue(view(dialog, id).performClick());
    }

    private static void type(Dialog dialog, String id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    /**
     * Counts dialogs holding tv_prompt_continue, across every dialog shown in the test, open or
     * not.
     */
    private static int promptsShown() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += view(d, "tv_prompt_continue") == null ? 0 : 1;
        }
        return n;
    }

    /** Runs the tap and returns the engine's next onLoginComplete. */
    private String[] logIn(Runnable tap) {
        // Cleared first so awaitReceived cannot return an answer from an earlier login.
        platform.received.clear();
        tap.run();
        return awaitReceived("onLoginComplete");
    }

    private String[] logIn(Dialog login, String mail, String password) {
        type(login, "editUserName", mail);
        type(login, "editPassword", password);
        return logIn(() -> click(login, "tv_login"));
    }

    private String[] register(Dialog regist, String mail, String password, String again) {
        // A new register dialog starts unticked, so this one click ticks the agreement.
        click(regist, "iv_check");
        type(regist, "editUserName", mail);
        type(regist, "editPassword", password);
        type(regist, "editPassword_sec", again);
        return logIn(() -> click(regist, "tv_commit"));
    }

    /** Registers through the login dialog; the account is then logged in. */
    private String[] register(String mail, String password) {
        openLogin();
        click(latestDialog(), "tv_regiest");
        String[] done = register(latestDialog(), mail, password, password);
        // Fails the calling test unless the register succeeded.
        assertEquals("", done[4]);
        return done;
    }

    /** The SDK's own logout, then the init refresh it starts is let finish. */
    private void logout() {
        ULUManager.getInstance().logout(ULUManager.getInstance().getUluListener());
        // onLogout must already be there when logout returns, so no wait is needed.
        assertNotNull(received("onLogout"));
        waitFor(() -> !latestDialog().isShowing());
    }

    /** Login dialog → forgot → mail → commit; returns the captcha + new password dialog. */
    private Dialog openFindPassword(String mail) {
        Dialog login = latestDialog();
        click(login, "tv_find_password");
        Dialog forget = latestDialog();
        assertFalse(login.isShowing());
        type(forget, "editUserName", mail);
        click(forget, "tv_commit");
        // The code dialog is known by having a verification_code view.
        waitFor(() -> view(latestDialog(), "verification_code") != null);
        assertFalse(forget.isShowing());
        // A captcha at the server shows the code was issued for this mail.
        assertNotNull(server.captchaFor(mail));
        return latestDialog();
    }
}
