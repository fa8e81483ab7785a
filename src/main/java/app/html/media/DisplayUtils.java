/*
 * Reads display density and pixel size from the context's resources. dpToPx adds 0.5 before
 * truncating, so 10dp at density 2.625 becomes 26.75 and then 26.
 */
package app.html.media;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public static int dpToPx(final Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5);
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }
}
