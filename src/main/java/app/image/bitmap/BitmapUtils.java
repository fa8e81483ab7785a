/*
 * Converts between Bitmap objects and Base64 text, and re-encodes bitmaps at a lower JPEG quality.
 * Encoding compresses to JPEG in an in-memory stream and then Base64-encodes the bytes. Decoding
 * strips an optional data-URI prefix and passes the bytes to BitmapFactory. Caught exceptions are
 * logged, and the method returns null instead of throwing.
 */
package app.image.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * 将bitmap以JPEG（质量100）压缩后转为Base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap. Otherwise it returns the Base64 text of a quality-100
        // JPEG and logs how long the encoding took.
        String result = null;
        long time = System.currentTimeMillis();
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent pixels do not survive this encoding.
                // Quality 100 keeps loss low but gives the largest output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable
                // here, and the second close in finally is harmless.
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into long output.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
                Log.e("时间bitmapToBase64: ", "耗时：" + (System.currentTimeMillis() - time));
            }
        } catch (IOException e) {
            Log.e("AxsEdu", "exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    Log.e("AxsEdu", "exception", e);
                }
            }
        }
        return result;
    }

    /**
     * 将Bitmap以JPEG（质量60）重新压缩后再解码。
     *
     * @return 返回压缩后的bitmap
     */
    @SuppressLint("NewApi")
    public static Bitmap compressBitmap(Bitmap bitmap) {
        // Returns a new bitmap decoded from quality-60 JPEG bytes and leaves the input bitmap
        // untouched and unrecycled. A null input or an IOException yields null.
        Bitmap bt = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                bt = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            } catch (IOException e) {
                Log.e("AxsEdu", "exception", e);
            } finally {
                try {
                    if (baos != null) {
                        baos.flush();
                        baos.close();
                    }
                } catch (IOException e) {
                    Log.e("AxsEdu", "exception", e);
                }
            }
        }
        return bt;
    }

    /**
     * base64转为bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        if (base64Data == null || base64Data.length() == 0) {
            return null;
        }
        long time = System.currentTimeMillis();
        // Text without an image data-URI prefix gets a png prefix, so element 1 of the split
        // always exists; the label does not affect decoding.
        if (!base64Data.startsWith("data:image/")) {
            base64Data = "data:image/png;base64," + base64Data;
        }
        try {
            // split(",") keeps the text after the first comma, so
            // "data:image/jpeg;base64,<payload>" yields "<payload>". A data:image/ string with no
            // comma has no element 1 and ends in the catch.
            byte[] dt = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
            // Any failure from here on, including bytes BitmapFactory cannot decode, lands in the
            // catch, and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(dt, 0, dt.length);
            Log.i("stringToBitmap", "width = " + bitmap.getWidth() +
                    " , height = " + bitmap.getHeight());
            return bitmap;
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
            Log.i("stringToBitmap耗时", "" + (System.currentTimeMillis() - time));
        }
        return null;
    }

    /**
     * toBase64 and encodeBitmap both return exactly what bitmapToBase64 returns.
     */
    public static String toBase64(Bitmap bitmap) {
        return bitmapToBase64(bitmap);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        return bitmapToBase64(bitmap);
    }
}
