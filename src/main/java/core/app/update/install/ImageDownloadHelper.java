package core.app.update.install;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Installs a downloaded APK from the start screen. Without permission to install packages the
 * path is kept under update_control/apkPath and the settings screen opens with request code 333;
 * handleActivityResult continues from there.
 */
public class ImageDownloadHelper {

    public static final int REQUEST_INSTALL_PERMISSION = 333;

    public static void handleDownload(Activity activity, String apkPath) {
        if (TextUtils.isEmpty(apkPath)) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            SharedPreferences preferences = activity.getSharedPreferences("update_control", Context.MODE_PRIVATE);
            preferences.edit().putString("apkPath", apkPath).apply();
            Uri packageURI = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
            return;
        }
        File apkFile = new File(apkPath);
        // The authority must equal the FileProvider authority declared for this package.
        Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Only a successful return from request 333 continues the install; an empty stored path does
     * nothing.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_INSTALL_PERMISSION) return;
        String apkPath = activity.getSharedPreferences("update_control", Context.MODE_PRIVATE)
                .getString("apkPath", "");
        Log.i("ImageDownloadHelper", "install after permission: " + apkPath);
        handleDownload(activity, apkPath);
    }
}
