/*
 * Process-wide wrapper around one private SharedPreferences file. initialize must run once with a
 * Context before any getInstance call, because getInstance returns null until then and a second
 * initialize throws IllegalStateException. All writes go through one shared Editor and commit
 * immediately, so each put is written to storage synchronously before it returns.
 */
package com.zentebex.dignosis.settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

	private static AppPreferences instance = null;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;

	private AppPreferences(Context context) {
		prefs = context.getSharedPreferences(SettingsKeys.PREFS_NAME,
				SettingsKeys.MODE_PRIVATE);
		editor = prefs.edit();
		editor.apply();
	}

	public static AppPreferences getInstance() {
		return instance;
	}

	/**
	 * The lock stops two threads from both creating an instance; getInstance reads the field
	 * without locking.
	 */
	public static void initialize(Context context) {
		synchronized (AppPreferences.class) {
			if (instance == null) {
				instance = new AppPreferences(context);

			} else {
				throw new IllegalStateException("Singleton instance already exists.");
			}
		}
	}

	/**
	 * Removes every key in this preferences file.
	 */
	public void clearAll() {
		editor.clear();
		editor.commit();
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void putFloat(String key, float value) {
		editor.putFloat(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}
}
