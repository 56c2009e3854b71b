package com.mitetor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DeviceUtils {

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An application meta-data value as an int; 0 when it is missing.
     */
    public static int getMetaDataInt(Context context, String key) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? 0 : metaData.getInt(key, 0);
    }

    /**
     * An application meta-data value as text; "" when it is missing.
     */
    public static String getMetaValue(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The device language tag, e.g. en-US.
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /**
     * md5 of the object's key=value pairs sorted by key and joined with &, followed by the
     * timestamp.
     */
    public static String sign(JSONObject object, long timestamp) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key).append("=").append(object.opt(key));
        }
        builder.append(timestamp);
        return UluUtils.md5(builder.toString());
    }
}
