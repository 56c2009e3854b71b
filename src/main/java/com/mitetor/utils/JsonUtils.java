/*
 * Typed reads from a JSONObject that fall back to the given default only when the key is absent. A
 * present key whose value cannot be converted still throws JSONException. Example: optInt on {}
 * returns the default, while on {"count":"x"} it throws.
 */
package com.mitetor.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 当 JSONObject 没有 key 时，提供默认值
     */
    public static final int optInt(JSONObject jsonObject, String key, int defaultValue) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getInt(key) : defaultValue;
    }

    public static final float optFloat(JSONObject jsonObject, String key, float defaultValue) throws JSONException {
        // Read as a double and narrowed to float, so digits beyond float precision are dropped.
        return jsonObject.has(key) ? (float) jsonObject.getDouble(key) : defaultValue;
    }

    public static final String optString(JSONObject jsonObject, String key, String defaultValue) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : defaultValue;
    }

    public static final long optLong(JSONObject jsonObject, String key, long defaultValue) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getLong(key) : defaultValue;
    }

    public static final boolean optBoolean(JSONObject jsonObject, String key, boolean defaultValue) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getBoolean(key) : defaultValue;
    }
}
