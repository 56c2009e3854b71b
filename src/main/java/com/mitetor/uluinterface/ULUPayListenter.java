/*
 * Payment callback: success gets an order number, and failure gets the order number and an error
 * text.
 */
package com.mitetor.uluinterface;

public interface ULUPayListenter {
    void onPaySuccess(String orderNo);

    void onPayFail(String orderNo,String error);

}
