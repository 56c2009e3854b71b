/*
 * Exercises the SDK's login dialog and session handling: Google and Facebook sign-in, their
 * cancellations and errors, auto-login from a saved session, and logout. Robolectric plays the
 * provider sign-in. A click on the dialog's button starts an activity for result on the host
 * ULUMainActivity, and answer() checks its request code and feeds back a result the test builds.
 * Each login ends in onLoginComplete, whose elements are the callback name, the uid twice, the
 * access token, and an error text that is empty on success. server.bindMask reads which providers
 * the server has bound to a uid.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mitetor.ULUManager;
import com.mitetor.ui.ULUMainActivity;
import com.mitetor.utils.UluUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SessionLoginTest extends GameTestBase {

    /**
     * Takes the next activity started for result from the given activity, fails unless it used the
     * expected request code, and delivers the result back to it.
     */
    private void answer(Activity from, int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(from).receiveResult(started.intent, resultCode, data);
    }

    private static Intent google(String id) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@gmail.com")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-" + id).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Player");
    }

    /**
     * The Google button on the dialog opened by openLogin is answered with request code 10000, and
     * the host must be finishing once login completes.
     */
    private String[] loginWithGoogle(String id) {
        platform.received.clear();
        ULUMainActivity host = openLogin();
        view(latestDialog(), "ll_google_login").performClick();
        answer(host, 10000, Activity.RESULT_OK, google(id));
        String[] done = awaitReceived("onLoginComplete");
        assertTrue(host.isFinishing());
        return done;
    }

    private void logout() {
        // Logout finishes asynchronously; the test waits until the stored auth code has changed.
        String authCode = UluUtils.getAuthCode();
        ULUManager.getInstance().logout(ULUManager.getInstance().getUluListener());
        waitFor(() -> !authCode.equals(UluUtils.getAuthCode()));
    }

    @Test
    public void googleLoginSignsInAtTheServerAndTheSameAccountKeepsItsUid() {
        launch();
        String[] first = loginWithGoogle("g-100");
        String uid = first[1];
        // A first Google login sets 16 in the server's mask for the new uid.
        assertArrayEquals(new String[]{"onLoginComplete", uid, uid, UluUtils.getAccessToken(), ""}, first);
        assertEquals(Integer.valueOf(16), server.bindMask(uid));

        logout();
        // Signing in again with the same Google id keeps the uid but gets a new access token; a
        // different id gets a different uid.
        String[] again = loginWithGoogle("g-100");
        assertEquals(uid, again[1]);
        assertNotEquals(first[3], again[3]);

        logout();
        assertNotEquals(uid, loginWithGoogle("g-101")[1]);
    }

    @Test
    public void cancelledGoogleSignInReportsFailureAndKeepsTheDialog() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        view(login, "ll_google_login").performClick();
        // A cancelled sign-in is reported as a failure with an empty uid and token and the
        // ulu_no_network text. The same text shows as a toast, and the dialog stays up for another
        // try.
        answer(host, 10000, Activity.RESULT_CANCELED, new Intent());
        String text = string("ulu_no_network");
        assertArrayEquals(new String[]{"onLoginComplete", "", "", "", text}, awaitReceived("onLoginComplete"));
        assertEquals(text, toast());
        assertTrue(login.isShowing());
    }

    @Test
    public void facebookLoginSignsInAtTheServer() {
        launch();
        ULUMainActivity host = openLogin();
        view(latestDialog(), "ll_faccebook_login").performClick();
        // Facebook sign-in is started with request code 64206 and sets 2 in the mask.
        answer(host, 64206, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-7").putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        String[] done = awaitReceived("onLoginComplete");
        String uid = done[1];
        assertArrayEquals(new String[]{"onLoginComplete", uid, uid, UluUtils.getAccessToken(), ""}, done);
        assertEquals(Integer.valueOf(2), server.bindMask(uid));
        assertTrue(host.isFinishing());
    }

    @Test
    public void cancelledFacebookSignInReportsNothingAndAnErrorReportsItsText() {
        launch();
        ULUMainActivity host = openLogin();
        Dialog login = latestDialog();
        view(login, "ll_faccebook_login").performClick();
        answer(host, 64206, Activity.RESULT_CANCELED, null);
        // Idling the main looper runs anything the cancel posted, so the assertNull shows a
        // cancelled Facebook sign-in reports nothing at all.
        shadowOf(host.getMainLooper()).idle();
        assertNull(received("onLoginComplete"));
        assertTrue(login.isShowing());

        view(login, "ll_faccebook_login").performClick();
        // An error extra is passed through verbatim as the error text.
        answer(host, 64206, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "permission denied"));
        assertArrayEquals(new String[]{"onLoginComplete", "", "", "", "permission denied"}, awaitReceived("onLoginComplete"));
    }

    @Test
    public void savedSessionAutoLogsInAndLogoutSwitchesAccount() {
        launch();
        String uid = loginWithGoogle("g-300")[1];

        platform.received.clear();
        // With true as the first argument and a saved session, the dialog shown has no tv_login,
        // and login completes with the same uid and the stored token.
        platform.login(true, "", "");
        ULUMainActivity host = startNext(activity, ULUMainActivity.class);
        assertNull(view(latestDialog(), "tv_login"));
        String[] auto = awaitReceived("onLoginComplete");
        assertArrayEquals(new String[]{"onLoginComplete", uid, uid, UluUtils.getAccessToken(), ""}, auto);
        assertTrue(host.isFinishing());

        // Logout fires onLogout and empties the stored uid and token, so the next login(false,
        // ...) shows the form with tv_login.
        logout();
        assertNotNull(received("onLogout"));
        assertEquals("", UluUtils.getUid());
        assertEquals("", UluUtils.getAccessToken());

        platform.login(false, "", "");
        startNext(activity, ULUMainActivity.class);
        assertTrue(latestDialog().isShowing());
        assertTrue(view(latestDialog(), "tv_login").isShown());
    }

    @Test
    public void autoLoginWithATokenTheServerDoesNotKnowLogsOutAndFails() {
        launch();
        loginWithGoogle("g-400");
        // Replaces the stored token with one the server never issued.
        UluUtils.setAccessToken("token-from-elsewhere");

        platform.received.clear();
        platform.login(true, "", "");
        ULUMainActivity host = startNext(activity, ULUMainActivity.class);
        // Auto-login with that token fails with ulu_no_network. It also logs the user out and
        // clears the stored uid and token, and the host still finishes.
        String[] failed = awaitReceived("onLoginComplete");
        assertArrayEquals(new String[]{"onLoginComplete", "", "", "", string("ulu_no_network")}, failed);
        assertNotNull(received("onLogout"));
        assertEquals("", UluUtils.getUid());
        assertEquals("", UluUtils.getAccessToken());
        assertTrue(host.isFinishing());
    }
}
