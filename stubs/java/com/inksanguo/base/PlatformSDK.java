/* Stand-in for the game engine's PlatformSDK: keeps the data the platform sets and records the callbacks the game would receive. */
package com.inksanguo.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PlatformSDK {

    private static final String TAG = "Engine";

    public enum ACCOUNT_SOURCE {
        ANDROID_MIX(3);

        private final int id;

        ACCOUNT_SOURCE(int id) {
            this.id = id;
        }

        public int get_id() {
            return id;
        }
    }

    public final Map<String, String> data = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());

    public abstract void login(boolean autoExit, String source, String extraInfo);

    public abstract void pay(int payId, int count, String title, String info, String money, String callbackInfo);

    public abstract void loadData(String type, String data);

    public void onEvent(String event, String[] args) {
        Log.i(TAG, "onEvent " + event + " " + Arrays.toString(args));
    }

    public void setData(String key, String value) {
        data.put(key, value);
        Log.i(TAG, "setData " + key + "=" + value);
    }

    public String getPayCode(int payId) {
        return String.valueOf(payId);
    }

    public void onLoginComplete(String uid, String userName, String token, String error) {
        record("onLoginComplete", uid, userName, token, error);
    }

    public void onLogout() {
        record("onLogout");
    }

    public void onPayComplete(String result) {
        record("onPayComplete", result);
    }

    public void onLoadDataComplete(String json) {
        record("onLoadDataComplete", json);
    }

    private void record(String method, String... args) {
        String[] entry = new String[args.length + 1];
        entry[0] = method;
        System.arraycopy(args, 0, entry, 1, args.length);
        received.add(entry);
        Log.i(TAG, method + " " + Arrays.toString(args));
    }
}
