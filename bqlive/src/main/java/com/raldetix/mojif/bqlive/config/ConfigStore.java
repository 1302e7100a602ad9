/*
 * Static helpers read and write int, long and String values in private Android SharedPreferences
 * files, opened through BQLive's application context. Each type has a full form taking file name,
 * key and default, plus a short form using the "BQLiveConfig" file.
 */
package com.raldetix.mojif.bqlive.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetix.mojif.bqlive.BQLive;

public class ConfigStore {

	/**
	 * The file is fetched again on every call; nothing is cached in this class.
	 */
	private static SharedPreferences getPrefs(String name) {
		return BQLive.getApplicationContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	public static int getInt(String key) {
		// A missing key returns -1, so a stored -1 cannot be told apart from an absent one.
		return getInt("BQLiveConfig", key, -1);
	}

	public static int getInt(String name, String key, int defaultValue) {
		SharedPreferences prefs = getPrefs(name);
		return prefs.getInt(key, defaultValue);
	}
	
	public static long getLong(String name, String key, long defaultValue) {
		SharedPreferences prefs = getPrefs(name);
		return prefs.getLong(key, defaultValue);
	}
	
	public static long getLong(String key) {
		return getLong("BQLiveConfig", key, -1L);
	}

	public static String getString(String name, String key, String defaultValue) {
		SharedPreferences prefs = getPrefs(name);
		return prefs.getString(key, defaultValue);
	}
	
	public static String getString(String key) {
		// Short-form string reads return null when the key is absent, so callers must check for
		// null.
		return getString("BQLiveConfig", key, null);
	}

	public static void putInt(String name, String key, int value) {
		SharedPreferences prefs = getPrefs(name);
		// commit() writes synchronously and blocks the calling thread until the value is stored.
		prefs.edit().putInt(key, value).commit();
	}

	public static void putInt(String key, int value) {
		putInt("BQLiveConfig", key, value);
	}

	public static void putLong(String name, String key, long value) {
		SharedPreferences prefs = getPrefs(name);
		prefs.edit().putLong(key, value).commit();
	}
	
	public static void putLong(String key, long value) {
		putLong("BQLiveConfig", key, value);
	}

	public static void putString(String name, String key, String value) {
		SharedPreferences prefs = getPrefs(name);
		prefs.edit().putString(key, value).commit();
	}
	
	public static void putString(String key, String value) {
		putString("BQLiveConfig", key, value);
	}

}
