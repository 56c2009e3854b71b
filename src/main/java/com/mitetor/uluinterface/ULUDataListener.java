/*
 * Callback for a fetch outcome, with a message string for both success and failure.
 */
package com.mitetor.uluinterface;

public interface ULUDataListener {
    void onGetSuccess(String msg);
    void onGetFail(String msg);
}
