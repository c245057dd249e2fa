/*
 * A concurrent map from key to CacheEntry. put replaces any entry for the same key, and get
 * returns null for unknown keys.
 */
package cn.com.talvovo.mapp.webapp.js;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * 请求结果的内存缓存
 */
public class DataCache {

    private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

    public CacheEntry get(String key) {
        return entries.get(key);
    }

    public void put(String key, CacheEntry entry) {
        entries.put(key, entry);
    }
}
