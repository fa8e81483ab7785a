/*
 * Keeps a list of chapter items and a selected index that starts at -1, before any valid list
 * position; each item's cover and thumbnail bitmaps are transient, so field-based serialization
 * skips them.
 */
package app.update.bean;

import android.graphics.Bitmap;

import java.util.List;

public class ChapterBean {

    public int selectedIndex = -1;
    public List<ChapterItem> chapters;

    public static class ChapterItem {
        public String name;
        public String id;

        public String url;
        public String path;
        public String title;
        public long time;

        public List<Long> ids;
        public transient Bitmap cover;
        public transient Bitmap thumbnail;
    }
}
