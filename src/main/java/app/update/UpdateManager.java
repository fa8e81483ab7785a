/*
 * Asks the server whether a newer app version exists. It then either shows an update dialog, or
 * records the update in SharedPreferences and starts a silent background download. checkForUpdate
 * posts device and version data asynchronously, unwraps nested "data" objects, validates the
 * version row and reports a result code from 0 to 3 through UpdateCallback. startPreDownload uses
 * the shared preDownloading flag so only one pre-download starts at a time. It proceeds only on
 * unmetered Wi-Fi with enough free space and no verified cached copy, runs Downloader on a new
 * thread, and leaves verification and flag release to PreDownloadCallback. Files are checked by
 * SHA-256 when it is given, otherwise by MD5.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.bean.ComAppInfo;

import app.product.ProductInfo;
import app.download.Downloader;
import app.net.v3.V3ApiClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * True while a pre-download is being scheduled or running. compareAndSet in startPreDownload
     * lets only one attempt claim it. Whichever path ends the attempt (a skip, a thread failure,
     * or PreDownloadCallback) must set it back to false.
     */
    public static final AtomicBoolean preDownloading = new AtomicBoolean(false);
    public interface UpdateCallback {
        // 0：无需更新，1：有更新不强制，2：有更新强制，3：检测失败
        void onResult(int i);
    }

    /**
     * Pending update as read back by loadPendingUpdate; missing fields come back as empty strings
     * rather than null.
     */
    public static class UpdateInfo {
        public final String versionName;
        public final String content;
        public final String apkUrl;
        public final String apkMd5;
        public final String apkSha256;

        public UpdateInfo(String versionName, String content, String apkUrl, String apkMd5, String apkSha256) {
            this.versionName = versionName;
            this.content = content;
            this.apkUrl = apkUrl;
            this.apkMd5 = apkMd5;
            this.apkSha256 = apkSha256;
        }
    }

    /**
     * The result arrives asynchronously through callback, while the dialog is posted to the UI
     * thread. allowDownload only matters for optional updates: a forced update (forceUpdate 1, or
     * minVersionNum above the installed versionCode) takes the dialog path regardless.
     */
    public static void checkForUpdate(Activity activity, boolean allowDownload, UpdateCallback callback) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("type", "get");
            data.put("productCode", ProductInfo.getProductCode(activity));
            data.put("versionName", ComAppInfo.versionName);
            data.put("versionNum", ComAppInfo.versionCode);
            data.put("deviceType", DeviceInfo.getDeviceType());
            data.put("deviceModel", DeviceInfo.getDeviceModel());
            data.put("deviceSn", DeviceInfo.getDeviceSn(activity));
            data.put("sn", DeviceInfo.getSn(activity));
        } catch (Exception e) {
            Log.e("LumenStudy", "exception", e);
        }

        // Only true if the JSONObject constructor itself failed. An exception from a later put
        // leaves data non-null, and the request is then sent with the fields added so far.
        if (data == null) {
            if (callback != null) callback.onResult(3);
            return;
        }
        // The application context, not the activity, is what savePending and preDownload receive
        // in the background branch.
        final Context appContext = activity.getApplicationContext();

        V3ApiClient.postAsync(activity, "/uni/v3/edu/platform/android-version", data, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    if (!(result instanceof JSONObject)) throw new JSONException("bad data");
                    JSONObject obj = (JSONObject) result;
                    // 兼容常见包装：{"data": {"versionNum": ...}}
                    while (obj.has("data")) {
                        Object inner = obj.opt("data");
                        if (!(inner instanceof JSONObject)) break;
                        if (obj.has("versionNum")) break;
                        obj = obj.getJSONObject("data");
                    }
                    // Without a versionNum, an object holding code, errCode, message or msg counts
                    // as a server error (3); any other object means no update (0).
                    if (!obj.has("versionNum") || obj.isNull("versionNum") || TextUtils.isEmpty(obj.optString("versionNum", ""))) {
                        if (obj.has("code") || obj.has("errCode") || obj.has("message") || obj.has("msg")) {
                            Log.e("LumenStudy", "version check: data looks like an error envelope: " + obj);
                            if (callback != null) callback.onResult(3);
                            return;
                        }
                        if (callback != null) callback.onResult(0);
                        return;
                    }
                    String versionNumStr = obj.optString("versionNum", "");
                    String versionName = cleanValue(obj.optString("versionName", ""));
                    String content = obj.optString("content", "");
                    String apkUrl = cleanValue(obj.optString("downloadAddress", ""));
                    String apkMd5 = cleanValue(obj.optString("apkMD5", ""));
                    // The SHA-256 comes from "sha256", with "fileSha256" used when that key is
                    // absent; cleanValue turns blank or a literal "null" into "".
                    String apkSha256 = cleanValue(obj.optString("sha256", obj.optString("fileSha256", "")));
                    int forceUpdate = obj.optInt("forceUpdate", 0); // 0 可选，1 强制
                    boolean lowVersion = false;
                    // A minVersionNum above the installed versionCode forces the update even when
                    // forceUpdate is 0, e.g. min 120 with installed 118. A non-numeric value is
                    // logged and ignored.
                    if (obj.has("minVersionNum")) {
                        try {
                            int minVn = Integer.parseInt(obj.getString("minVersionNum"));
                            if (minVn > ComAppInfo.versionCode) {
                                lowVersion = true;
                            }
                        } catch (NumberFormatException e) {
                            Log.w("LumenStudy", "swallowed NumberFormatException", e);
                        }
                    }
                    int serverVersionNum;
                    try {
                        // versionNum is compared as an integer, so a value such as "1.2" makes the
                        // whole check fail (3) rather than meaning "no update".
                        serverVersionNum = Integer.parseInt(versionNumStr.trim());
                    } catch (NumberFormatException e) {
                        Log.e("LumenStudy", "bad versionNum: " + versionNumStr);
                        if (callback != null) callback.onResult(3);
                        return;
                    }
                    // A newer version lacking a URL or any digest is reported as failure: both the
                    // dialog lambda and startPreDownload would refuse to act on it.
                    if (serverVersionNum > ComAppInfo.versionCode
                            && (TextUtils.isEmpty(apkUrl) || !hasDigest(apkMd5, apkSha256))) {
                        Log.e("LumenStudy",
                                "version row incomplete: versionNum=" + serverVersionNum
                                        + " urlEmpty=" + TextUtils.isEmpty(apkUrl)
                                        + " md5Empty=" + TextUtils.isEmpty(apkMd5)
                                        + " sha256Empty=" + TextUtils.isEmpty(apkSha256));
                        if (callback != null) callback.onResult(3);
                        return;
                    }
                    if (serverVersionNum > ComAppInfo.versionCode) {
                        // Result 2 means forced and 1 means optional. The callback fires right
                        // after the dialog is posted, before it is actually shown.
                        boolean forceUpdateFlag = (forceUpdate == 1) || lowVersion;
                        if (forceUpdateFlag || allowDownload) {
                            activity.runOnUiThread(() -> {
                                // The activity may have closed while the request was in flight;
                                // the dialog is then dropped, though the callback has still
                                // reported an update.
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                if (TextUtils.isEmpty(apkUrl) || !hasDigest(apkMd5, apkSha256)) return;
                                new AndroidUpdateDialog(activity).showUpdateDialogFull(
                                        versionName, content, apkUrl, apkMd5, apkSha256, forceUpdateFlag ? 1 : 0);
                            });
                            if (callback != null) callback.onResult(forceUpdateFlag ? 2 : 1);
                        } else {
                            // 后台可升级：写本地待升级 + 触发预下载
                            savePending(appContext, versionName, content, apkUrl, apkMd5, apkSha256);
                            // Saving comes first, so the pending update is recorded even when
                            // preDownload skips (no unmetered Wi-Fi, low space, or a pre-download
                            // already running).
                            preDownload(appContext, apkUrl, apkMd5, apkSha256);
                            if (callback != null) callback.onResult(1);
                        }
                        return;
                    }
                    // The server version is equal to or below the installed versionCode.
                    if (callback != null) callback.onResult(0);
                } catch (JSONException e) {
                    Log.e("LumenStudy", "exception", e);
                    if (callback != null) callback.onResult(3);
                } catch (Exception e) {
                    Log.e("LumenStudy", "exception", e);
                    if (callback != null) callback.onResult(3);
                }
            }
            @Override
            public void onFailure(int errCode, String errMsg) {
                if (callback != null) callback.onResult(3);
            }
        });
    }

    /**
     * Overwrites the single pending-update record in the "app_update_pending" file; apply()
     * persists asynchronously.
     */
    public static void writePendingPrefs(Context context, String versionName, String content,
                                         String apkUrl, String apkMd5, String apkSha256) {
        SharedPreferences sp = context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE);
        sp.edit().putString("versionName", versionName).putString("content", content)
                .putString("apkUrl", apkUrl).putString("apkMD5", apkMd5)
                .putString("apkSHA256", apkSha256).apply();
    }

    public static void savePending(Context context, String versionName, String content,
                                   String apkUrl, String apkMd5, String apkSha256) {
        writePendingPrefs(context, versionName, content, apkUrl, apkMd5, apkSha256);
    }

    /**
     * versionName is the presence marker: if it is empty or missing, this returns null whatever
     * the other keys hold.
     */
    public static UpdateInfo loadPendingUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE);
        String versionName = sp.getString("versionName", "");
        if (TextUtils.isEmpty(versionName)) return null;
        return new UpdateInfo(
                versionName,
                sp.getString("content", ""),
                sp.getString("apkUrl", ""),
                sp.getString("apkMD5", ""),
                sp.getString("apkSHA256", "")
        );
    }

    /**
     * Removes every key in the pending-update file, so the next loadPendingUpdate returns null.
     */
    public static void clearPendingUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    /**
     * True when at least one digest is non-empty after normalize, so a lone MD5 or a lone SHA-256
     * is enough.
     */
    public static boolean hasDigest(String apkMd5, String apkSha256) {
        return !TextUtils.isEmpty(normalize(apkMd5)) || !TextUtils.isEmpty(normalize(apkSha256));
    }

    /**
     * Maps null, blank text and "null" in any letter case to "", and otherwise returns the trimmed
     * value. For example, " NULL " gives "" and " ab12 " gives "ab12".
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if ("null".equalsIgnoreCase(trimmed)) return "";
        return trimmed;
    }

    public static String cleanValue(String value) {
        return normalize(value);
    }

    /** 仅 unmetered Wi-Fi 时静默预下载，结束时按固定文件名落本地 */
    public static void preDownload(Context context, String apkUrl, String apkMD5, String apkSHA256) {
        startPreDownload(context, apkUrl, apkMD5, apkSHA256);
    }

    /**
     * Every skip case returns quietly without signalling the caller; the download itself runs on a
     * new thread named "lumen-pre-download".
     */
    public static void startPreDownload(Context context, String url, String apkMD5, String apkSHA256) {
        if (TextUtils.isEmpty(url) || !hasDigest(apkMD5, apkSHA256)) {
            return;
        }
        // Claims the flag atomically; every early return below relies on the finally block to
        // release it.
        if (!preDownloading.compareAndSet(false, true)) {
            return; // 已有预下载在跑
        }
        // Set only after the thread has started; from then on PreDownloadCallback or the thread's
        // own catch must clear the flag.
        boolean started = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            NetworkInfo network = cm.getActiveNetworkInfo();
            // Requires an active, connected Wi-Fi network that the system also reports as
            // unmetered, so metered Wi-Fi is skipped.
            boolean unmeteredWifi = network != null
                    && network.isConnected()
                    && network.getType() == ConnectivityManager.TYPE_WIFI
                    && !cm.isActiveNetworkMetered();
            if (!unmeteredWifi) {
                Log.i("LumenStudy", "pre-download skipped: not on unmetered Wi-Fi");
                return;
            }

            File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalDir == null) return;
            // 700 × 1024 × 1024 = 734,003,200 bytes of usable space required in the app's external
            // Downloads directory.
            long needed = 700L * 1024 * 1024;
            if (externalDir.getUsableSpace() < needed) {
                Log.w("LumenStudy", "pre-download skipped: low space " + externalDir.getUsableSpace());
                return;
            }
            String savePath = externalDir.getAbsolutePath() + File.separator;
            // The cached copy is looked up under the name Downloader derives from the URL. If
            // no name comes back, nothing is downloaded.
            String cachedFileName = Downloader.fileNameFor(url);
            if (cachedFileName == null || cachedFileName.trim().isEmpty()) {
                return;
            }
            File cached = new File(savePath + cachedFileName);
            // A file already present under the URL-derived name that matches the digests means
            // nothing is downloaded.
            if (verifyFile(cached, apkMD5, apkSHA256)) {
                Log.i("LumenStudy", "pre-download: already cached & verified");
                return;
            }

            // The download is saved under the MD5 if present, else the SHA-256, with "-pre"
            // appended; e.g. MD5 "ab12" gives "ab12-pre".
            final String fileName = (normalize(apkMD5).isEmpty()
                    ? normalize(apkSHA256)
                    : normalize(apkMD5)) + "-pre";
            try {
                // If Downloader.startDownload throws on this thread, the flag is reset here;
                // otherwise PreDownloadCallback resets it when the download ends.
                new Thread(() -> {
                    try {
                        Downloader.startDownload(url, savePath, fileName,
                                new PreDownloadCallback(apkMD5, apkSHA256));
                    } catch (Throwable t) {
                        preDownloading.set(false);
                        Log.w("LumenStudy", "pre-download start failed: " + t);
                    }
                }, "lumen-pre-download").start();
                started = true;
            } catch (Throwable t) {
                // Thread creation or start failed, so no callback exists that could clear the flag
                // later.
                preDownloading.set(false);
                Log.w("LumenStudy", "pre-download thread start failed: " + t);
            }
        } catch (Throwable t) {
            Log.w("LumenStudy", "pre-download skipped: " + t);
        } finally {
            if (!started) {
                preDownloading.set(false);
            }
        }
    }

    /**
     * SHA-256 takes precedence: when it is present, MD5 is not checked at all. Otherwise the MD5
     * is compared case-insensitively. A missing file, a null file or no digest at all gives false.
     */
    public static boolean verifyFile(File file, String apkMD5, String apkSHA256) {
        if (file == null || !file.exists()) return false;
        String sha = normalize(apkSHA256);
        if (!sha.isEmpty()) {
            return Sha256Utils.verifySha256(sha, file);
        }
        String md5 = normalize(apkMD5);
        return !md5.isEmpty() && md5.equalsIgnoreCase(Sha256Utils.md5Hex(file));
    }

    public static boolean isFileValid(File file, String apkMD5, String apkSHA256) {
        return verifyFile(file, apkMD5, apkSHA256);
    }

    public static AtomicBoolean getPreDownloading() {
        return preDownloading;
    }

}
