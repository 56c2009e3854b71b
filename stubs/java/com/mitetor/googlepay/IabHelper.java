/* Stand-in for Google Play billing's IabHelper: answers from the store price list on the classpath and a static list of owned purchases. */
package com.mitetor.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Owned purchases belong to the Play account, so they outlive any one helper.
    private static final List<IabPurchase> owned = new ArrayList<IabPurchase>();
    private static boolean paidArmed;
    private static int orderCounter;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, IabPurchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    public static class IabException extends Exception {
        private static final long serialVersionUID = 1L;

        public IabException(String message) {
            super(message);
        }
    }

    /**
     * The public key is ignored here, whereas Google's IabHelper keeps it to check the signature
     * of each purchase it returns.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /**
     * Setup always reports success on the main thread without binding to the Play billing service,
     * which Google's IabHelper does before any other call can work.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        log("startSetup");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * The query runs on the calling thread and only the listener is posted; with moreSkus null no
     * details come back, whereas Google's IabHelper queries on a worker thread and also fetches
     * details for owned SKUs.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabException {
        checkNotDisposed();
        final Inventory inv = new Inventory();
        synchronized (owned) {
            for (IabPurchase p : owned) {
                inv.addPurchase(p);
            }
        }
        // The price list holds only in-app products, so subscription SKUs are never found.
        if (querySkuDetails && moreSkus != null) {
            JSONArray prices = loadPriceList();
            for (String sku : moreSkus) {
                for (int i = 0; i < prices.length(); i++) {
                    JSONObject entry = prices.optJSONObject(i);
                    if (entry != null && sku.equals(entry.optString("productId"))) {
                        try {
                            inv.addSkuDetails(new IabSkuDetails(ITEM_TYPE_INAPP, entry.toString()));
                        } catch (JSONException e) {
                            throw new IabException("Bad price entry: " + e.getMessage());
                        }
                    }
                }
            }
        }
        log("queryInventory: " + inv.getPurchaseSkus().size() + " owned, "
                + inv.getSkuDetailsMap().size() + " details");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * No Play purchase screen is shown: the outcome is posted at once, cancelled unless
     * armPaidPurchase ran first, unlike Google's flow, which finishes through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnPurchaseFinishedListener listener, String extraData) throws IabException {
        checkNotDisposed();
        boolean paid;
        synchronized (owned) {
            paid = paidArmed;
            paidArmed = false;
        }
        if (!paid) {
            log("launchPurchaseFlow " + sku + ": canceled");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFinished(new IabResult(-1005, "User canceled."), null);
                }
            });
            return;
        }
        final IabPurchase purchase = newOwnedPurchase(act.getPackageName(), sku, extraData);
        log("launchPurchaseFlow " + sku + ": paid " + purchase.getOrderId());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // launchPurchaseFlow answers directly, so no flow is ever pending here.
        return false;
    }

    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener)
            throws IabException {
        checkNotDisposed();
        boolean removed = false;
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseData().equals(purchase.getPurchaseData())) {
                    owned.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        final IabResult result = removed
                ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                : new IabResult(8, "Item not owned");
        log("consume " + purchase.getSku() + ": " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() throws IabException {
        disposed = true;
        log("disposed");
    }

    /** Test hook: the next launchPurchaseFlow is paid. */
    public static void armPaidPurchase() {
        synchronized (owned) {
            paidArmed = true;
        }
    }

    /** Test hook: puts an owned, unconsumed purchase on the account. */
    public static IabPurchase addOwnedPurchase(String sku, String developerPayload) {
        String pkg = "";
        Context app = android.app.ActivityThread.currentApplication();
        if (app != null) {
            pkg = app.getPackageName();
        }
        return newOwnedPurchase(pkg, sku, developerPayload);
    }

    /** Test hook: clears owned purchases and the armed flag. */
    public static void reset() {
        synchronized (owned) {
            owned.clear();
            paidArmed = false;
        }
    }

    private static IabPurchase newOwnedPurchase(String packageName, String sku, String payload) {
        synchronized (owned) {
            orderCounter++;
            try {
                JSONObject o = new JSONObject();
                o.put("orderId", "GPA." + orderCounter);
                o.put("packageName", packageName);
                o.put("productId", sku);
                o.put("purchaseTime", System.currentTimeMillis());
                o.put("purchaseState", 0);
                o.put("developerPayload", payload);
                o.put("purchaseToken", UUID.randomUUID().toString());
                IabPurchase p = new IabPurchase(ITEM_TYPE_INAPP, o.toString(), "");
                owned.add(p);
                return p;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONArray loadPriceList() throws IabException {
        InputStream in = IabHelper.class.getResourceAsStream("/store_price_list.json");
        if (in == null) {
            throw new IabException("store_price_list.json not on the classpath");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IabException("Cannot read store price list: " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void checkNotDisposed() throws IabException {
        if (disposed) {
            throw new IabException("IabHelper was disposed of");
        }
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
