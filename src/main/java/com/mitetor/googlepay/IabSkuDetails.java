/*
 * Reads one SKU's id, price in micros and currency code from the store's details JSON; missing
 * keys give an empty string or 0.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one SKU, built from the details JSON that the store returns.
 */
public class IabSkuDetails {
    String itemType;
    String sku;
    long priceAmountMicros;
    String priceCurrencyCode;

    public IabSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        // Micros are millionths of the currency unit: 4990000 stands for 4.99.
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
