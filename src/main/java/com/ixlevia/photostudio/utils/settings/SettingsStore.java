/*
 * Wraps one private SharedPreferences file in which every value is a string. The constructor
 * writes the defaults for keys not yet present. The typed getters and setters convert flags and
 * numbers to and from that string form. Several methods are alternative names for the same read or
 * write.
 */
package com.ixlevia.photostudio.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

/**
 * String-valued settings kept in SharedPreferences. Flags are stored as "1" / "0"; numbers are
 * parsed from their string form. Keys missing from the store get their value from the defaults
 * when the store is created.
 */
public class SettingsStore {
	private final SharedPreferences prefs;

	public SettingsStore(Context context, String prefsName, DefaultSettings defaults) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only absent keys are filled, so a value already stored is never overwritten by its
		// default. All writes go out together in one apply.
		for (Pair<String, String> pair : defaults.getDefaultSettings()) {
			if (!prefs.contains(pair.first)) {
				editor.putString(pair.first, pair.second);
			}
		}
		editor.apply();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public String getValue(String key) {
		return getString(key);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, "0");
	}

	public boolean getBoolean(String key, String defaultValue) {
		// Only the exact string "1" is true. "0", any other text, or a missing key whose default
		// is not "1" all give false.
		return "1".equals(prefs.getString(key, defaultValue));
	}

	public boolean isEnabled(String key) {
		return getBoolean(key);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		// The long is cast down, so a stored number beyond int range wraps instead of failing. For
		// example, "4294967297" gives 1.
		return (int) getLong(key, defaultValue);
	}

	public long getLong(String key) {
		return getLong(key, 0);
	}

	private long getLong(String key, long defaultValue) {
		try {
			// Long.parseLong(null) throws NumberFormatException, so a missing key also falls back
			// to the default, as do "", "1.5" and text with spaces.
			return Long.parseLong(prefs.getString(key, null));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void setValue(String key, String value) {
		setString(key, value);
	}

	public void putString(String key, String value) {
		setString(key, value);
	}

	public void put(String key, String value) {
		setString(key, value);
	}

	public void setBoolean(String key, boolean value) {
		setString(key, value ? "1" : "0");
	}

	public void setInt(String key, int value) {
		setString(key, String.valueOf(value));
	}

	public void putInt(String key, int value) {
		setInt(key, value);
	}

	public void putLong(String key, long value) {
		setString(key, String.valueOf(value));
	}
}
