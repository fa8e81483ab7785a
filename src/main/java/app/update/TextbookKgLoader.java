package app.update;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the textbook catalogue of one stage and subject from local storage: a refreshed copy in
 * files/textbook/ first, else the copy shipped in assets/textbook/, both named
 * "&lt;stage&gt;_&lt;subject&gt;.json" ({"data":[TextbookBean...]}).
 */
public final class TextbookKgLoader {
    private static final String TAG = "TextbookKgLoader";
    private static final long CHECK_INTERVAL = 1000L * 60 * 60;

    /** When the catalogues were last checked; cached entries older than an hour are stale. */
    public static long lastCheckTime = 0L;

    private TextbookKgLoader() {
    }

    /**
     * Once the hour since the last check has passed, the check time is renewed and onExpired runs
     * (the caller drops every cached catalogue). Returns null when no copy exists or it is not
     * valid JSON.
     */
    public static JSONObject loadKgData(Context context, String stage, String subject, Runnable onExpired) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime >= CHECK_INTERVAL) {
            lastCheckTime = now;
            if (onExpired != null) onExpired.run();
        }
        String name = stage + "_" + subject + ".json";
        String text = null;
        File local = new File(new File(context.getFilesDir(), "textbook"), name);
        try {
            if (local.isFile()) {
                try (InputStream in = new FileInputStream(local)) {
                    text = readAll(in);
                }
            } else {
                try (InputStream in = context.getAssets().open("textbook/" + name)) {
                    text = readAll(in);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "no textbook catalogue " + name);
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "bad textbook catalogue " + name, e);
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
