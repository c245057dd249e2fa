/*
 * Unit tests for static helpers: the AppUtils validators and formatters, ZipUtil unpacking and
 * deletion, the low-memory listener registry, cookie serialisation and CryptoUtils, each test
 * building its own inputs.
 */
package cn.com.talvovo.mapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.cache.BackgroundListenerRegistry;
import cn.com.talvovo.mapp.cache.EmptyCacheListener;
import cn.com.talvovo.mapp.data.api.SerializableHttpCookie;

public class UtilsTest extends AppTestCase {

    @Test
    public void validatorsAndFormatters() {
        // 12812345678 fails where 13812345678 passes, so the second digit matters; ten digits
        // fail.
        assertTrue(AppUtils.isMobilePhone("13812345678"));
        assertFalse(AppUtils.isMobilePhone("12812345678"));
        assertFalse(AppUtils.isMobilePhone("1381234567"));
        assertTrue(AppUtils.isEmail("li.ming@talvovo.com.cn"));
        assertFalse(AppUtils.isEmail("li.ming@talvovo"));
        // The 18-character value ending in X passes, while a letter inside the value and a lone
        // blank fail.
        assertTrue(AppUtils.isNumeric("11010519491231002X"));
        assertFalse(AppUtils.isNumeric("12a"));
        assertFalse(AppUtils.isNumeric(" "));
        assertEquals("138****5678", AppUtils.maskPhoneNumber("13812345678"));
        // A number too short to mask is returned unchanged.
        assertEquals("12345", AppUtils.maskPhoneNumber("12345"));
        // Trailing zeros are dropped before the unit: 12.50 gives 12.5g, 12.00 gives 12g, and null
        // gives "--".
        assertEquals("12.5g", AppUtils.formatWeight("12.50"));
        assertEquals("12g", AppUtils.formatWeight("12.00"));
        assertEquals("7g", AppUtils.formatWeight("7"));
        assertEquals("--", AppUtils.formatWeight(null));
        // Exactly one slash joins the parts whatever slashes they carry; an empty first part gives
        // the second part alone, and a null second part gives the first part alone.
        assertEquals("a/b", AppUtils.joinPath("a/", "/b"));
        assertEquals("a/b", AppUtils.joinPath("a", "b"));
        assertEquals("a/b", AppUtils.joinPath("a", "/b"));
        assertEquals("a/b", AppUtils.joinPath("a/", "b"));
        assertEquals("b", AppUtils.joinPath("", "b"));
        assertEquals("a", AppUtils.joinPath("a", null));
        assertEquals("image/*", AppUtils.getMimeType(new File("photo.JPG")));
        assertEquals("application/vnd.android.package-archive", AppUtils.getMimeType(new File("app.apk")));
        assertEquals("application/pdf", AppUtils.getMimeType(new File("a.pdf")));
        assertEquals("*/*", AppUtils.getMimeType(new File("README")));
        // A yyyy-MM-dd timestamp becomes day/month, so 2024-03-05 gives 05/03; text that does not
        // parse is returned as it is.
        assertEquals("05/03", AppUtils.formatDateDayMonth("2024-03-05 10:20:30"));
        assertEquals("tomorrow", AppUtils.formatDateDayMonth("tomorrow"));
    }

    @Test
    public void unzipSkipsEntriesThatLeaveTheFolderAndDeleteFileRemovesATree() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File target = new File(dir, "res");
        target.mkdirs();
        File zip = new File(target, "r.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The ../ entry would land beside the target folder; each entry's content is its own name,
        // so where it landed can be checked.
        for (String name : new String[]{"../evil.txt", "index.html", "js/app.js"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
        }
        out.close();

        // Entries are unpacked into the zip's own folder, and true is returned even though the ../
        // entry is skipped.
        assertTrue(ZipUtil.unzip(zip.getPath()));
        assertFalse(new File(dir, "evil.txt").exists());
        assertEquals("js/app.js", new String(Files.readAllBytes(new File(target, "js/app.js").toPath()), "UTF-8"));
        // On Linux, /proc/self/fd lists this process's open descriptors; none may still point
        // inside the target folder.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("each entry's file is closed", fd.getCanonicalPath().startsWith(target.getCanonicalPath()));
        }

        assertTrue(ZipUtil.deleteFile(target));
        assertFalse(target.exists());
        // A zip that does not exist gives false.
        assertFalse(ZipUtil.unzip(new File(dir, "missing.zip").getPath()));
    }

    @Test
    public void registryKeysListenersAndNullsClearAll() {
        final List<String> calls = new ArrayList<>();
        class Named extends EmptyCacheListener {
            final String name;

            Named(String name) {
                this.name = name;
            }

            @Override
            public void onLowMemory() {
                calls.add(name);
            }
        }
        // A second registration under "k" replaces the first, and a null listener returns null. A
        // dispatch therefore reaches only "second" and "other".
        BackgroundListenerRegistry.registerWithKey("k", new Named("first"));
        BackgroundListenerRegistry.registerWithKey("k", new Named("second"));
        BackgroundListenerRegistry.registerWithKey("other", new Named("other"));
        assertNull(BackgroundListenerRegistry.registerWithKey("none", null));
        BackgroundListenerRegistry.dispatchLowMemory();
        assertEquals(2, calls.size());
        assertTrue(calls.contains("second") && calls.contains("other"));

        // Unregistering with a null key clears every listener, so the next dispatch adds no calls.
        BackgroundListenerRegistry.unregister((String) null);
        BackgroundListenerRegistry.dispatchLowMemory();
        assertEquals(2, calls.size());
    }

    @Test
    public void cookieSurvivesSerialisation() throws Exception {
        HttpCookie cookie = new HttpCookie("sid", "abc");
        cookie.setDomain("talvovo.com.cn");
        cookie.setPath("/app");
        cookie.setMaxAge(3600);
        cookie.setSecure(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new SerializableHttpCookie(cookie));
        out.close();

        // Deserialising gives back the value, domain, path, max age and secure flag that were set.
        HttpCookie back = ((SerializableHttpCookie) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject()).getCookie();
        assertEquals("abc", back.getValue());
        assertEquals("talvovo.com.cn", back.getDomain());
        assertEquals("/app", back.getPath());
        assertEquals(3600, back.getMaxAge());
        assertTrue(back.getSecure());
    }

    @Test
    public void cryptoRoundTripsAndAWrongKeyGivesNothing() {
        // The encrypted text differs from the input. A wrong key or non-Base64 input gives an
        // empty string and not an exception.
        String secret = CryptoUtils.encrypt("13812345678", "k1");
        assertNotEquals("13812345678", secret);
        assertEquals("13812345678", CryptoUtils.decrypt(secret, "k1"));
        assertEquals("", CryptoUtils.decrypt(secret, "k2"));
        assertEquals("", CryptoUtils.decrypt("not base64 at all", "k1"));
    }
}
