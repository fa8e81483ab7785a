/*
 * Pairs a bitmap with caption and description, both empty by default, and an empty colour array.
 */
package app.update.bean;

import android.graphics.Bitmap;

public class ImageInfo {
    public Bitmap image;
    public String caption = "";
    public String description = "";
    public int[] colors = new int[0];
}
