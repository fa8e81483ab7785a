package app.html.media;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * Returns the app's external DCIM directory, or the public DCIM directory
     * when the app's one is unavailable; empty for a null context.
     */
    public static String getAppDcimPath(Context context) {
        if (context == null) return "";

        // getExternalFilesDir returns null when external storage is unavailable.
        File externalFilesDir = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        return externalFilesDir == null ? getPublicDcimPath() : externalFilesDir.getAbsolutePath();

    }

    @SuppressWarnings("deprecation")
    public static String getPublicDcimPath() {
        // Reached only when the app-specific directory is unavailable.
        return Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
    }

}
