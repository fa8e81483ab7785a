package app.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Identity of this device as the version check and the about page report it: type, model, serial
 * number and Android id.
 */
public final class DeviceInfo {
    /** The platform name sent as deviceType. */
    public static final String DEVICE_TYPE = "android";

    private DeviceInfo() {
    }

    public static String getDeviceType() {
        return DEVICE_TYPE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getModel() {
        return getDeviceModel();
    }

    /**
     * The hardware serial where the system gives it; otherwise (no permission, or "unknown") the
     * Android id stands in.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceSn(Context context) {
        String serial = null;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            // No READ_PHONE_STATE: fall back below.
        }
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equalsIgnoreCase(serial)) {
            return getAndroidId(context);
        }
        return serial;
    }

    public static String getDeviceSerial(Context context) {
        return getDeviceSn(context);
    }

    public static String getSn(Context context) {
        return getAndroidId(context);
    }

    /** Empty when the context is null or the system has no id. */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (context == null) return "";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
