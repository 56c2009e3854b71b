/* Stand-in for Firebase Analytics: one instance per process, keeping the context it was created with. */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
            Log.i("FirebaseAnalytics", "initialized for " + context.getPackageName());
        }
        return instance;
    }
}
