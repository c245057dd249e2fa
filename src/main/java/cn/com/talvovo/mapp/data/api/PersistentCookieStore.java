/*
 * Keeps HTTP cookies per exact host in memory and writes each one through to SharedPreferences, so
 * a store created at start-up reloads what an earlier process saved. The constructor rebuilds the
 * in-memory map from the preferences and turns stored absolute expiry times back into fresh
 * max-ages. Under the object's lock, add, remove and the expiry pruning in get keep both copies in
 * step. Cookies are serialized through SerializableHttpCookie and stored as Base64 text.
 */
package cn.com.talvovo.mapp.data.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cookie存储：按主机保存，并通过SerializableHttpCookie持久化到SharedPreferences，进程重启后仍然有效
 */
public class PersistentCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefs";

    private final SharedPreferences cookiePrefs;

    /**
     * 主机 -> (Cookie名 -> Cookie)
     */
    private final Map<String, Map<String, HttpCookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);

        // 载入已保存的Cookie，键为 "主机|Cookie名"，值为 "过期时刻|Cookie"（过期时刻-1表示会话Cookie）
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            // Each value is split at its first '|': the part before it is the absolute expiry in
            // milliseconds, the part after it the encoded cookie.
            HttpCookie cookie = decodeCookie(value.substring(value.indexOf('|') + 1));
            long expiry = Long.parseLong(value.substring(0, value.indexOf('|')));
            // Only stored expiries are rebased. For example, an expiry 90,500 ms ahead yields a
            // max-age of 90 seconds because the division truncates. Session cookies saved as -1
            // keep the max-age they were serialized with.
            if (expiry >= 0 && cookie != null) {
                // 有效期从载入时重新计算，已过期的记为0（负数会被当成永不过期的会话Cookie）
                cookie.setMaxAge(Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            }
            // Expired or undecodable entries are not loaded, and their preference entries are left
            // as they are; a key is used only when the host part before its first '|' is
            // non-empty.
            if (cookie != null && !cookie.hasExpired() && key.indexOf('|') > 0) {
                hostCookies(key.substring(0, key.indexOf('|'))).put(cookie.getName(), cookie);
            }
        }
    }

    /**
     * Returns the host's map, creating and registering an empty one on first use, so callers can
     * put into it directly.
     */
    private Map<String, HttpCookie> hostCookies(String host) {
        Map<String, HttpCookie> map = cookies.get(host);
        if (map == null) {
            map = new HashMap<>();
            cookies.put(host, map);
        }
        return map;
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String host = uri.getHost();
        String key = host + "|" + cookie.getName();
        // A cookie that arrives already expired, such as one sent with max-age 0, deletes any
        // stored cookie of the same name for this host instead of being kept.
        if (cookie.hasExpired()) {
            hostCookies(host).remove(cookie.getName());
            cookiePrefs.edit().remove(key).apply();
        } else {
            hostCookies(host).put(cookie.getName(), cookie);
            // Max-age becomes an absolute time so a later load can measure what is left: max-age
            // 3600 is saved as now + 3,600,000 ms, and a negative max-age marks a session cookie,
            // saved as -1.
            long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            cookiePrefs.edit().putString(key, expiry + "|" + encodeCookie(new SerializableHttpCookie(cookie))).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        // Lookup is by exact host only, with no domain or path matching, so a cookie stored for
        // one subdomain is not returned for another.
        Map<String, HttpCookie> map = cookies.get(host);
        if (map != null) {
            Iterator<HttpCookie> it = map.values().iterator();
            while (it.hasNext()) {
                HttpCookie cookie = it.next();
                // Expired cookies are dropped lazily here, through the iterator so the map can
                // change while it is walked, and their preference entries go too.
                if (cookie.hasExpired()) {
                    it.remove();
                    cookiePrefs.edit().remove(host + "|" + cookie.getName()).apply();
                } else {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> map : cookies.values()) {
            for (HttpCookie cookie : map.values()) {
                // Unlike get, expired cookies are skipped here but not removed.
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            try {
                // Only the host is kept per cookie, so every URI comes back with the http scheme
                // and no path.
                result.add(new URI("http", host, null, null));
            } catch (Exception e) {
                Log.e("CookieStore", "bad host " + host, e);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        Map<String, HttpCookie> map = cookies.get(uri.getHost());
        // Matched by host and cookie name only; the cookie's other attributes play no part.
        boolean removed = map != null && map.remove(cookie.getName()) != null;
        if (removed) {
            cookiePrefs.edit().remove(uri.getHost() + "|" + cookie.getName()).apply();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        // clear() empties every key in the CookiePrefs file, not only the ones loaded into the
        // map.
        cookiePrefs.edit().clear().apply();
        return true;
    }

    private String encodeCookie(SerializableHttpCookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(cookie);
            out.close();
        } catch (IOException e) {
            Log.e("CookieStore", "encode cookie error", e);
            return null;
        }
        // NO_WRAP keeps the text on one line, matching the flag decodeCookie decodes with.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private HttpCookie decodeCookie(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            // Any failure, from bad Base64 to an unexpected class, is logged and yields null,
            // which the constructor treats as an entry to skip.
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (Exception e) {
            Log.e("CookieStore", "decode cookie error", e);
            return null;
        }
    }
}
