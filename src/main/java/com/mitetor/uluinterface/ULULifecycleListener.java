/*
 * Callback with start and finish notifications and an error notification carrying a message.
 */
package com.mitetor.uluinterface;

public interface ULULifecycleListener {
    void onStart();
    void onError(String msg);
    void onFinish();
}
