/*
 * Covers the user center in its web form (WebviewActivity) and its native form
 * (UserCenterActivity), plus the customer service page. The web tests read what the SDK pushed
 * into the page from the WebView's last loaded javascript: URL. They call methods of the page's
 * bridge object, registered as user, by reflection. The native tests click the bind, unbind, mail
 * and logout labels, answer the Google or Facebook activity started for result, and wait for the
 * label text, a toast and server.bindMask to change. Binding Google sets 16 in the server's mask,
 * Facebook 2 and mail 32.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mitetor.ULUManager;
import com.mitetor.ui.ULUMainActivity;
import com.mitetor.ui.UserCenterActivity;
import com.mitetor.ui.WebviewActivity;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.UluUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserCenterTest extends GameTestBase {

    @Test
    public void webUserCenterGetsTheUserSignsInWithGoogleAndLogsOut() throws Exception {
        launch();
        String[] login = guestLogin();
        // In updatePlayerData's array, roleId comes first and roleName second; enterServer carries
        // the serverId at index 3, and all three show up in the page's getUserInfo.
        platform.onEvent("updatePlayerData", new String[] {"1001", "Liu Bei", "1700000000", "1", "3", "12",
                "5000", "88", "7", "Shu", "2", "General"});
        platform.onEvent("enterServer", new String[] {"", "", "", "s9", "Chengdu"});
        // With a user logged in, login(false, ...) opens the web user center instead of the login
        // dialog.
        platform.login(false, "", "");
        WebviewActivity web = startNext(activity, WebviewActivity.class);
        WebView page = (WebView) view(web, "user_webview");
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(server.baseUrl() + "/usercenter?"));

        // Finishing the load of the page's own URL makes the SDK call getUserInfo in the page;
        // login[1] is the uid and login[3] the token.
        page.getWebViewClient().onPageFinished(page, url);
        JSONObject info = jsArgument(page, "getUserInfo");
        assertEquals(login[1], info.getString("uid"));
        assertEquals(login[3], info.getString("token"));
        assertEquals("1001", info.getString("roleId"));
        assertEquals("Liu Bei", info.getString("roleName"));
        assertEquals("s9", info.getString("serverId"));

        // googleClick on the bridge starts Google sign-in, and the result reaches the page through
        // setGoogleLoginData with the id and the EXTRA_ID_TOKEN value.
        callPage(page, "googleClick");
        answer(web, googleAccount("g-7"));
        JSONObject google = jsArgument(page, "setGoogleLoginData");
        assertEquals("g-7", google.getString("googleAccessId"));
        assertEquals("gtok", google.getString("googleAccessToken"));

        // The bridge's logout clears the user and closes the page, so the next login opens the
        // login dialog again.
        callPage(page, "logout");
        assertNotNull(received("onLogout"));
        assertEquals("", UluUtils.getUid());
        assertTrue(web.isFinishing());
        platform.login(false, "", "");
        startNext(activity, ULUMainActivity.class);
        assertTrue(ULUManager.getInstance().getmLoginDialog().isShowing());
    }

    @Test
    public void withoutAUserOnlyCustomerServiceOpensAndOnlyConfigPagesGetTheUserInfo() throws Exception {
        launch();
        // Without a user, the user center event only toasts ulu_no_user and starts no activity.
        platform.onEvent("onClickOpenSDKUserCenter", new String[0]);
        assertEquals(string("ulu_no_user"), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        platform.onEvent("onClickOpenSDKCustomerService", new String[0]);
        WebviewActivity web = startNext(activity, WebviewActivity.class);
        WebView page = (WebView) view(web, "user_webview");
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(server.baseUrl() + "/community?"));
        // A finished load of another URL, here the policy page, pushes nothing: the last loaded
        // URL is still the community URL.
        page.getWebViewClient().onPageFinished(page, server.baseUrl() + "/policy/policyen.html");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // Without a user, getUserInfo still carries clientId but no loginType.
        page.getWebViewClient().onPageFinished(page, url);
        JSONObject info = jsArgument(page, "getUserInfo");
        assertEquals("100010", info.getString("clientId"));
        assertFalse(info.has("loginType"));
    }

    @Test
    public void thePageBlocksMixedContentSurvivesLinksNoAppOpensAndClosesItsPopupOnComingHome() {
        launch();
        platform.onEvent("onClickOpenSDKCustomerService", new String[0]);
        WebviewActivity web = startNext(activity, WebviewActivity.class);
        WebView page = (WebView) view(web, "user_webview");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        // With checkActivities(true), Robolectric throws when an intent has no activity to handle
        // it. So a true result from shouldOverrideUrlLoading, with the activity not finishing,
        // shows the unknown scheme was handled in place.
        shadowOf(web.getApplication()).checkActivities(true);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "nosuchapp://open"));
        assertFalse(web.isFinishing());

        // A popup window request carrying a WebViewTransport opens a dialog; the next ordinary
        // http link is left to the WebView (false) and closes that popup.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()), 0, page.new WebViewTransport());
        page.getWebChromeClient().onCreateWindow(page, false, true, open);
        Dialog popup = latestDialog();
        assertTrue(popup.isShowing());
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void nativeUserCenterShowsTheBindStateBindsGoogleAndFacebookAndLogsOut() {
        launch();
        String uid = guestLogin()[1];
        UserCenterActivity center = openNativeUserCenter();
        // The version label and the unbound Google label are read before any binding.
        assertEquals("2.0.03", label(center, "ulu_version"));
        assertEquals(string("ulu_go_bind"), label(center, "tv_go_binder_google"));

        view(center, "tv_go_binder_google").performClick();
        answer(center, googleAccount("g-7"));
        // The label changes to ulu_go_unbinder only after the server answers, so the test polls it
        // before reading the mask and the toast.
        waitFor(() -> label(center, "tv_go_binder_google").equals(string("ulu_go_unbinder")));
        assertEquals(16, (int) server.bindMask(uid));
        assertEquals(string("ulu_bind_success"), toast());

        bindFacebook(center, "fb-1");
        waitFor(() -> label(center, "tv_go_binder_facebook").equals(string("ulu_go_unbinder")));
        // 18 is Google's 16 plus Facebook's 2; mail is still unbound.
        assertEquals(18, (int) server.bindMask(uid));
        assertEquals(string("ulu_go_bind"), label(center, "tv_bind_mail"));

        view(center, "tv_logout").performClick();
        assertNotNull(received("onLogout"));
        assertEquals("", UluUtils.getUid());
        assertTrue(center.isFinishing());
    }

    @Test
    public void unbindAsksFirstAndOnlyAConfirmedUnbindReachesTheServer() {
        launch();
        String uid = guestLogin()[1];
        UserCenterActivity center = openNativeUserCenter();
        bindFacebook(center, "fb-1");
        waitFor(() -> label(center, "tv_go_binder_facebook").equals(string("ulu_go_unbinder")));

        view(center, "tv_go_binder_facebook").performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ULUManager.getInstance().getProgressDialogUsercenter().isShowing());
        assertEquals(2, (int) server.bindMask(uid));

        view(center, "tv_go_binder_facebook").performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> label(center, "tv_go_binder_facebook").equals(string("ulu_go_bind")));
        assertEquals(0, (int) server.bindMask(uid));
        assertEquals(string("ulu_rmbind_success"), toast());
    }

    @Test
    public void aBindTheServerRefusesToastsAndLeavesTheState() {
        launch();
        // Logs fb-1 in directly at the server before the guest exists, so the later bind of fb-1
        // to the guest is refused: a toast other than ulu_bind_success, mask 0, label unchanged.
        HttpClient.sendJsonPost("{\"loginType\":3,\"accessId\":\"fb-1\",\"accessToken\":\"t\"}", HttpClient.loginUrl, false);
        String uid = guestLogin()[1];
        UserCenterActivity center = openNativeUserCenter();

        bindFacebook(center, "fb-1");
        waitFor(() -> toast() != null);
        assertNotEquals(string("ulu_bind_success"), toast());
        assertEquals(0, (int) server.bindMask(uid));
        assertEquals(string("ulu_go_bind"), label(center, "tv_go_binder_facebook"));
    }

    @Test
    public void mailIsBoundWithTheMailedCaptchaAndThenItsPasswordCanBeChanged() {
        launch();
        String uid = guestLogin()[1];
        UserCenterActivity center = openNativeUserCenter();
        // The mail flow runs twice in this test, so resendWindowMillis is zeroed before the first
        // run.
        server.resendWindowMillis = 0;

        view(center, "tv_bind_mail").performClick();
        fillCaptchaForms("liu@example.com", "password1");
        // Once mail is bound, the label becomes ulu_find_password and the mask is 32; the same
        // label then leads to the password change.
        waitFor(() -> label(center, "tv_bind_mail").equals(string("ulu_find_password")));
        assertEquals(32, (int) server.bindMask(uid));

        view(center, "tv_bind_mail").performClick();
        fillCaptchaForms("liu@example.com", "password2");
        waitFor(() -> string("ulu_change_success").equals(toast()));
        // Mail login sends the MD5 of the password, so a code 0 reply proves password2 is now the
        // stored one.
        String login = "{\"loginType\":2,\"mail\":\"liu@example.com\",\"password\":\"" + UluUtils.md5("password2") + "\"}";
        assertTrue(HttpClient.sendJsonPost(login, HttpClient.loginUrl, false).contains("\"code\":0"));
    }

    private static UserCenterActivity openNativeUserCenter() {
        // setup() takes the activity to resumed, and waiting until the progress dialog is hidden
        // lets its labels show the server's bind state.
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(() -> !ULUManager.getInstance().getProgressDialogUsercenter().isShowing());
        return center;
    }

    private static String label(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static Intent googleAccount(String id) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, "liu@gmail.com")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "gtok");
    }

    private static void bindFacebook(UserCenterActivity center, String id) {
        view(center, "tv_go_binder_facebook").performClick();
        answer(center, new Intent().putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fbtok"));
    }

    private static void answer(Activity from, Intent result) {
        // Unlike SessionLoginTest's helper, this one always answers RESULT_OK and does not check
        // the request code.
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, result);
    }

    /** Types the mail, waits for the captcha form, then types the server's captcha and the password. */
    private void fillCaptchaForms(String mail, String password) {
        Dialog ask = latestDialog();
        ((EditText) view(ask, "editUserName")).setText(mail);
        view(ask, "tv_commit").performClick();
        // The captcha form appears only after the server answers the mail step, so the test polls
        // for its field; captchaFor reads the code the server issued for that mail.
        waitFor(() -> view(latestDialog(), "verification_code") != null);
        Dialog form = latestDialog();
        ((EditText) view(form, "verification_code")).setText(server.captchaFor(mail));
        ((EditText) view(form, "editPassword")).setText(password);
        view(form, "tv_commit").performClick();
    }

    private static void callPage(WebView page, String method) throws Exception {
        // Looks up the object registered as user and calls its public no-argument method;
        // setAccessible lets the call through even when that object's class is not public.
        Object user = shadowOf(page).getJavascriptInterface("user");
        Method call = user.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(user);
    }

    private static JSONObject jsArgument(WebView page, String function) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        // The argument is a JSON string literal holding JSON, so it is tokenized once into a
        // String and parsed again; javascript:getUserInfo("{\"uid\":\"7\"}") yields the string
        // {"uid":"7"} and then that object.
        String prefix = "javascript:" + function + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        return new JSONObject((String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue());
    }
}
