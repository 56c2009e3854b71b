/*
 * Product query callback: success delivers a list of ULUProduct, failure a message.
 */
package com.mitetor.uluinterface;

import com.mitetor.Bean.ULUProduct;

import java.util.List;

public interface ULUGetProductListener {
    void onQuerySuccess(List<ULUProduct> productList);

    void onQueryFail(String msg);
}
