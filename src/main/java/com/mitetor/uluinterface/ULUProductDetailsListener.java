package com.mitetor.uluinterface;

import com.mitetor.googlepay.IabSkuDetails;

import java.util.Map;

/**
 * Delivers product details as a String-keyed map of IabSkuDetails, or an error text.
 */
public interface ULUProductDetailsListener {
    void onProductDetails(Map<String, IabSkuDetails> productDetailsMap);
    void onError(String error);
}
