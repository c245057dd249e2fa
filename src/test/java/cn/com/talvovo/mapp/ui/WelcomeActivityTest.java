/*
 * Tests the launch screen's startup flow against a mock server: the version-check request,
 * resource-package and APK update paths, the error toasts, back-key handling and size formatting.
 * The check helper builds the version-check answer and res builds a FULL resource-package
 * description that points at the server's /res.zip. enqueueZip queues a one-entry zip so that
 * download has content. Each test enqueues its responses in the order the activity requests them,
 * version check first and then the package, because the mock server answers requests strictly in
 * queue order. onMainPage and dialogText judge the outcome from the shared application WebView and
 * the latest dialog.
 */
package cn.com.talvovo.mapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.TalvovoApplication;

public class WelcomeActivityTest extends AppTestCase {

    /**
     * Splices app and res into the S000 answer unquoted, so callers pass raw JSON text such as
     * {"updated":false} or the literal null.
     */
    private static String check(String app, String res) {
        return "{\"status\":\"S000\",\"data\":{\"app\":" + app + ",\"res\":" + res + "}}";
    }

    /**
     * The address comes from the running mock server, so startServer must run first; for example
     * res("2.0.0", 1536) makes the progress dialog show 1.5KB.
     */
    private String res(String version, long size) {
        return "{\"updated\":true,\"version\":\"" + version + "\",\"updateMode\":\"FULL\",\"size\":" + size
                + ",\"addr\":\"" + server.url("/res.zip") + "\"}";
    }

