/*
 * Drives the SDK's Google Play billing through the game platform bridge against a local server and
 * checks what the game hears back. Each test calls launch() and usually guestLogin() first. It
 * then issues platform.pay or platform.loadData and blocks on the matching onPayComplete or
 * onLoadDataComplete callback, whose second element is the answer. IabHelper's test hooks plant a
 * paid purchase or an owned, unconsumed purchase tied to a server order, and server.order reads
 * that order back to check who made it and whether it was verified. Orders are named in the order
 * they are made, so a test's first pay creates ULU1 and the next ULU2.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mitetor.ULUManager;
import com.mitetor.googlepay.IabBroadcastReceiver;
import com.mitetor.googlepay.IabHelper;
import com.mitetor.uluinterface.ULUcheckOrderListenter;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PayTest extends GameTestBase {
    /**
     * Store SKUs planted as owned purchases: GEM60 is accepted against order ULU1 in the tests
     * below, GEM300 is refused.
     */
    private static final String GEM60 = "com.zenretor.sangoku.gem60";
    private static final String GEM300 = "com.zenretor.sangoku.gem300";

    @Test
    public void loadDataAnswersEachItemsLocalStorePriceInWholeUnits() throws Exception {
        launch();
        // Items 1 and 3 share productId 101 and so get the same price; the reply is a JSON object
        // keyed by each item's id, not by its product.
        JSONObject items = new JSONObject(loadData("GetProductsInfo",
                "[{\"id\":1,\"productId\":\"101\"},{\"id\":2,\"productId\":\"102\"},{\"id\":3,\"productId\":\"101\"}]"));
        assertEquals("4", items.getJSONObject("1").getString("localPrice"));
        assertEquals("19", items.getJSONObject("2").getString("localPrice"));
        assertEquals("4", items.getJSONObject("3").getString("localPrice"));
    }

    @Test
    public void loadDataAnswersNullForOtherTypesBadJsonAndNoUsableItem() {
        launch();
        // Each call is one way to get null: a type other than GetProductsInfo, unparseable data,
        // items with id 0 or without a productId, and products 109 and 999, for which no price
        // comes back.
        assertNull(loadData("GetUserInfo", "[{\"id\":1,\"productId\":\"101\"}]"));
        assertNull(loadData("GetProductsInfo", "{not json"));
        assertNull(loadData("GetProductsInfo", "[{\"id\":0,\"productId\":\"101\"},{\"id\":2}]"));
        assertNull(loadData("GetProductsInfo", "[{\"id\":5,\"productId\":\"109\"}]"));
        assertNull(loadData("GetProductsInfo", "[{\"id\":6,\"productId\":\"999\"}]"));
    }

    @Test
    public void payMakesTheUsersOrderAtTheServerAndReportsTheUnpaidFlowAsCancelled() throws Exception {
        launch();
        // Element 1 of guestLogin's result is the new user's uid.
        String uid = guestLogin()[1];
        // With no paid purchase armed, the store flow ends unpaid and pay reports
        // ulu_pay_cancelled, yet the order already exists at the server: payId becomes
        // uluProductId and info becomes extraData.
        assertEquals(string("ulu_pay_cancelled"), pay(101, "extra-1"));
        JSONObject order = server.order("ULU1");
        assertEquals(uid, order.getString("uid"));
        assertEquals("101", order.getString("uluProductId"));
        assertEquals("extra-1", order.getString("extraData"));
        assertFalse(order.getBoolean("verified"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedAtTheServerConsumedAndReportedAsSuccess() throws Exception {
        launch();
        guestLogin();
        // Arms the next purchase to come back paid, so pay reports an empty message and the order
        // ends up verified.
        IabHelper.armPaidPurchase();
        assertEquals("", pay(103, "extra-1"));
        assertTrue(server.order("ULU1").getBoolean("verified"));
    }

    @Test
    public void payWithoutExtraDataOnlyToastsAndAProductTheStoreLacksFailsBeforeAnOrder() {
        launch();
        guestLogin();
        // An empty info argument stops pay at a toast; the assertNull on ULU1 below also shows
        // this call made no order.
        platform.pay(101, 1, "Gems", "", "4.99", "cb");
        assertEquals(string("ulu_order_error"), toast());
        // Product 109 fails with its own non-empty message, not the cancel text, before any order
        // is made.
        String failure = pay(109, "extra-1");
        assertFalse(failure.isEmpty());
        assertNotEquals(string("ulu_pay_cancelled"), failure);
        assertNull(server.order("ULU1"));
    }

    @Test
    public void aPendingPurchaseFoundAtPayStartIsVerifiedBeforeTheNewOrder() throws Exception {
        launch();
        guestLogin();
        pay(101, "extra-1");
        // Leaves GEM60 owned and unconsumed against ULU1; the next pay verifies it first and only
        // then makes ULU2 for product 102.
        IabHelper.addOwnedPurchase(GEM60, "ULU1");
        assertEquals(string("ulu_pay_cancelled"), pay(102, "extra-2"));
        assertTrue(server.order("ULU1").getBoolean("verified"));
        assertEquals("102", server.order("ULU2").getString("uluProductId"));
    }

    @Test
    public void aVerificationTheServerRefusesFailsThePayWithoutANewOrder() throws Exception {
        launch();
        guestLogin();
        pay(101, "extra-1");
        // The server refuses GEM300 against ULU1, so pay ends with ulu_no_network, ULU1 stays
        // unverified and no ULU2 is made.
        IabHelper.addOwnedPurchase(GEM300, "ULU1");
        assertEquals(string("ulu_no_network"), pay(101, "extra-2"));
        assertFalse(server.order("ULU1").getBoolean("verified"));
        assertNull(server.order("ULU2"));
    }

    @Test
    public void anEmptyVerificationReplyIsRetriedFourTimesAsTheClockMovesThenFails() {
        launch();
        guestLogin();
        pay(101, "extra-1");
        IabHelper.addOwnedPurchase(GEM60, "ULU1");
        // With the server stopped the verification reply is empty, and the SDK logs count==1 up to
        // count==4 under ULUGooglePay, one line per retry.
        server.stop();
        platform.received.clear();
        platform.pay(101, 1, "Gems", "extra-2", "4.99", "cb");
        // Each round waits for that retry's log line, checks nothing was reported yet, then
        // advances the main looper 5 seconds so the next step can run; only after the fourth round
        // does pay fail with ulu_no_network.
        for (int i = 1; i <= 4; i++) {
            String retry = "count==" + i;
            waitFor(() -> logged(retry));
            assertNull(received("onPayComplete"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(string("ulu_no_network"), awaitReceived("onPayComplete")[1]);
    }

    @Test
    public void checkOrderVerifiesAndConsumesAnOwnedPurchaseThenFindsNone() throws Exception {
        launch();
        guestLogin();
        pay(101, "extra-1");
        IabHelper.addOwnedPurchase(GEM60, "ULU1");
        // The first check verifies and consumes ULU1's owned purchase and answers true; the second
        // finds nothing owned and answers false.
        assertEquals("true", checkOrder());
        assertTrue(server.order("ULU1").getBoolean("verified"));
        assertEquals("false", checkOrder());
    }

    @Test
    public void thePlayPurchasesUpdatedBroadcastVerifiesAnOwnedPurchase() {
        launch();
        guestLogin();
        pay(101, "extra-1");
        IabHelper.addOwnedPurchase(GEM60, "ULU1");
        // The broadcast alone starts verification; waitFor polls until the server records ULU1 as
        // verified.
        activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION_PURCHASES_UPDATED));
        waitFor(() -> server.order("ULU1").optBoolean("verified"));
    }

    private String pay(int payId, String info) {
        // Clearing received first makes awaitReceived return this call's onPayComplete, not one
        // from an earlier pay in the same test; element 1 is the message, empty on success.
        platform.received.clear();
        platform.pay(payId, 1, "Gems", info, "4.99", "cb");
        return awaitReceived("onPayComplete")[1];
    }

    private String loadData(String type, String data) {
        // Same pattern as pay; element 1 is the JSON reply, or null.
        platform.received.clear();
        platform.loadData(type, data);
        return awaitReceived("onLoadDataComplete")[1];
    }

    private String checkOrder() {
        // An AtomicReference holds the answer so it can be set from whatever thread runs the
        // listener, and waitFor polls until it is set; failures get a fail: prefix so they never
        // equal true or false.
        AtomicReference<String> answer = new AtomicReference<>();
        ULUManager.getInstance().checkOrder(new ULUcheckOrderListenter() {
            @Override
            public void onCheckOrderSuccess(boolean state) {
                answer.set(String.valueOf(state));
            }

            @Override
            public void onCheckOrderFail(String msg) {
                answer.set("fail: " + msg);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * True only for an exact message match among the logs under the ULUGooglePay tag.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULUGooglePay")) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }
}
