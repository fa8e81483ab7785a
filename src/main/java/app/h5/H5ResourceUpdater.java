/*
 * Keeps a locally installed H5 resource bundle in step with the server. checkUpdate asks the
 * h5-resource endpoint for a version, a base URL and an optional MD5, and when the version differs
 * from the one stored in h5_config preferences it hands off to downloadAndUnzip. That work runs on
 * a shared executor: it downloads the zip into the cache directory, checks its digest, extracts it
 * under files/h5/<version>, records the new version and deletes the temporary zip on the way out.
 * Outcomes reach the caller only through UpdateCallback, on whichever thread produced them.
 */
package app.h5;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.OkHttpClients;
import app.net.V3ApiClient;
import app.executor.ThreadPools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * H5 资源更新器：检查版本、下载 zip、MD5 校验、解压安装
 */
public class H5ResourceUpdater {

    /**
     * success is true only after the files are extracted and the new version saved; message
     * carries the reason or the installed version.
     */
    public interface UpdateCallback {
        void onResult(boolean success, String message);
    }

    /**
     * 检查 H5 资源更新
     */
    public static void checkUpdate(Context context, UpdateCallback callback) {
        // The application context keeps the background work from holding a reference to a
        // short-lived activity.
        final Context appContext = context.getApplicationContext();
        V3ApiClient.get(appContext, "/uni/v3/edu/h5-resource", new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // A non-object payload becomes an empty object, so every field falls back to an
                // empty string and the check ends with "no update".
                JSONObject json = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                String newVersion = json != null ? json.optString("h5ResourceVersion", "") : "";
                String downloadUrl = json != null ? json.optString("h5ResourceUrl", "") : "";
                String md5 = json != null ? json.optString("md5", "") : "";

                String localVersion = getLocalVersion(appContext);

                if (newVersion.isEmpty() || downloadUrl.isEmpty()) {
                    if (callback != null) callback.onResult(false, "no update");
                    return;
                }
                // A null local version, meaning nothing installed yet, never equals a non-empty
                // server version, so the first check always installs.
                if (newVersion.equals(localVersion)) {
                    if (callback != null) callback.onResult(false, "already latest");
                    return;
                }

                downloadAndInstall(appContext, downloadUrl, md5, newVersion, callback);
            }

            @Override
            public void onFailure(int code, String message) {
                if (callback != null) callback.onResult(false, "code=" + code + " " + message);
            }
        });
    }

    public static void downloadAndInstall(Context context, String downloadUrl, String expectedMd5,
                                          String newVersion, UpdateCallback callback) {
        downloadAndUnzip(context, downloadUrl, expectedMd5, newVersion, callback);
    }

    /**
     * 下载 zip 并解压安装
     */
    public static void downloadAndUnzip(Context context, String baseUrl, String expectedMd5,
                                        String newVersion, UpdateCallback callback) {
        ThreadPools.getExecutor().submit(() -> {
            File tempZip = null;
            try {
                // 拼接 zip URL: baseUrl + "/h5-" + version + ".zip"
                String zipUrl;
                // Joins base and file name with exactly one slash: a base ending in /res, with or
                // without a trailing slash, and version 1.2 both give /res/h5-1.2.zip.
                if (baseUrl.endsWith("/")) {
                    zipUrl = baseUrl + "h5-" + newVersion + ".zip";
                } else {
                    zipUrl = baseUrl + "/h5-" + newVersion + ".zip";
                }

                // 下载到 cache 目录
                tempZip = resolveInside(context.getCacheDir(), "h5-" + newVersion + ".zip");
                OkHttpClient client = OkHttpClients.getClient(zipUrl);
                Request request = new Request.Builder().url(zipUrl).build();
                // execute blocks this worker thread until the response arrives.
                Response response = client.newCall(request).execute();

                try {
                    // Returning here still runs the inner finally, closing the response, and the
                    // outer finally's delete of the temp file.
                    if (!response.isSuccessful() || response.body() == null) {
                        if (callback != null) callback.onResult(false, "download fail: " + response.code());
                        return;
                    }

                    // 写入文件
                    try (FileOutputStream fos = new FileOutputStream(tempZip)) {
                        // bytes() buffers the whole zip in memory before writing it out.
                        fos.write(response.body().bytes());
                    }
                } finally {
                    response.close();
                }

                // MD5 校验
                if (!expectedMd5.isEmpty()) {
                    String actualMd5 = computeMd5(tempZip);
                    if (!expectedMd5.equalsIgnoreCase(actualMd5)) {
                        if (callback != null) callback.onResult(false, "md5 mismatch");
                        return;
                    }
                }

                // 解压到 files/h5/{version}/
                File h5Dir = resolveInside(new File(context.getFilesDir(), "h5"), newVersion);
                // Extracts over whatever is already in the version directory: files with the same
                // entry names are overwritten and others are kept.
                unzip(tempZip, h5Dir);

                // 更新本地版本号
                SharedPreferences prefs = context.getSharedPreferences("h5_config", Context.MODE_PRIVATE);
                // Saved only after extraction succeeds, so a failed install keeps the old version
                // and the next check tries again.
                prefs.edit().putString("h5_version", newVersion).apply();

                if (callback != null) callback.onResult(true, "updated to " + newVersion);
            } catch (Exception e) {
                // I/O, path and digest errors all end here, reported with the exception message,
                // which may be null.
                if (callback != null) callback.onResult(false, e.getMessage());
            } finally {
                // tempZip is still null if resolveInside threw, leaving nothing to delete.
                if (tempZip != null) tempZip.delete();
            }
        });
    }

    /**
     * The version string becomes a file and directory name, so a child such as ../x that
     * canonicalises outside baseDir is rejected with an IOException.
     */
    private static File resolveInside(File baseDir, String child) throws IOException {
        File file = new File(baseDir, child);
        // The trailing separator stops a sibling like h5x from passing a prefix check against h5.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid path: " + child);
        }
        return file;
    }

    /**
     * Returns null when no bundle has been installed yet.
     */
    public static String getLocalVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("h5_config", Context.MODE_PRIVATE);
        return prefs.getString("h5_version", null);
    }

    /**
     * 计算文件 MD5
     */
    public static String computeMd5(File file) throws IOException, NoSuchAlgorithmException {
        // Streams the file in 8 KB chunks instead of loading it whole.
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Two uppercase hex digits per byte, giving a 32-character string for the 16-byte
            // digest.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 解压 zip 文件到目标目录
     */
    public static void unzip(File zipFile, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // Canonical target plus separator is the prefix each entry's canonical path must start
        // with, so names like ../x abort the whole extraction.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                // 拒绝解压到目标目录之外的条目
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                // Directory entries only create folders; file entries create missing parents first
                // because a zip need not list its directories.
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // zis.read stops at the end of the current entry, so each file receives
                        // only its own bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }
}
