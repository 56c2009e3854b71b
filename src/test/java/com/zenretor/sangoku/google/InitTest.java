package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitetor.ULUManager;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.UluUtils;

import org.junit.Test;

public class InitTest extends GameTestBase {

    @Test
    public void launchingMainActivityInitsTheSdkFromTheServerConfig() {
        launch();
        assertEquals("onInitSuccess: SDK init success!", engineLog("onInit"));
        assertEquals(server.baseUrl(), HttpClient.baseUrl);
        assertEquals(server.baseUrl() + "/usercenter", HttpClient.logUrl);
        assertEquals(server.baseUrl() + "/community", HttpClient.proxyUrl);
        assertTrue(UluUtils.isGuestLogin() && UluUtils.isFacebookLogin() && UluUtils.isGoogleLogin());
        assertEquals("100010", UluUtils.getClientId());
        assertTrue(UluUtils.getGaid().length() > 0);
    }
}
