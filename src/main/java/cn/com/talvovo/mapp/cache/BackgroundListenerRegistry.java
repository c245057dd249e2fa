/*
 * Static registry that fans memory and background/foreground events out to listeners kept in one
 * HashMap keyed by string. Registration returns the key that is later used to unregister. Dispatch
 * follows HashMap iteration order, not registration order.
 */
package cn.com.talvovo.mapp.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry that fans memory and background/foreground callbacks out to listeners,
 * keyed by a string.
 */
public class BackgroundListenerRegistry {

    private static Map<String, BackForegroundListener> listeners = new HashMap<>();

    public static String register(BackForegroundListener listener) {
        // The default key is listener.toString(), so listeners with equal strings replace each
        // other, and unregister(listener) depends on the same string.
        return listener == null ? null : registerWithKey(listener.toString(), listener);
    }

    public static String registerWithKey(String key, BackForegroundListener listener) {
        if (listener == null) {
            // A null listener registers nothing and yields a null key; a repeated key replaces the
            // earlier listener.
            key = null;
        } else {
            listeners.put(key, listener);
        }
        return key;
    }

    public static void clear() {
        listeners.clear();
    }

    public static void unregister(String key) {
        // A null key clears every listener instead of removing none; unregister with a null
        // listener does the same.
        if (key == null) {
            clear();
        } else {
            listeners.remove(key);
        }
    }

    public static void unregister(BackForegroundListener listener) {
        if (listener == null) {
            clear();
        } else {
            listeners.remove(listener.toString());
        }
    }

    public static void dispatchTrimMemory() {
        // The map is iterated directly, and a HashMap iterator fails fast on changes, so callbacks
        // must not register or unregister listeners.
        for (Map.Entry<String, BackForegroundListener> entry : listeners.entrySet()) {
            entry.getValue().onTrimMemory();
        }
    }

    public static void dispatchLowMemory() {
        for (Map.Entry<String, BackForegroundListener> entry : listeners.entrySet()) {
            entry.getValue().onLowMemory();
        }
    }

    public static void dispatchBackground() {
        for (Map.Entry<String, BackForegroundListener> entry : listeners.entrySet()) {
            entry.getValue().onBackground();
        }
    }

    public static void dispatchForeground() {
        for (Map.Entry<String, BackForegroundListener> entry : listeners.entrySet()) {
            entry.getValue().onForeground();
        }
    }

}
