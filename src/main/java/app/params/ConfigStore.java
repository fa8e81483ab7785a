/*
 * Gives each instance its own string map of settings with the same typed getters as Config. When a
 * key is missing or unusable here, getFallback asks the global Config, which in turn asks
 * DefaultParams. Lookups therefore pass through three layers: instance, then Config, then
 * prefix-based default. TtsClient and TtsHelper read every tts_ setting through an instance of
 * this class.
 */
package app.params;

import android.text.TextUtils;

import java.util.HashMap;

public class ConfigStore {
	public final HashMap<String, String> values = new HashMap<>();

	/**
	 * The fallback is Config.getString. That returns the global value if one is set, otherwise the
	 * default for the key's prefix.
	 */
	public static String getFallback(String key) {
		return Config.getString(key);
	}

	public String getString(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}

		String val = values.get(key);
		// An empty stored string counts as unset, so the global or default value is used.
		if (!TextUtils.isEmpty(val)) {
			return val;
		}

		return getFallback(key);
	}

	public boolean getBoolean(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}

		String val = values.get(key);
		// Exact "true" or "false" decide the result. Any other stored text uses the parsed global
		// or default value instead.
		if ("true".equals(val)) {
			return true;
		} else if ("false".equals(val)) {
			return false;
		}
		return Boolean.parseBoolean(getFallback(key));
	}

	public int getInt(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}

		String val = values.get(key);
		try {
			if (TextUtils.isEmpty(val)) {
				return Integer.parseInt(getFallback(key));
			}
			return Integer.parseInt(val);
		} catch (Exception ex) {
			return Integer.parseInt(getFallback(key));
		}
	}

	public long getLong(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}

		String val = values.get(key);
		try {
			if (TextUtils.isEmpty(val)) {
				return Long.parseLong(getFallback(key));
			}
			return Long.parseLong(val);
		} catch (Exception ex) {
			return Long.parseLong(getFallback(key));
		}
	}

	public void remove(String key) {
		values.remove(key);
	}

	public void clear() {
		values.clear();
	}

	public boolean putInt(String key, int val) {
		values.put(key, Integer.toString(val));
		return true;
	}

	public String dump() {
		return values.toString();
	}

	public boolean putBoolean(String key, boolean val) {
		values.put(key, Boolean.toString(val));
		return true;
	}

	public boolean putString(String key, String val) {
		// Empty values are refused and return false without touching the map, so a key is removed
		// only through remove or clear.
		if (TextUtils.isEmpty(val)) {
			return false;
		}

		values.put(key, val);
		return true;
	}

	public void putLong(String key, long val) {
		values.put(key, Long.toString(val));
	}
}
