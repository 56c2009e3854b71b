/*
 * Wraps the private SharedPreferences file named "ULU" in typed getters and setters. Each put
 * opens its own editor and applies asynchronously. Missing keys read as "" for strings, 0 for
 * ints, or the caller's default for booleans.
 */
package com.mitetor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

	private Context context;
	private SharedPreferences prefs;
	private String prefsName = "ULU";
	private SharedPreferences.Editor editor;

	public PreferenceHelper(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}


}
