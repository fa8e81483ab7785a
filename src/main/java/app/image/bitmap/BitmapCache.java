/*
 * Holds process-wide static references to bitmaps, bitmap groups and JSON objects so that separate
 * callers can share them, with releaseAll as the single point that empties them.
 */
package app.image.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 保存一份bitmap的引用
 */
public class BitmapCache {
    public static List<Bitmap> bitmapList = new ArrayList<>();
    public static Map<String, List<Bitmap>> bitmapGroups = new HashMap<>();

    public static Map<String, List<Bitmap>> getBitmapGroups(){
        return bitmapGroups;
    }

    public static Bitmap currentBitmap;

    public static List<JSONObject> jsonList = new ArrayList<>();

    /**
     * 清空原有的bitmap
     */
    public static void releaseAll(){
        // Recycles currentBitmap and every bitmap in bitmapList that is not yet recycled, then
        // empties all three collections. Bitmaps held only in bitmapGroups are removed from the
        // map without being recycled.
        if (currentBitmap != null && !currentBitmap.isRecycled()){
            currentBitmap.recycle();
            currentBitmap = null;
        }

        for (int i = 0; i < bitmapList.size(); i++) {
            Bitmap bitmap = bitmapList.get(i);
            if (bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }

        jsonList.clear();
        bitmapList.clear();
        getBitmapGroups().clear();
    }

}