    /**
     * The zip must be enqueued after the version-check response, because the zip is the second
     * request the activity makes.
     */
    private void enqueueZip(String page) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(page.getBytes("UTF-8"));
        zip.close();
        // The bytes go in through an okio Buffer so the body is sent as raw bytes and not as text.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
    }

    /**
     * True only when the shared WebView's last load is exactly the index URL, which is how these
     * tests tell that startup reached the main page.
     */
    private static boolean onMainPage() {
        return TalvovoApplication.getIndexUrl().equals(shadowOf(TalvovoApplication.getWebView()).getLastLoadedUrl());
    }

    private static String read(File file) throws Exception {
        // The \A delimiter makes next() return the whole file as one token.
        return new Scanner(file, "UTF-8").useDelimiter("\\A").next();
    }

    private static String dialogText(int id) {
        // Always reads from whichever dialog was shown last, so the order in which dialogs appear
        // decides what is read.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartsThroughTheApplicationAndShowsItsLayout() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TalvovoApplication);
        assertNotNull(activity.findViewById(R.id.welcome_root));
    }

    @Test
    public void noUpdateLoadsTheIndexPageWithNativeJs() throws Exception {
        welcomeOnMainPage();

        // The version check is the first request, and its JSON body carries the OS type, the app
        // and resource versions and the debug flag.
        RecordedRequest request = server.takeRequest();
        assertEquals("/appaction/app/versioncheck", request.getPath());
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("android", sent.getString("OSType"));
        assertEquals("1.0.0", sent.getString("appVer"));
        assertEquals("1.0.0", sent.getString("resVer"));
        assertFalse(sent.getBoolean("debugMode"));
        assertNotNull(nativeJs());
    }

    @Test
    public void resourceUpdateUnpacksTheZipAndLoadsTheMainPage() throws Exception {
        startServer();
        File old = new File(TalvovoApplication.getResourcesPath(), "old.js");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // The app part reports no update, so the flow goes straight to the 1536-byte resource
        // package.
        server.enqueue(new MockResponse().setBody(check("{\"updated\":false}", res("2.0.0", 1536))));
        enqueueZip("<html>new</html>");

        launchWelcome(true);
        // Both conditions are needed because the progress dialog closes only after unpacking,
        // which may come after the page load.
        settle(() -> onMainPage() && !ShadowDialog.getLatestDialog().isShowing());

        // 1536 bytes is 1.5 × 1024, so the size label shows 1.5KB.
        assertEquals("（文件大小：1.5KB）", dialogText(R.id.tv_size));
        assertEquals("<html>new</html>", read(new File(TalvovoApplication.getResourcesPath(), "index.html")));
        assertFalse("a FULL update deletes what was there", old.exists());
        // The new version is stored only after a successful unpack; the failed-download test shows
        // the old value staying.
        assertEquals("2.0.0", Hawk.get("HAWK_RESOURCE_VERSION"));
        assertNotNull(nativeJs());
    }

    @Test
    public void forcedAppUpdateDownloadsTheApkAndRefusesOneNotSignedAsThisApp() throws Exception {
        startServer();
        // forced is true and res is null, so the fragment hides cancel. The size 5242880 is 5 ×
        // 1048576, shown as 5MB.
        server.enqueue(new MockResponse().setBody(check("{\"updated\":true,\"forced\":true,\"version\":\"2.0.0\","
                + "\"desc\":\"修复问题\",\"size\":5242880,\"addr\":\"" + server.url("/app.apk") + "\"}", "null")));
        // The downloaded body is plain text and not a package, so the signature check refuses it
        // and the failure dialog appears.
        server.enqueue(new MockResponse().setBody("not an android package"));
        WelcomeActivity activity = launchWelcome(true);
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        // idle lets the fragment's view finish being created before it is read.
        idle();
        View fragment = activity.getSupportFragmentManager().findFragmentByTag("update").getView();

        assertEquals("2.0.0", ((TextView) fragment.findViewById(R.id.version)).getText().toString());
        assertEquals("修复问题", ((TextView) fragment.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, fragment.findViewById(R.id.cancel_btn).getVisibility());
        assertEquals(View.GONE, fragment.findViewById(R.id.line).getVisibility());

        fragment.findViewById(R.id.ok_btn).performClick();
        settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);

        assertEquals("客户端更新失败！", dialogText(R.id.tv_msg));
        // The progress dialog is found by its tv_size view among all shown dialogs, because by now
        // the latest dialog is the failure one.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_size) != null)
                .findFirst().get();
        assertEquals("更新大小：5MB", ((TextView) progress.findViewById(R.id.tv_size)).getText());
        assertFalse(progress.isShowing());
        // Drops the version-check request so that the next request taken is the APK download.
        server.takeRequest();
        assertEquals("/app.apk", server.takeRequest().getPath());
        // The refused file must be gone from both folders; each may be absent or empty.
        for (File dir : new File[]{new File(Environment.getExternalStorageDirectory(), "download/talvovo"),
                new File(TalvovoApplication.getResourcesPath(), "download/talvovo")}) {
            String[] left = dir.list();
            assertTrue("the refused APK is deleted", left == null || left.length == 0);
        }

        // the failure dialog's button asks again; the download starts once, on the confirm
        Dialog failed = ShadowDialog.getLatestDialog();
        // Confirming the failure dialog only shows the update fragment again, with no download
        // yet.
        failed.findViewById(R.id.btn_confirm).performClick();
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        idle();
        assertFalse(failed.isShowing());
        activity.getSupportFragmentManager().findFragmentByTag("update").getView().findViewById(R.id.ok_btn).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);
        // The pause lets any extra download reach the server before counting. The three requests
        // are the check plus one APK download per ok click.
        Thread.sleep(300);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void failedResourceDownloadClosesItsDialogAndGoesOnWithTheLocalResources() throws Exception {
        startServer();
        // 1.0.0 is the version that the failed update must leave in place.
        Hawk.put("HAWK_RESOURCE_VERSION", "1.0.0");
        // nothing is enqueued for the zip, so its download fails
        server.enqueue(new MockResponse().setBody(check("{\"updated\":false}", res("2.0.0", 10).replace("FULL", "ADD"))));
        launchWelcome(true);
        settle(() -> onMainPage());

        // The failure is reported by a toast, and startup still continues to the main page.
        assertEquals("更新资源包失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1.0.0", Hawk.get("HAWK_RESOURCE_VERSION"));
    }

    @Test
    public void cancelledAppUpdateGoesOnToTheResourceUpdate() throws Exception {
        startServer();
        // Without forced the fragment keeps its cancel button; res asks for resource version
        // 1.1.0.
        server.enqueue(new MockResponse().setBody(check("{\"updated\":true,\"version\":\"2.0.0\",\"desc\":\"d\","
                + "\"addr\":\"" + server.url("/app.apk") + "\"}", res("1.1.0", 10))));
        enqueueZip("<html>res</html>");
        WelcomeActivity activity = launchWelcome(true);
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        idle();
        View cancel = activity.getSupportFragmentManager().findFragmentByTag("update").getView()
                .findViewById(R.id.cancel_btn);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // Cancel skips the APK and continues with the resource download that enqueueZip prepared.
        cancel.performClick();
        settle(() -> onMainPage());

        assertEquals("1.1.0", Hawk.get("HAWK_RESOURCE_VERSION"));
        server.takeRequest();
        // The second request is the zip, so no APK request was made.
        assertEquals("/res.zip", server.takeRequest().getPath());
    }

    @Test
    public void errorPathsEachShowTheirToast() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // With rationale set to true, a refusal shows the storage toast and the permission is
        // requested again.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        WelcomeActivity refused = launchWelcome(false);
        idle();
        assertEquals("必须同意存储权限方可继续使用", ShadowToast.getTextOfLatestToast());
        assertTrue("the permission is asked again",
                (Boolean) ReflectionHelpers.getField(refused, "mHasCurrentPermissionsRequest"));
        // refused with "don't ask again": the toast alone, no request that the platform refuses at once
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        ShadowToast.reset();
        refused = launchWelcome(false);
        idle();
        assertEquals("必须同意存储权限方可继续使用", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) ReflectionHelpers.getField(refused, "mHasCurrentPermissionsRequest"));

        // startServer has not run yet, so this version check gets no server answer and the
        // network-error toast follows.
        launchWelcome(true);
        settle(() -> "检查版本出错了，请修复网络后重新启动".equals(ShadowToast.getTextOfLatestToast()));

        startServer();
        // An E500 status and a body that is not JSON are consumed one per loop pass, and both give
        // the same version-check error toast.
        server.enqueue(new MockResponse().setBody("{\"status\":\"E500\"}"));
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            launchWelcome(true);
            settle(() -> "检查版本时出错了".equals(ShadowToast.getTextOfLatestToast()));
        }

        // Both parts say no update but no resources were ever unpacked in this test, so the
        // local-resource toast shows and the index page is never loaded.
        server.enqueue(new MockResponse().setBody(check("{\"updated\":false}", "{\"updated\":false}")));
        launchWelcome(true);
        settle(() -> "未找到本地资源，请退出后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(onMainPage());

        // The three requests are the E500 check, the non-JSON check and this last one; the earlier
        // no-server launch made none.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void backKeyGoesToThePageWhenItsUiIsReadyElseExitsOnASecondPress() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        WelcomeActivity fresh = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On a freshly set-up activity the first back press shows the press-again toast, and the
        // second one finishes the activity.
        fresh.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(fresh.isFinishing());
        fresh.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(fresh.isFinishing());

        WelcomeActivity activity = welcomeOnMainPage();
        // Once the page reports that it can go back, back runs the page's handler script and does
        // not exit.
        nativeJs().setBackWebPageCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("gapp.core.goBackButtonEventHandler4OS()", lastScript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyActivityShowsItsLayout() {
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        // The content frame holds exactly one child, the inflated layout.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void formatSizePicksTheUnit() throws Exception {
        // formatSize is private, so it is reached by reflection; the activity is only built, not
        // set up, because the method uses no views.
        Method formatSize = WelcomeActivity.class.getDeclaredMethod("formatSize", long.class);
        formatSize.setAccessible(true);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).get();
        // 1023 stays in bytes; 1024 is exactly 1KB with no decimals; 1572864 = 1.5 × 1048576 gives
        // 1.5MB; 2415919104 = 2.25 × 1073741824 gives 2.25GB.
        assertEquals("1023B", formatSize.invoke(activity, 1023L));
        assertEquals("1KB", formatSize.invoke(activity, 1024L));
        assertEquals("1.5MB", formatSize.invoke(activity, 1572864L));
        assertEquals("2.25GB", formatSize.invoke(activity, 2415919104L));
    }
}
