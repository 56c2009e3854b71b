/* Stand-in for AppsFlyerLib: records the dev key, tracking start and tracked events; the AppsFlyer id is made once per installation. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;

    /** Names of the events passed to trackEvent, in order. */
    public final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private Application application;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener) {
        this.devKey = devKey;
        // The listener is kept but never called here, while the AppsFlyer SDK delivers conversion
        // data to it.
        this.conversionListener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    public void startTracking(Application application) {
        this.application = application;
        Log.i(TAG, "startTracking " + (application == null ? null : application.getPackageName()));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only records and logs the name; nothing is sent, unlike the SDK, which reports events to
        // its servers.
        trackedEvents.add(eventName);
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
