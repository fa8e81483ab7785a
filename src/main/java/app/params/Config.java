/*
 * Holds one process-wide static map of settings kept as strings. Typed getters read a key from the
 * map and fall back to DefaultParams when the key is missing or its value is not usable; the put
 * methods turn values into text first. Because the map is static, every caller shares it,
 * including each ConfigStore that falls back here.
 */
package app.params;

import android.text.TextUtils;

import java.util.HashMap;

public class Config {
	/**
	 * Keys map to textual values, for example putInt("a", 5) stores "5".
	 */
	public static final HashMap<String, String> values = new HashMap<>();

	public static String getString(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}

		String val = values.get(key);
		// A key that is absent or stored as an empty string is treated the same way, and both fall
		// back to the default.
		if (!TextUtils.isEmpty(val)) {
			return val;
		}

		return DefaultParams.getDefault(key);
	}

	public static boolean getBoolean(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}

		String val = values.get(key);
		// Only the exact lowercase texts count as stored values. A value such as "TRUE" or "1"
		// goes to the default, where Boolean.parseBoolean ignores case.
		if ("true".equals(val)) {
			return true;
		} else if ("false".equals(val)) {
			return false;
		}
		return Boolean.parseBoolean(DefaultParams.getDefault(key));
	}

	public static int getInt(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}

		String val = values.get(key);
		try {
			if (TextUtils.isEmpty(val)) {
				return Integer.parseInt(DefaultParams.getDefault(key));
			}
			return Integer.parseInt(val);
		} catch (Exception ex) {
			return Integer.parseInt(DefaultParams.getDefault(key));
		}
	}

	public static long getLong(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}

		String val = values.get(key);
		try {
			if (TextUtils.isEmpty(val)) {
				return Long.parseLong(DefaultParams.getDefault(key));
			}
			return Long.parseLong(val);
		} catch (Exception ex) {
			return Long.parseLong(DefaultParams.getDefault(key));
		}
	}

	public static void remove(String key) {
		values.remove(key);
	}

	public static void clear() {
		values.clear();
	}

	public static boolean putInt(String key, int val) {
		values.put(key, Integer.toString(val));
		return true;
	}

	public static String dump() {
		return values.toString();
	}

	public static boolean putBoolean(String key, boolean val) {
		values.put(key, Boolean.toString(val));
		return true;
	}

	public static boolean putString(String key, String val) {
		// Null or empty values are refused and any earlier value stays in place, so a key is only
		// cleared through remove.
		if (TextUtils.isEmpty(val)) {
			return false;
		}

		values.put(key, val);
		return true;
	}

	public static void putLong(String key, long val) {
		values.put(key, Long.toString(val));
	}
}
