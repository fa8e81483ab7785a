/*
 * Byte helpers for images: encoding a bitmap as PNG, and fetching a URL's body over HTTP GET into
 * memory through readStream.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapIo {
    public BitmapIo() {
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null instead of throwing on any failure, including an HTTP error status, since
     * getInputStream then throws; the error is only logged. Only a 5-second connect timeout is
     * set.
     */
    public static byte[] downloadBytes(String spec) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            httpURLConnection = (HttpURLConnection)(new URL(spec)).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(5000);
            inputStream = httpURLConnection.getInputStream();
            return readStream(inputStream);
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
            return null;
        } finally {
            // readStream has already closed the stream on success; closing it again here covers
            // the failure paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];

        int len;
        while((len = inputStream.read(bytes)) != -1) {
            byteArrayOutputStream.write(bytes, 0, len);
        }

        // Closes the caller's stream after reading to end of stream, so the stream cannot be
        // reused.
        inputStream.close();
        return byteArrayOutputStream.toByteArray();
    }
}
