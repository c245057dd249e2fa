/*
 * Immutable pairing of a key and a cached value; only the value is exposed.
 */
package cn.com.talvovo.mapp.webapp.js;

/**
 * 内存缓存中的一项
 */
public class CacheEntry {

    private final String key;
    private final Object value;

    public CacheEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
