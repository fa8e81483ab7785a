/*
 * Shows the update prompt, then, when the user confirms, fetches and checks the APK. The positive
 * button calls startDownload, which first looks for a pre-downloaded copy named from the digest
 * plus "-pre". Only without a valid copy does it open a progress dialog and start Downloader. The
 * listener's UI work goes through runOnUiThread; when a forced update fails it returns to
 * showUpdateDialogFull. The three dialog fields are shared state: dialog blocks a second prompt,
 * and progressDialog and progressBar exist only while a download runs.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import app.download.Downloader;

/**
 * The "new version" dialog. Confirming downloads the APK into the app's external Downloads
 * folder with a progress bar, checks it against the SHA-256 (or else the MD5) of the update row,
 * and posts an {@link ApkReadyEvent} so the host installs it. A forced update (force 1) offers
 * no way to close the dialog.
 */
public class AndroidUpdateDialog {
    private static final String TAG = "AndroidUpdateDialog";

    private final Activity activity;
    /**
     * The prompt of this instance; while it shows, further showUpdateDialogFull calls return at
     * once.
     */
    private AlertDialog dialog;
    /**
     * Set in startDownload and nulled again by dismissProgress, so it is non-null only during a
     * download.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;

    public AndroidUpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passes an empty SHA-256, so only the MD5 is given to the check.
     */
    public void showUpdateDialog(String versionName, String content, String apkUrl, String apkMd5, int force) {
        showUpdateDialogFull(versionName, content, apkUrl, apkMd5, "", force);
    }

    /**
     * Does nothing while a dialog of this instance is showing, or when the activity is gone.
     */
    public void showUpdateDialogFull(String versionName, String content, String apkUrl, String apkMd5,
                                     String apkSha256, int force) {
        // Showing a dialog on a finishing or destroyed activity can fail with a bad window token,
        // so the prompt is skipped then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) return;
        // Only exactly 1 counts as forced; 0, 2 or any other value gives a prompt that can be
        // closed.
        boolean forced = force == 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本" + (TextUtils.isEmpty(versionName) ? "" : " " + versionName))
                .setMessage(TextUtils.isEmpty(content) ? "是否更新到最新版本？" : content)
                .setCancelable(!forced)
                .setPositiveButton("立即更新", (d, w) -> startDownload(versionName, apkUrl, apkMd5, apkSha256, forced));
        if (!forced) {
            builder.setNegativeButton("以后再说", (d, w) -> d.dismiss());
        }
        dialog = builder.create();
        // setCancelable covers the back key and this covers taps outside, so a forced prompt can
        // be closed by neither.
        dialog.setCanceledOnTouchOutside(!forced);
        dialog.show();
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing()) || (progressDialog != null && progressDialog.isShowing());
    }

    private void startDownload(String versionName, String apkUrl, String apkMd5, String apkSha256, boolean forced) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is not available; the app's
        // internal "download" folder is used then.
        if (dir == null) dir = new File(activity.getFilesDir(), "download");
        // A copy the background pre-download already fetched and verified is used as it is.
        String preName = (UpdateManager.normalize(apkMd5).isEmpty()
                ? UpdateManager.normalize(apkSha256) : UpdateManager.normalize(apkMd5)) + "-pre";
        // With a non-empty MD5 the name comes from the MD5; otherwise it comes from the SHA-256.
        // For example, a row with only a SHA-256 looks for "<normalized sha256>-pre".
        File pre = new File(dir, preName);
        // A valid copy is handed over at once, with no progress dialog and no download.
        if (UpdateManager.verifyFile(pre, apkMd5, apkSha256)) {
            EventBus.getDefault().post(new ApkReadyEvent(pre.getAbsolutePath(), versionName));
            return;
        }
        // Horizontal style is needed for a bar that fills; with max 100, each onProgress value is
        // set on it as given.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressDialog = new AlertDialog.Builder(activity)
                .setTitle("正在下载新版本")
                .setView(progressBar)
                .setCancelable(false)
                .create();
        progressDialog.show();
        Downloader.download(apkUrl, dir.getAbsolutePath(), new Downloader.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                File apk = new File(filePath);
                // The check and the event post run on the listener's thread; only the UI steps
                // below are posted to the UI thread.
                boolean valid = UpdateManager.verifyFile(apk, apkMd5, apkSha256);
                if (valid) {
                    // The pending update is cleared only once the file has passed the check.
                    UpdateManager.clearPendingUpdate(activity.getApplicationContext());
                    EventBus.getDefault().post(new ApkReadyEvent(filePath, versionName));
                } else {
                    // A file that fails the check is removed so a retry starts from scratch; the
                    // log records whether the delete worked.
                    Log.w(TAG, "apk digest mismatch, deleted: " + apk.delete());
                }
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    if (!valid) {
                        Toast.makeText(activity, "安装包校验失败，请重试", Toast.LENGTH_SHORT).show();
                        if (forced) showUpdateAgain(versionName, apkUrl, apkMd5, apkSha256);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "apk download failed", e);
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    Toast.makeText(activity, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    if (forced) showUpdateAgain(versionName, apkUrl, apkMd5, apkSha256);
                });
            }

            @Override
            public void onProgress(int progress) {
                activity.runOnUiThread(() -> {
                    // The null check covers a progress callback that arrives after dismissProgress
                    // has cleared the bar.
                    if (progressBar != null) progressBar.setProgress(progress);
                });
            }
        });
    }

    /** A forced update comes back so the user cannot go on with the old version. */
    private void showUpdateAgain(String versionName, String apkUrl, String apkMd5, String apkSha256) {
        dialog = null;
        // Content is passed as null, so the repeated prompt shows the default question instead of
        // the release notes.
        showUpdateDialogFull(versionName, null, apkUrl, apkMd5, apkSha256, 1);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Clearing both makes isShowing report only the prompt and turns late progress callbacks
        // into no-ops.
        progressDialog = null;
        progressBar = null;
    }
}
