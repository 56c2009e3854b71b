/*
 * Shared setup for the SDK tests: each test starts a fresh BackendServer and clears the SDK
 * singletons, then launch builds MainActivity and waits for the engine's onInit log. Asynchronous
 * work is observed through waitFor, which pumps the main looper until a condition holds, and the
 * engine's answers are read from UluPlatform's received list and the HY_Ulu log. @After stops
 * polling and the server and restores the default uncaught-exception handler saved in @Before.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mitetor.ULUManager;
import com.mitetor.backend.BackendServer;
import com.mitetor.googlepay.IabHelper;
import com.mitetor.googlepay.ULUGooglePay;
import com.mitetor.ui.ULUMainActivity;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.PollingManager;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.view.FloatWindow;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend stand-in and launches MainActivity as Android does; the SDK's singletons are
 * cleared between tests because Robolectric keeps static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected UluPlatform platform;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startServer() throws Exception {
        // Saved so a test that replaces the default handler cannot leak it into later tests.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        clearStatic(ULUManager.class, "instance");
        clearStatic(ULUGooglePay.class, "instance");
        clearStatic(FloatWindow.class, "instance");
        IabHelper.reset();
        server = BackendServer.start();
        // Only the init config address points at this server; launch's init then fills
        // HttpClient.baseUrl and the other addresses from the config it returns, which also undoes
        // a test's change to baseUrl.
        HttpClient.initConfigUrl = server.baseUrl() + "/v2/api/member/config/getInitConfig";
    }

    @After
    public void stopServer() {
        // Polling is stopped before the server so no probe goes to a server that is gone.
        PollingManager.getInstance().stopPolling();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Sets a static field to null by reflection; a name that does not exist fails setup with
     * NoSuchFieldException.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Launches MainActivity and waits until the SDK's init has answered the engine. */
    protected void launch() {
        // setup() runs create, start, postCreate, resume and visible, as Android does on launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        platform = (UluPlatform) activity.getPlatformSDK();
        waitFor(() -> engineLog("onInit") != null);
    }

    /** The last line UluPlatform logged that starts with the prefix, or null. */
    protected static String engineLog(String prefix) {
        String found = null;
        // Scans every HY_Ulu line and keeps overwriting, so the newest match wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HY_Ulu")) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, letting worker threads and the server answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds with an AssertionError; each pass idles the main looper so
        // posted callbacks run, checks, then sleeps 10 ms for other threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The last engine callback of that name, or null. */
    protected String[] received(String name) {
        List<String[]> all = platform.received;
        // Locks the list during a backward scan, so the newest entry whose element 0 is the name
        // is found.
        synchronized (all) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i)[0].equals(name)) {
                    return all.get(i);
                }
            }
        }
        return null;
    }

    protected String[] awaitReceived(String name) {
        waitFor(() -> received(name) != null);
        // Looks again after the wait, so a newer callback of that name that came meanwhile is
        // returned instead.
        return received(name);
    }

    /** Starts the activity that `from` asked Android to start. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the started activity is of another class; when nothing was started the null
        // intent throws instead.
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The engine asks for login; ULUMainActivity opens with the login dialog. */
    protected ULUMainActivity openLogin() {
        // Starting login leaves an intent for ULUMainActivity on the game activity, which
        // startNext then launches.
        platform.login(true, "", "");
        return startNext(activity, ULUMainActivity.class);
    }

    /** Guest in the login dialog, continue past the bind-mail prompt; the engine's login answer. */
    protected String[] guestLogin() {
        openLogin();
        // Each click relies on the dialog it needs being the latest shown: first the login dialog,
        // then the bind prompt it opens.
        view(latestDialog(), "ll_guest").performClick();
        view(latestDialog(), "tv_prompt_continue").performClick();
        return awaitReceived("onLoginComplete");
    }

    protected static View view(Dialog dialog, String id) {
        // A dialog without that view gives null, which promptsShown in MailLoginTest counts on.
        return dialog.findViewById(ResourceUtils.getViewId(id));
    }

    protected static View view(Activity activity, String id) {
        return activity.findViewById(ResourceUtils.getViewId(id));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(String name) {
        return ULUManager.getInstance().getActivity().getString(ResourceUtils.getStringId(name));
    }
}
