/*
 * Checks SDK init, both through a full launch and by calling ULUManager.init directly on a plain
 * activity, where initListener records each init answer as success or fail with its message. The
 * login and logout callbacks are left empty because these tests never log in.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.backend.BackendServer;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.UluUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InitTest extends GameTestBase {
    private final List<String> answers = new ArrayList<>();

    private final ULUListener initListener = new ULUListener() {
        public void onInitSuccess() {
            answers.add("success");
        }

        public void onInitFail(String msg) {
            answers.add("fail:" + msg);
        }

        public void onLoginSuccess(ULUUser user) {
        }

        public void onLoginFail(String msg) {
        }

        public void onLogoutSuccess() {
        }

        public void onLogoutFail(String msg) {
        }
    };

    @Test
    public void launchingMainActivityInitsTheSdkFromTheServerConfig() {
        launch();
        assertEquals("onInitSuccess: SDK init success!", engineLog("onInit"));
        // A launch must leave the gaid, auth code and server addresses filled from the server
        // config, with guest, Facebook and Google login all enabled.
        assertTrue(UluUtils.getGaid().length() > 0);
        assertTrue(UluUtils.getAuthCode().length() > 0);
        assertEquals(server.baseUrl(), HttpClient.baseUrl);
        assertEquals(server.baseUrl() + "/usercenter", HttpClient.userCenterUrl);
        assertEquals(server.baseUrl() + "/community", HttpClient.communityUrl);
        assertTrue(UluUtils.isGuestLogin() && UluUtils.isFacebookLogin() && UluUtils.isGoogleLogin());
    }

    @Test
    public void anEmptyClientIdFailsInitAndBillingStillSettles() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ULUManager.getInstance().init(game, "", initListener);
        // Read right after init without waiting, so an empty client id fails at once on the
        // calling thread.
        assertEquals("fail:" + string("ulu_no_client_id"), answers.get(0));
        // Waiting until the manager holds this activity lets the rest of init finish; the size
        // check then shows no second answer came.
        waitFor(() -> ULUManager.getInstance().getActivity() == game);
        assertEquals(1, answers.size());
    }

    @Test
    public void aGameTheServerDoesNotKnowFailsInit() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A game id the server does not know ends with the no-network text, the same as an
        // unreadable reply.
        ULUManager.getInstance().init(game, "999", initListener);
        waitFor(() -> !answers.isEmpty());
        assertEquals("fail:" + string("ulu_no_network"), answers.get(0));
    }

    @Test
    public void aConfigReplyThatIsNotJsonFailsInit() {
        // garbled makes the server answer this path with text that is not JSON.
        server.garbled.add("/v2/api/member/config/getInitConfig");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ULUManager.getInstance().init(game, BackendServer.GAME_ID, initListener);
        waitFor(() -> !answers.isEmpty());
        assertEquals("fail:" + string("ulu_no_network"), answers.get(0));
    }

    @Test
    public void configProbesArePolledUntilTheGameCloses() throws Exception {
        launch();
        waitFor(() -> server.probeCount() >= 2);
        controller.pause().stop().destroy();
        // The first sleep lets a probe already in flight finish; the count must then stay still
        // for another 1.5 seconds.
        Thread.sleep(1500);
        int polled = server.probeCount();
        Thread.sleep(1500);
        assertEquals(polled, server.probeCount());
    }
}
