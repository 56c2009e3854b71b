/*
 * Wraps one purchase: the constructor parses the purchase JSON once, copies orderId, productId and
 * developerPayload into fields, and keeps the raw text and signature beside them. Text that is not
 * JSON throws JSONException, so no object is made.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase, built from the purchase JSON that the store returns and its signature.
 */
public class IabPurchase {
    String itemType;
    String orderId;
    String sku;
    String developerPayload;
    String originalJson;
    String signature;

    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string rather than null for a missing key, so these three
        // fields are never null.
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseData() {
        return originalJson;
    }

    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
