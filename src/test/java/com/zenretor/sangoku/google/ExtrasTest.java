/*
 * Covers the SDK's extras on a launched game: banner dialogs, the floating button and its menus,
 * push messages and the crash handler. Private FloatWindow views are read by reflection through
 * floatView, and touches are built by tap. Shared lists such as WorkManager's finished list
 * outlive a test, so tests note their size first and look only past it.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mitetor.ULUManager;
import com.mitetor.googlepush.ULUFirebaseMessagingService;
import com.mitetor.ui.WebviewActivity;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.view.BannerDialog;
import com.mitetor.view.FloatWindow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ExtrasTest extends GameTestBase {

    @Test
    public void bannersShowOneAfterAnotherAndClosingTheLastFinishesTheActivity() {
        launch();
        // A separate plain activity hosts the banners, so its finishing can be checked apart from
        // the game activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ULUManager.getInstance().getBanner(host);
        waitFor(() -> latestDialog() instanceof BannerDialog);
        Dialog banner = latestDialog();
        ImageView image = (ImageView) view(banner, "ulu_banner_image");
        // The image arrives asynchronously; waitFor keeps idling until the drawable is a bitmap.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(first != null && view(banner, "pb_load").getVisibility() == View.GONE);

        image.performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/event/1", page.getStringExtra("url"));

        view(banner, "ulu_banner_close").performClick();
        // Closing the first banner loads the next into the same ImageView; a different bitmap
        // shows the swap happened.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
        assertTrue(banner.isShowing() && !host.isFinishing());
        image.performClick();
        // The second banner opens nothing when tapped.
        assertNull(shadowOf(host).getNextStartedActivity());

        view(banner, "ulu_banner_close").performClick();
        assertFalse(banner.isShowing());
        assertTrue(host.isFinishing());
    }

    @Test
    public void noBannersOrNoServerFinishesTheActivityWithoutADialog() {
        launch();
        // An empty banner list must finish the host without a dialog; latestDialog may be an
        // earlier dialog, so only that it is not showing is checked.
        server.banners.clear();
        Activity empty = Robolectric.buildActivity(Activity.class).setup().get();
        ULUManager.getInstance().getBanner(empty);
        waitFor(empty::isFinishing);
        assertFalse(latestDialog().isShowing());

        // Port 1 on the local host refuses connections, so the banner request fails as if offline
        // and a no-network toast appears.
        HttpClient.baseUrl = "http://127.0.0.1:1";
        Activity offline = Robolectric.buildActivity(Activity.class).setup().get();
        ULUManager.getInstance().getBanner(offline);
        waitFor(offline::isFinishing);
        assertFalse(latestDialog().isShowing());
        assertEquals(string("ulu_no_network"), toast());
    }

    @Test
    public void floatButtonShowsAgainAfterTheWindowIsDestroyedAndMadeAgain() {
        launch();
        ULUManager.getInstance().showFloadView();
        // The window singleton is destroyed and set up again on the game activity; showFloadView
        // must then show the new button.
        FloatWindow.getInstance().destroy();
        FloatWindow.getInstance().init(activity, null);
        ULUManager.getInstance().showFloadView();
        assertTrue(floatView("floatButton").isShown());
    }

    @Test
    public void floatButtonTapOpensTheMenuWhichOpensTheUserCenter() {
        launch();
        guestLogin();

        ULUManager.getInstance().showFloadView();
        View button = floatView("floatButton");
        assertTrue(button.isShown());
        // A plain tap with no move hides the button and shows one of the two side menus.
        tap(button, 0);
        assertFalse(button.isShown());
        shownMenu().performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The user-center link needs a logged-in user, hence the guest login first.
        assertTrue(page.getStringExtra("url").startsWith(server.baseUrl() + "/usercenter?"));
    }

    @Test
    public void floatButtonHidesToTheHalfIconDragsWithoutMenuAndCloses() {
        launch();
        ULUManager.getInstance().showFloadView();
        View button = floatView("floatButton");
        // Advancing the main looper clock five seconds lets the delayed auto-hide run, after which
        // a half icon on one side replaces the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(button.isShown());
        View half = shownHalf();
        half.performClick();
        assertTrue(button.isShown());
        assertFalse(half.isShown());

        // Dragging 300 pixels left moves the button instead of opening a menu.
        tap(button, -300);
        assertTrue(button.isShown());
        assertNull(shownMenu());

        tap(button, 0);
        shownMenu().performClick();
        // Without a logged-in user the menu only toasts and starts nothing.
        assertEquals(string("ulu_no_user"), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((View) shownMenu().getParent()).findViewById(ResourceUtils.getViewId("iv_float")).performClick();
        // The iv_float tap next to the menu folds the menu back into the button.
        assertTrue(button.isShown());
        assertNull(shownMenu());

        ULUManager.getInstance().closeFloadView();
        assertFalse(button.isShown());
        assertNull(shownMenu());
        assertNull(shownHalf());
    }

    @Test
    public void pushTokenIsShownAndADataMessageRunsTheWorker() {
        launch();
        // launch must have toasted the Firebase token in the msg_token_fmt format.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(ShadowToast.showedToast(
                activity.getString(ResourceUtils.getStringId("msg_token_fmt"), token)));

        List<String> finished = WorkManager.getInstance().finished;
        int before = finished.size();
        // A data message with an event key must run ULUWorker, which shows up in the finished list
        // as its class name and Success.
        deliver("from", "sender", "event", "gift");
        waitFor(() -> finished.size() > before);
        assertEquals("com.mitetor.googlepush.ULUWorker:Success", finished.get(before));
    }

    @Test
    public void aNotificationOnlyMessageIsOnlyLogged() throws InterruptedException {
        List<String> finished = WorkManager.getInstance().finished;
        int before = finished.size();
        // gcm.notification.body is how a notification payload's body arrives in the extras; with
        // no data keys nothing should be enqueued.
        deliver("from", "sender", "gcm.notification.body", "Hello");
        assertTrue(logged("ULUFirebaseMessagingService", "Message Notification Body: Hello"));
        // A short sleep gives a worker, if one had been started, time to finish before the count
        // is compared.
        Thread.sleep(200);
        assertEquals(before, finished.size());
    }

    @Test
    public void anUncaughtExceptionAfterInitIsLoggedWithoutAToastInProductionThenHandedOn() throws InterruptedException {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before launch so the SDK's crash handler, set up during init, finds this one
        // as the handler to hand on to; GameTestBase restores the real default afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        launch();
        Thread crashing = new Thread(() -> {
            throw new RuntimeException("boom");
        });
        crashing.setDaemon(true);
        crashing.start();
        waitFor(() -> logged("ULUCrashHandler", "boom"));
        // The sleep and a main-looper idle let any toast the handler posted appear before checking
        // that none says boom.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("boom"));
        crashing.join(10000);
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    private static void deliver(String... extras) {
        Bundle bundle = new Bundle();
        // Extras come as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        Intent intent = new Intent().putExtras(bundle);
        // Builds the messaging service with the intent and runs onStartCommand, which is how the
        // message is delivered here.
        Robolectric.buildService(ULUFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses one pixel inside the view's top-left corner and lifts at 100 ms; a nonzero moveX
     * adds a move at 50 ms and lifts that many pixels to the side, so 0 is a tap and -300 a
     * leftward drag.
     */
    private static void tap(View view, int moveX) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        if (moveX != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at[0] + 1 + moveX, at[1] + 1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at[0] + 1 + moveX, at[1] + 1, 0));
    }

    private static View shownMenu() {
        return firstShown("leftMenu", "rightMenu");
    }

    private static View shownHalf() {
        return firstShown("halfLeftIcon", "halfRightIcon");
    }

    /**
     * Returns the first named view that is shown, or null when none is.
     */
    private static View firstShown(String... fields) {
        for (String name : fields) {
            View view = floatView(name);
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Reads a private View field from the current FloatWindow singleton; a missing field fails the
     * test with an AssertionError.
     */
    private static View floatView(String name) {
        try {
            Field field = FloatWindow.class.getDeclaredField(name);
            field.setAccessible(true);
            return (View) field.get(FloatWindow.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
