/*
 * Thin static wrappers over one private SharedPreferences file that hold no state of their own.
 * Every call fetches the file again through the given Context, so any Context of the app works.
 * Writes go through commit(), which stores the change before returning, so a read made right after
 * a write already sees the new value.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in the SharedPreferences file "settings". Value keys hold strings and
 * read "none" when missing; state keys hold booleans and read false when missing.
 */
public class SettingsState {

	/**
	 * All keys of all callers share this one file, so two features that use the same key name
	 * overwrite each other.
	 */
	private static final String FILE_NAME = "settings";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getValueByKey(Context context, String key) {
		return getValueByKey(context, key, "none");
	}

	public static String getValueByKey(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void setValueByKey(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean getStateByKey(Context context, String key) {
		return getStateByKeyDefault(context, key, false);
	}

	/**
	 * A missing key gives defaultValue. A key that was stored as a string, for example through
	 * setValueByKey, makes getBoolean throw ClassCastException.
	 */
	public static boolean getStateByKeyDefault(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void setStateByKey(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns a HashSet copy (callers cast it), or null when the key is missing and the default
	 * is null.
	 */
	public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
		return new HashSet<String>(getPreferences(context).getStringSet(key, defaultValue));
	}

	public static void setStringSet(Context context, String key, Set<String> values) {
		// The values are copied before they are stored, so later changes to the caller's set do
		// not reach the stored entry.
		getPreferences(context).edit().putStringSet(key, new HashSet<String>(values)).commit();
	}
}
