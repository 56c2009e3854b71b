// Stand-in for the Facebook SDK's AppEventsLogger: logs events with android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only writes to the log; nothing is sent to Facebook.
        Log.i(TAG, packageName + " event " + eventName + " " + parameters);
    }
}
