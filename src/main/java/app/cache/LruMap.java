package app.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU 缓存的 Map 实现，内部使用 LinkedHashMap 实现，支持按访问顺序排序，
 * 当缓存的最大容量达到上限时，自动移除最老的数据。
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    // 最大缓存容量
    public int maxSize;

    /**
     * 构造函数，初始化最大容量
     *
     * @param maxSize 最大缓存容量
     */
    public LruMap(int maxSize) {
        // 初始化容量为 16，加载因子为 0.75，accessOrder = true 表示按访问顺序进行排序
        super(16, 0.75f, true);
        // After each insert, once size exceeds maxSize the least recently accessed entry is
        // dropped. With maxSize 32, a 33rd key evicts one.
        this.maxSize = maxSize;
    }

    /**
     * 重写 removeEldestEntry 方法，在缓存超过最大容量时删除最老的数据
     *
     * @param eldest 最老的条目
     * @return 如果返回 true，则自动删除最旧的条目
     */
    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // 超过最大容量时进行清除
        return size() > maxSize;
    }
}
