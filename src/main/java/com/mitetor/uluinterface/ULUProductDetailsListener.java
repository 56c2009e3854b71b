package com.mitetor.uluinterface;

import com.mitetor.googlepay.ProductInfo;

import java.util.Map;

/**
 * Delivers product details as a String-keyed map of ProductInfo, or an error text.
 */
public interface ULUProductDetailsListener {
    void onProductDetails(Map<String, ProductInfo> productDetailsMap);
    void onError(String error);
}
