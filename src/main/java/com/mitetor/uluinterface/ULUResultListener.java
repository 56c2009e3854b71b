/*
 * Callback with a no-argument success and a failure carrying an error text.
 */
package com.mitetor.uluinterface;

public interface ULUResultListener {
    void onSuccess();
    void onFailure(String error);
}
