package app.params;

import app.util.Logger;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Resolves defaults for "asr_" and "tts_" keys by loading optional classes by name, so this
 * compiles and runs without either library present.
 */
public class DefaultParams {
	public static final String ASR_PREFIX = "asr_";
	public static final String TTS_PREFIX = "tts_";

	// Looks the default up through the optional ASR parameter class, if it is on the classpath.
	public static String getAsrDefault(String name) {
		try {
			Class<?> clazz = Class.forName("com.altemex.cloud.speech.param.ASR_DEFAULT");
			Method getter = clazz.getMethod("getDefault", String.class);
			// getDefault is invoked as a static method, so the receiver argument is ignored.
			return (String) getter.invoke(clazz, name);
		} catch (ClassNotFoundException ex) {
			Logger.error("Not Support Asr.");
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Every failure, including a non-String result, yields "" instead of an exception.
		return "";
	}

	public static String getDefault(String key) {
		// The full key, prefix included, is handed on; empty or unprefixed keys get "".
		if (TextUtils.isEmpty(key)) {
			return "";
		} else if (key.startsWith(ASR_PREFIX)) {
			return getAsrDefault(key);
		} else if (key.startsWith(TTS_PREFIX)) {
			return getTtsDefault(key);
		}

		return "";
	}

	// Looks the default up through the optional TTS parameter class, if it is on the classpath.
	public static String getTtsDefault(String name) {
		try {
			Class<?> clazz = Class.forName("com.altemex.cloud.tts.param.TTS_DEFAULT");
			Method getter = clazz.getMethod("getDefault", String.class);
			return (String) getter.invoke(clazz, name);
		} catch (ClassNotFoundException ex) {
			Logger.error("Not Support tts lib.");
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
