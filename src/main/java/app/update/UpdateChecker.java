/*
 * Asks the server whether a build newer than the installed ComAppInfo.versionCode exists, reduces
 * the reply to one of the UpdateCallback states, and acts on it. checkUpdate builds a request from
 * the channel id, installed version and device identifiers, posts it, unwraps the reply down to a
 * version row and compares that row's versionNum with the installed code. An optional update is
 * shown in an AndroidUpdateDialog when showDialog is true and otherwise stored through saveUpdate;
 * a forced one is posted to the dialog regardless of showDialog. loadPending, savePending and
 * clearPending share the private preferences file app_update_pending, so a stored offer can be
 * read back later and removed.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.bean.ComAppInfo;

import app.net.V3ApiClient;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Receives the result of checkUpdate; request, parse and validation failures all collapse into
     * state 3, so callers cannot tell them apart.
     */
    public interface UpdateCallback {
        /**
         * @param state 1:update available, 0:no update, 2:force update, 3:failure
         */
        void onResult(int state);
    }

    /**
     * Delegates to savePending, so each call replaces any offer stored before.
     */
    public static void saveUpdate(Context context, String versionName, String content, String apkUrl, String apkMD5) {
        savePending(context, versionName, content, apkUrl, apkMD5);
    }

    /**
     * The state is chosen in this order: bad or error reply gives 3; a version that is not newer
     * gives 0; a newer version without URL or MD5 gives 3; a newer version with minVersionNum
     * above the installed code or forceUpdate equal to 1 gives 2; any other newer version gives 1.
     * showDialog only changes how state 1 is delivered.
     */
    public static void checkUpdate(final Activity activity, final boolean showDialog, final UpdateCallback callback) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("type", "get");
            json.put("productCode", AppUtils.getChannelId(activity));
            json.put("versionName", ComAppInfo.versionName);
            json.put("versionNum", ComAppInfo.versionCode);
            json.put("deviceType", DeviceInfo.getDeviceType());
            json.put("deviceModel", DeviceInfo.getModel());
            json.put("deviceSn", DeviceInfo.getDeviceSerial(activity));
            json.put("sn", DeviceInfo.getAndroidId(activity));
        } catch (Exception e) {
            // A failing put is only logged; json is already non-null at that point, so the fields
            // added before the failure are still sent.
            Log.e("AxsEdu", "exception", e);
        }

        // json can only still be null here if the JSONObject constructor itself threw.
        if (json == null) {
            if (callback != null) callback.onResult(3);
            return;
        }

        // Application context is used to save the pending update, so it does not depend on the activity.
        final Context appContext = activity.getApplicationContext();
        // The request goes out with the activity as context, while the response handler below
        // reaches back into the same activity for dialogs.
        V3ApiClient.post(activity, "/uni/v3/edu/platform/android-version", json, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // A non-object payload is turned into a JSONException so that it ends in the
                    // same state 3 path as malformed JSON.
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("bad data");
                    }
                    // info starts at the response root; for example
                    // {"code":0,"data":{"versionNum":"21"}} is unwrapped once, and the loop stops
                    // at the first level that has versionNum or whose data is not an object.
                    JSONObject info = (JSONObject) data;
                    // Unwrap nested "data" objects until the version row is reached
                    while (info.has("data") && info.opt("data") instanceof JSONObject && !info.has("versionNum")) {
                        info = info.getJSONObject("data");
                    }
                    // A missing, JSON null or empty versionNum means there is no version row; for
                    // example {} gives state 0 while {"code":500} gives state 3.
                    if (!info.has("versionNum")
                            || info.isNull("versionNum")
                            || TextUtils.isEmpty(info.optString("versionNum", ""))) {
                        // No version row: an error envelope counts as failure, anything else as no update
                        if (!info.has("code")
                                && !info.has("errCode")
                                && !info.has("message")
                                && !info.has("msg")) {
                            if (callback != null) callback.onResult(0);
                            return;
                        }
                        Log.e("AxsEdu", "version check: data looks like an error envelope: " + info);
                        if (callback != null) callback.onResult(3);
                        return;
                    }

                    // optString turns a numeric versionNum such as 21 into the string "21", so
                    // both string and number replies reach the parse below.
                    String rawVersionNum = info.optString("versionNum", "");
                    String versionName = info.optString("versionName", "");
                    String content = info.optString("content", "");
                    String apkUrl = info.optString("downloadAddress", "");
                    String apkMD5 = info.optString("apkMD5", "");
                    // Any value other than 1, including a missing field, leaves the update
                    // optional.
                    int forceUpdate = info.optInt("forceUpdate", 0);

                    // 1 when the installed version is below the required minimum
                    int belowMinVersion;
                    // Example: minVersionNum "30" with installed code 25 sets belowMinVersion to
                    // 1, which later forces the update; a value that is not an integer is logged
                    // and treated as no minimum.
                    if (info.has("minVersionNum")) {
                        try {
                            if (Integer.parseInt(info.getString("minVersionNum")) > ComAppInfo.versionCode) {
                                belowMinVersion = 1;
                            } else {
                                belowMinVersion = 0;
                            }
                        } catch (NumberFormatException nfe) {
                            Log.w("AxsEdu", "swallowed NumberFormatException", nfe);
                            belowMinVersion = 0;
                        }
                    } else {
                        belowMinVersion = 0;
                    }

                    int newVersionNum;
                    try {
                        // trim lets " 21 " parse as 21; a dotted value such as a version name
                        // fails here and ends in state 3.
                        newVersionNum = Integer.parseInt(rawVersionNum.trim());
                    } catch (NumberFormatException nfe) {
                        Log.e("AxsEdu", "bad versionNum: " + rawVersionNum);
                        if (callback != null) callback.onResult(3);
                        return;
                    }

                    // A newer version needs both a download address and an MD5
                    if (newVersionNum > ComAppInfo.versionCode
                            && (TextUtils.isEmpty(apkUrl)
                                || TextUtils.isEmpty(apkMD5))) {
                        // This check only runs for a newer version, so a reply for the current or
                        // an older version may omit URL and MD5 and still give state 0.
                        Log.e("AxsEdu", "version row incomplete: versionNum="
                                + newVersionNum
                                + " urlEmpty=" + TextUtils.isEmpty(apkUrl)
                                + " md5Empty=" + TextUtils.isEmpty(apkMD5));
                        if (callback != null) callback.onResult(3);
                        return;
                    }

                    // Example with installed code 20: versionNum 21, no minVersionNum and
                    // forceUpdate 0 gives state 1; adding minVersionNum 21 gives state 2;
                    // versionNum 20 gives state 0 even if minVersionNum is higher.
                    if (newVersionNum > ComAppInfo.versionCode) {
                        if (belowMinVersion == 0 && forceUpdate != 1) {
                            if (showDialog) {
                                // The dialog is built on the UI thread, and the callback below
                                // fires right after posting, so state 1 is reported before the
                                // dialog appears.
                                activity.runOnUiThread(() -> {
                                    // The activity may have finished between the request and this
                                    // runnable, in which case no dialog is shown and nothing is
                                    // saved.
                                    if (!activity.isFinishing() && !activity.isDestroyed()
                                            && !TextUtils.isEmpty(apkMD5)) {
                                        // The last argument is 0 on this optional path and 1 on
                                        // the forced path below.
                                        new AndroidUpdateDialog(activity).showUpdateDialog(
                                            versionName,
                                            content,
                                            apkUrl,
                                            apkMD5,
                                            0
                                        );
                                    }
                                });
                            } else {
                                // appContext is used here so the stored offer does not need the
                                // activity to still be alive.
                                saveUpdate(appContext, versionName, content, apkUrl, apkMD5);
                            }
                            if (callback != null) callback.onResult(1);
                        } else {
                            // Forced update: the dialog is shown even when showDialog is false
                            activity.runOnUiThread(() -> {
                                if (!activity.isFinishing() && !activity.isDestroyed()
                                        && !TextUtils.isEmpty(apkMD5)) {
                                    new AndroidUpdateDialog(activity).showUpdateDialog(
                                        versionName,
                                        content,
                                        apkUrl,
                                        apkMD5,
                                        1
                                    );
                                }
                            });
                            // State 2 is reported even if the runnable later skips the dialog
                            // because the activity is finishing or destroyed.
                            if (callback != null) callback.onResult(2);
                        }
                    } else {
                        // Reached when versionNum equals or is below the installed code.
                        if (callback != null) callback.onResult(0);
                    }
                } catch (JSONException e) {
                    Log.e("AxsEdu", "exception", e);
                    if (callback != null) callback.onResult(3);
                } catch (Exception e) {
                    // Any other runtime error while handling the reply, such as a failing dialog
                    // constructor call, is also mapped to state 3.
                    Log.e("AxsEdu", "exception", e);
                    if (callback != null) callback.onResult(3);
                }
            }

            @Override
            public void onFailure(int responseCode, String errorMsg) {
                // Any request failure is reported as state 3, with no retry.
                if (callback != null) callback.onResult(3);
            }
        });
    }

    /**
     * Immutable snapshot of a stored offer as returned by loadPending; fields default to empty
     * strings rather than null.
     */
    public static class PendingUpdate {
        public final String versionName;
        public final String content;
        public final String apkUrl;
        public final String apkMD5;
        public PendingUpdate(String versionName, String content, String apkUrl, String apkMD5) {
            this.versionName = versionName;
            this.content = content;
            this.apkUrl = apkUrl;
            this.apkMD5 = apkMD5;
        }
    }

    // --- SharedPreferences persistence ---

    public static PendingUpdate loadPending(Context context) {
        // Reads the same file that savePending writes and clearPending empties.
        SharedPreferences sp = context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE);
        String versionName = sp.getString("versionName", "");
        // An empty versionName is the marker for no stored offer, so an offer saved with an empty
        // name is never returned.
        if (TextUtils.isEmpty(versionName)) return null;
        return new PendingUpdate(
            versionName,
            sp.getString("content", ""),
            sp.getString("apkUrl", ""),
            sp.getString("apkMD5", "")
        );
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * loadPending call right after sees the new values.
     */
    public static void savePending(Context context, String versionName, String content, String apkUrl, String apkMD5) {
        context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE).edit()
            .putString("versionName", versionName)
            .putString("content", content)
            .putString("apkUrl", apkUrl)
            .putString("apkMD5", apkMD5)
            .apply();
    }

    /**
     * Removes every key in the file, after which loadPending returns null.
     */
    public static void clearPending(Context context) {
        context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
