/*
 * Reads a bundled app asset into a String decoded as UTF-8 and logs how long the read took;
 * readAsset and read simply forward to readAssetText.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

public class AssetReader {

    /**
     * The buffer is sized from available() and filled by one read call. On any exception the error
     * is logged, and the still-empty builder gives back an empty string rather than null.
     */
    public static String readAssetText(Context context, String path) {
        String result;
        long start = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        AssetManager mgr = context.getAssets();
        try (InputStream is = mgr.open(path)) {
            int len = is.available();
            byte[] buf = new byte[len];
            is.read(buf);
            result = new String(buf, "utf8");
            builder.append(result);
            Log.e("getJson: ", "read " + path + " consume time:" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            Log.e("SampleApp", "exception", e);
        }
        return builder.toString();
    }

    public static String readAsset(Context context, String path) {
        return readAssetText(context, path);
    }

    public static String read(Context context, String path) {
        return readAssetText(context, path);
    }
}
