package app.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统一缓存管理工具类
 * 支持：
 * - Bitmap 缓存
 * - 字符串（URL、JSON、路径）缓存
 * - byte[]（字节数据）缓存
 * <p>
 * 特性：
 * - LRU 最近最少使用策略
 * - 线程安全
 * - 防覆盖机制：已存在的 key 不允许新值覆盖
 */
public class BitmapCache {
    /**
     * Unbounded, unlike the LRU maps below. Each key holds one or two entries: index 0 is the
     * first data ever stored, and index 1 is the latest replacement.
     */
    public static Map<String, List<byte[]>> pageBytes = new ConcurrentHashMap<>();
    // 图片缓存
    public static final Map<String, Bitmap> bitmaps = new LruMap<>(32);
    // 字符串缓存
    public static final Map<String, String> strings = new LruMap<>(64);
    // 字节数组缓存
    public static final Map<String, byte[]> byteArrays = new LruMap<>(32);

    public static void clearPageBytes() {
        pageBytes.clear();
        Log.d("clearBitmap: ", "cleared: " + pageBytes.size());
    }

    /**
     * 清空所有图片缓存，释放内存资源。
     */
    public static void clearBitmaps() {
        bitmaps.clear();
    }

    /**
     * 清空所有字符串和字节数组缓存，释放内存资源。
     */
    public static void clearStringsAndBytes() {
        strings.clear();
        byteArrays.clear();
    }

    /**
     * 获取缓存的页面字节数据。
     *
     * @param key 缓存的唯一键
     * @return 缓存的字节数据，若不存在则返回 null
     */
    public static byte[] getPageBytes(String key, boolean isMemey) {
        // isMemey picks the newest entry (the second if present, otherwise the first). Otherwise
        // the first entry is returned. An unknown key gives null.
        if (pageBytes != null && pageBytes.containsKey(key)) {
            List<byte[]> renderPageBytes = pageBytes.get(key);
            if (isMemey) {
                Log.i("", "createPDF: 一共有几个字节" + renderPageBytes.size());
                return renderPageBytes.get(renderPageBytes.size() - 1);
            }
            return renderPageBytes.get(0);
        }
        return null;
    }

    /**
     * 缓存字节数组到内存。
     *
     * @param key  缓存的唯一键
     * @param data 要缓存的字节数组
     */
    public static void putPageBytes(String key, byte[] data, boolean isMemey) {
        // Once a key exists, a put with isMemey true is ignored. A put without it adds a second
        // entry or replaces it, so a list never grows past two.
        if (pageBytes.containsKey(key)) {
            if (!isMemey) {
                List<byte[]> byteList = pageBytes.get(key);
                if (byteList.size() == 2) {
                    byteList.remove(1);
                    byteList.add(data);
                } else {
                    byteList.add(data);
                }
            }
        } else {
            // A new key starts a mutable one-element list so later puts can append to it.
            pageBytes.put(key, new ArrayList<byte[]>() {{
                add(data);
            }});
        }
    }

    // ==================== Bitmap 缓存 ====================

    /**
     * 缓存图片到内存。
     *
     * @param key    缓存的唯一键
     * @param bitmap 要缓存的 Bitmap 对象
     */
    public static synchronized void putBitmap(String key, Bitmap bitmap) {
        // First write wins: a value already cached under this key is kept.
        if (!bitmaps.containsKey(key)) {
            bitmaps.put(key, bitmap);
        }
    }


    /**
     * 获取缓存的图片。
     *
     * @param key 缓存的唯一键
     * @return 缓存的 Bitmap 对象，若不存在则返回 null
     */
    public static synchronized Bitmap getBitmap(String key) {
        // Reads are synchronized too, because get on an access-ordered LinkedHashMap reorders its
        // entries.
        if (bitmaps.containsKey(key)) {
            return bitmaps.get(key);
        }
        return null;
    }


    // ==================== 字节数组缓存 ====================

    /**
     * 缓存字节数组到内存。
     *
     * @param key  缓存的唯一键
     * @param data 要缓存的字节数组
     */
    public static synchronized void putBytes(String key, byte[] data) {
        if (!byteArrays.containsKey(key)) {
            byteArrays.put(key, data);
        }
    }

    /**
     * 获取缓存的字节数组。
     *
     * @param key 缓存的唯一键
     * @return 缓存的字节数组，若不存在则返回 null
     */
    public static synchronized byte[] getBytes(String key) {
        if (byteArrays.containsKey(key)) {
            return byteArrays.get(key);
        }
        return null;
    }

    // ==================== 字符串缓存 ====================

    /**
     * 缓存字符串（如 JSON、URL、路径等）。
     *
     * @param key    缓存的唯一键
     * @param string 要缓存的字符串内容
     */
    public static synchronized void putString(String key, String string) {
        if (!strings.containsKey(key)) {
            strings.put(key, string);
        }
    }

    /**
     * 获取缓存的字符串。
     *
     * @param key 缓存的唯一键
     * @return 缓存的字符串内容，若不存在则返回 null
     */
    public static synchronized String getString(String key) {
        if (strings.containsKey(key)) {
            return strings.get(key);
        }
        return null;
    }

}
