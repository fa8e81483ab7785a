/*
 * Decodes images from file paths or base64 data URIs at a reduced sample size, then rescales
 * bitmaps to fit a target area. decodeScaledFromPath passes the screen size from DisplayUtils to
 * decodeSampledBitmap. That method reads the image bounds first, asks calculateInSampleSize for an
 * integer divisor, then decodes again with it. scaleBitmap computes one uniform factor from the
 * bitmap and target sizes, optionally caps it, and can recycle the source once a new bitmap
 * replaces it.
 */
package app.html.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

public class BitmapUtils {

    /**
     * The divisor is the larger of the rounded height and width ratios, so the image shrinks by
     * the stronger of the two. For example, a 4000x3000 image requested at 1080x1920 gives
     * round(3000/1920)=2 and round(4000/1080)=4, so the result is 4. An image no larger than the
     * request in both directions gets 1, which means no subsampling. The options must already hold
     * outWidth and outHeight from a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the largest ratio as inSampleSize value
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        } else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    public static Bitmap decodeScaledFromPath(Context context, String path) {
        return decodeSampledBitmap(path, DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context), false);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight,
                                             boolean fullColorSpace) {

        Bitmap bitmap;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this bounds-only pass BitmapFactory fills outWidth and outHeight without allocating
        // pixels, so the sample size is chosen before memory is spent.
        options.inJustDecodeBounds = true;

        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory against ARGB_8888
        // when full color is not requested.
        if (fullColorSpace) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // A string that matches data:image...base64... as a whole is treated as an inline data
        // URI; anything else goes to decodeFile as a file path.
        boolean isBase64Image = path.matches("data:image.*base64.*");


        if (isBase64Image) {

            // Everything up to the "base64" marker is removed and the rest decoded; the same byte
            // array then serves both decode passes.
            byte[] bytes = Base64.decode(path.replaceAll("data:image.*base64", ""), Base64.DEFAULT);
            BitmapFactory.decodeByteArray(bytes, /* offset */ 0, bytes.length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // The second pass, with inJustDecodeBounds off, returns the real bitmap, or null when
            // the data cannot be decoded.
            bitmap = BitmapFactory.decodeByteArray(bytes, /* offset */ 0, bytes.length, options);
        } else {

            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    /**
     * Scales a Bitmap object to fit the screen, maintaining the aspect ratio
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int screenWidth, int screenHeight) {
        return scaleBitmap(bitmap, screenWidth, screenHeight, -1f, true);
    }

    /**
     * Scales a Bitmap to fit the given size, capped at maxScale unless it is -1,
     * and recycles the source when it was replaced and recycle is set.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int screenWidth, int screenHeight,
                                     float maxScale, boolean recycle) {
        // Null or recycled input yields null rather than an exception, so callers must check the
        // result.
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        float scaleF = 1f;

        // Only an oversized dimension drives the factor: 2000x1000 into 1080x1920 gives 1080/2000
        // = 0.54. When both sides exceed the target, the smaller ratio keeps the whole image
        // inside it.
        if (bmpWidth > screenWidth && bmpHeight <= screenHeight) {
            scaleF = (1f * screenWidth) / bmpWidth;
        } else if (bmpHeight > screenHeight && bmpWidth <= screenWidth) {
            scaleF = (1f * screenHeight) / bmpHeight;
        } else if (bmpHeight > screenHeight && bmpWidth > screenWidth) {
            float scaleW = (1f * screenHeight) / bmpHeight;
            float scaleH = (1f * screenWidth) / bmpWidth;
            scaleF = Math.min(scaleW, scaleH);
        } else if (bmpHeight < screenHeight && bmpWidth < screenWidth) {
            float scaleW = (1f * screenHeight) / bmpHeight;
            float scaleH = (1f * screenWidth) / bmpWidth;
            scaleF = Math.min(scaleW, scaleH);
        }

        // A maxScale of -1 disables the cap; scaleToFit passes -1, so its enlargement is
        // unlimited.
        if (maxScale != -1 && scaleF > maxScale) {
            scaleF = maxScale;
        }

        Matrix m = new Matrix();
        m.postScale(scaleF, scaleF);

        Bitmap scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, m, true);

        // createBitmap can return the source object itself when nothing changes, for example at
        // factor 1; recycling in that case would destroy the bitmap being returned.
        if (scaledBitmap.equals(bmp)) {
            return scaledBitmap;
        }

        if (recycle) {
            bmp.recycle();
        }

        return scaledBitmap;
    }
}
