package com.altemex.cloud;

import app.params.Config;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

/**
 * Offers a main entry point to control global settings of SDK.
 */
public class SpeechUtility {
    /**
     * The level to control debug information output.
     */
    public static final int VERBOSE = 2;
    /**
     * These values equal android.util.Log's priorities, VERBOSE=2 through ERROR=6.
     */
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Singleton instance.
     */
    public static SpeechUtility INSTANCE = null;

    /**
     * Context of SDK.
     */
    public Context context = null;

    /**
     * Constructor of {@code SpeechUtility}.
     *
     * @param context context of the app. The instance of
     *                {@link Context#getApplicationContext} is adopt to get the
     *                global context.
     */
    public SpeechUtility(Context context) {
        // The application context is kept because a static singleton holds it, and an Activity
        // context would outlive its screen. A null context throws here.
        this.context = context.getApplicationContext();
    }

    /**
     * The first call wins. Later calls return the existing instance and ignore their context
     * argument.
     */
    public synchronized static SpeechUtility createUtility(Context context) {
        if (null == INSTANCE) {
            INSTANCE = new SpeechUtility(context);
        }
        return INSTANCE;
    }

    /**
     * Returns null until createUtility has been called.
     */
    public synchronized static SpeechUtility getUtility() {
        return INSTANCE;
    }

    /**
     * Sets the log output level.
     */
    public static void setLogLevel(int level) {
        Logger.setLevel(level);
    }

    /**
     * Get the global context.
     */
    public Context getGlobalContext() {
        return context;
    }

    /**
     * Get setting parameter value.
     *
     * @param key the pointed to get parameter.
     * @return The setting value.
     */
    public String getParameter(String key) {
        if (TextUtils.isEmpty(key)) {
            // A null or empty key returns "" without consulting Config.
            return "";
        }

        return Config.getString(key);
    }

    /**
     * Set the instance parameter.
     *
     * @param key   the pointed to set parameter.
     * @param value The setting value
     * @return If success, return true; otherwise return false.
     */
    public boolean setParameter(String key, String value) {
        // An empty value is rejected, so this method cannot set a parameter to "".
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        // Config is accessed statically, so stored values are shared rather than tied to this
        // instance.
        Config.putString(key, value);
        return true;
    }

    /**
     * Get the platform version.
     *
     * @return Return a string of current SDK version.
     */
    public static String getVersion() {
        return "1.0.0";
    }

}
