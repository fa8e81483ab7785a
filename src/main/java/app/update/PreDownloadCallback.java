/*
 * Checks the file left by a background pre-download once it finishes. On success the saved file is
 * verified against the expected MD5/SHA-256 and deleted if it does not match. On both success and
 * failure the shared preDownloading flag in UpdateManager is cleared, so a later pre-download can
 * start.
 */
package app.update;

import android.util.Log;

import app.download.Downloader;

import java.io.File;

// 后台预下载结束后校验文件，校验失败则删除
class PreDownloadCallback implements Downloader.Callback {
    private final String apkMD5;
    private final String apkSHA256;

    PreDownloadCallback(String apkMD5, String apkSHA256) {
        this.apkMD5 = apkMD5;
        this.apkSHA256 = apkSHA256;
    }

    @Override public void onProgress(int progress) { /* 后台预下载不刷进度 */ }

    @Override public void onSuccess(String savePath) {
        try {
            File f = new File(savePath);
            if (!UpdateManager.isFileValid(f, apkMD5, apkSHA256)) {
                Log.w("LumenStudy", "pre-download verify failed, delete: " + savePath);
                f.delete();
            } else {
                Log.i("LumenStudy", "pre-download success & verified: " + savePath);
            }
        } finally {
            // This sits in finally, so the flag is released even if hashing or deleting throws.
            UpdateManager.getPreDownloading().set(false);
        }
    }

    @Override public void onFailure(Exception e) {
        UpdateManager.getPreDownloading().set(false);
        Log.w("LumenStudy", "pre-download failed: " + e);
    }
}
