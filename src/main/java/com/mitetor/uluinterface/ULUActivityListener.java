/*
 * Callback interface with one method that is handed an Activity.
 */
package com.mitetor.uluinterface;

import android.app.Activity;

public interface ULUActivityListener {
    void onActivityReady(Activity activity);
}
