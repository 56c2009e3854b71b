/*
 * Callback with one no-argument onComplete notification.
 */
package com.mitetor.uluinterface;

public interface ULUActionListener {
    void onComplete();
}
