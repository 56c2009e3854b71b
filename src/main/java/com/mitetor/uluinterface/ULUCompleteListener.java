/*
 * Callback with a single no-argument onComplete notification.
 */
package com.mitetor.uluinterface;

public interface ULUCompleteListener {
    void onComplete();
}
