/*
 * Holds one entry's icon, display name, path and size; the constructor sets all four mutable
 * public fields.
 */
package app.update.bean;

import android.graphics.drawable.Drawable;

public class AppItem {
    public Drawable icon;
    public String name;
    public String path;
    public long size;

    public AppItem(Drawable icon, String name, String path, long size) {
        this.icon = icon;
        this.name = name;
        this.path = path;
        this.size = size;
    }
}
