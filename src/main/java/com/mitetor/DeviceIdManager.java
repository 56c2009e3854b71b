/*
 * Keeps one shared instance that reads the Google advertising id and reports it to a listener; on
 * success the id is stored through UluUtils.setGaid before the listener hears of it.
 */
package com.mitetor;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mitetor.uluinterface.ULUDataListener;
import com.mitetor.utils.UluUtils;

/**
 * Fetches the Google advertising id on the caller's worker thread and keeps it as the gaid.
 */
public class DeviceIdManager {
    private static DeviceIdManager instance;
    private ULUDataListener listener;

    private DeviceIdManager() {
    }

    public static synchronized DeviceIdManager getInstance() {
        if (instance == null) {
            instance = new DeviceIdManager();
        }
        return instance;
    }

    public void requestDeviceId(Context context, ULUDataListener dataListener) {
        listener = dataListener;
        String id;
        try {
            // A blocking call that the Play services library refuses on the main thread; any
            // exception here, that one included, goes to onGetFail and leaves the stored gaid
            // unchanged.
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            listener.onGetFail(e.toString());
            return;
        }
        UluUtils.setGaid(id);
        listener.onGetSuccess(id);
    }

    public void release() {
        listener = null;
    }
}
