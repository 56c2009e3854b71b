/*
 * Callback with start and stop notifications plus a boolean readiness query.
 */
package com.mitetor.uluinterface;

public interface ULUSessionListener {
    void onStart();
    void onStop();
    public boolean isReady();
}
