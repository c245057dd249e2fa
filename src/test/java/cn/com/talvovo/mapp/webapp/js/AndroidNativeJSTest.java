/*
 * Tests the JavaScript bridge AndroidNativeJS as hosted by MainWebActivity and WelcomeActivity:
 * back handling, new windows, API checks, environment data, gestures, location, the picture
 * chooser, external intents, third-party sign-in, stored values, lifecycle events, local file
 * reading, network query and post, and image downloads. Each test calls the bridge directly
 * through nativeJs(). It reads what was sent to the page through lastCallback, a request id and
 * its payload, or through lastScript, usually after idle so that posted main-thread work has run.
 * Network tests start the mock server and enqueue responses in the order the bridge makes its
 * requests.
 */
package cn.com.talvovo.mapp.webapp.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.TalvovoApplication;
import cn.com.talvovo.mapp.data.api.ApiClient;
import cn.com.talvovo.mapp.ui.MainWebActivity;
import cn.com.talvovo.mapp.ui.WebViewActivity;
import cn.com.talvovo.mapp.ui.WelcomeActivity;

public class AndroidNativeJSTest extends AppTestCase {

    /**
     * Several unrelated failures, such as no signed-in profile, an error body or a dropped
     * connection, give this same payload, so those tests compare against this one string.
     */
    private static final String FAILED = "{\"status\":\"failed\",\"message\":\"服务器未知异常，请稍后重试！\"}";

    private static MainWebActivity main() {
        return Robolectric.buildActivity(MainWebActivity.class).setup().get();
    }

    /**
     * Checks that the last callback went to the given id, then parses its decoded payload.
     */
    private static JSONObject callbackJson(String id) throws Exception {
        assertEquals(id, lastCallback()[0]);
        return new JSONObject(decode(lastCallback()[1]));
    }

    private static void writeJpeg(OutputStream out) throws Exception {
        // An 8×8 JPEG is small but real, so decoding it later gives width 8; the stream is closed
        // here.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void uiReadyAndBackSwitchBetweenThePageAndDoublePressExit() throws Exception {
        ActivityController<MainWebActivity> controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        MainWebActivity main = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On a fresh main activity the back key first runs the page's back handler script.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("gapp.core.goBackButtonEventHandler4OS()", lastScript());
        assertTrue(nativeJs().goBack());

        // Reporting that the page cannot go back shows the press-again toast, and the next back
        // press finishes the activity.
        assertTrue(nativeJs().setBackWebPageCanGoBack(false));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // The main activity is destroyed before the welcome screen builds its own page.
        controller.destroy();

        WelcomeActivity welcome = welcomeOnMainPage();
        // Marking the UI ready turns the window background white.
        nativeJs().setWebAppUIReady(true);
        idle();
        assertTrue(nativeJs().isUIReady());
        assertEquals(Color.WHITE, ((ColorDrawable) welcome.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void openNewWindowShowsTheUrlUnderATitledToolbar() {
        MainWebActivity main = main();
        // The bridge starts WebViewActivity; the test builds that activity from the started intent
        // to check its title and page.
        assertTrue(nativeJs().openNewWindow("file:///sdcard/help.html", "帮助"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("帮助", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.root_container)).getChildAt(0);
        assertEquals("file:///sdcard/help.html", shadowOf(page).getLastLoadedUrl());
        // Home in the toolbar finishes the window.
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }

    @Test
    public void apiCheckEnvironmentAndDeviceInformation() throws Exception {
        main();
        AndroidNativeJS js = nativeJs();
        // The check matches both the method name and its parameter types, so a wrong type or an
        // unknown name gives false.
        assertTrue(js.nativeAPICheck("openExternal", new String[]{"string", "string", "string"}));
        assertFalse(js.nativeAPICheck("openExternal", new String[]{"string", "int", "string"}));
        assertFalse(js.nativeAPICheck("formatDisk", new String[0]));

        JSONObject env = new JSONObject(js.initLocalUIModeEnv());
        assertEquals("android", env.getString("osName"));
        assertEquals("1.0.0", env.getString("version"));
        // In this test the resource version reads 0.0.0 while the app version reads 1.0.0.
        assertEquals("0.0.0", env.getString("resVersion"));
        assertEquals(TalvovoApplication.getResourcesPath(), env.getString("nativeResourceParentPath"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_service_url),
                env.getString("webAppContextURL"));

        assertEquals(android.os.Build.VERSION.SDK_INT, new JSONObject(js.getNativeDeviceInfo()).getInt("sdkInt"));
        // The device id is 36 characters long and the same on every call.
        assertEquals(36, js.getDeviceUniqueId().length());
        assertEquals(js.getDeviceUniqueId(), js.getDeviceUniqueId());
    }

    @Test
    public void closeGestureForgetsTheGestureSoSetGestureStartsAfresh() {
        MainWebActivity main = main();
        Hawk.put("gesture", true);
        Hawk.put("gesturepass", "1236");
        // closeGesture removes both keys, so the next setGesture starts the set flow (1001) and
        // not a reset.
        assertTrue(nativeJs().closeGesture());
        assertFalse(Hawk.contains("gesture") || Hawk.contains("gesturepass"));

        nativeJs().setGesture("s");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("mIsResetInput", false));
    }

    @Test
    public void userLocationComesFromTheLastKnownFixOrGivesAnErrorCode() throws Exception {
        MainWebActivity main = main();
        // The permission is granted but no last-known fix exists yet, so the page gets errorCode
        // 12.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(nativeJs().getUserLocation("l1"));
        idle();
        assertEquals(12, callbackJson("l1").getInt("errorCode"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(8f);
        fix.setTime(1700000000000L);
        // Once a GPS fix is known, its latitude, longitude, accuracy and time reach the page
        // unchanged, with errorCode 0.
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        nativeJs().getUserLocation("l2");
        idle();
        JSONObject answer = callbackJson("l2");
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(31.23, answer.getDouble("latitude"), 1e-9);
        assertEquals(121.47, answer.getDouble("longitude"), 1e-9);
        assertEquals(8.0, answer.getDouble("accuracy"), 1e-9);
        assertEquals(1700000000000L, answer.getLong("time"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPictureReachesThePageAsJpegAndOnlyTheCopyIsDeleted() throws Exception {
        MainWebActivity main = main();
        // The picture is named .png but holds JPEG data; the page is still told the extension jpg.
        File picture = new File(main.getExternalFilesDir(null), "mine.png");
        picture.getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(picture));

        assertTrue(nativeJs().openFileChooser("image", 80, false, "pick"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 921 is the album request code; the camera test uses 920.
        assertEquals(921, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        assertEquals("pick", lastCallback()[0]);
        JSONObject image = new JSONObject(lastCallback()[1]).getJSONArray("response").getJSONObject(0);
        assertEquals("jpg", image.getString("ext"));
        byte[] jpeg = Base64.decode(image.getString("data"), Base64.NO_WRAP);
        assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // The working copy named in file is deleted after sending, while the user's original
        // picture is kept.
        assertFalse(new File(image.getString("file")).exists());
        assertTrue(picture.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureReachesThePageAndCancelSendsNothing() throws Exception {
        MainWebActivity main = main();
        nativeJs().openFileChooser("image", 80, false, "none");
        // Cancelling the chooser sends nothing at all to the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertNull(lastScript());

        nativeJs().openFileChooser("image", 80, false, "cam");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(920, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture to the file behind the app's content address
        writeJpeg(new FileOutputStream(new File(main.getCacheDir(), output.getPath().substring("/cache/".length()))));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals("cam", lastCallback()[0]);
        JSONObject image = new JSONObject(lastCallback()[1]).getJSONArray("response").getJSONObject(0);
        assertTrue(image.getInt("size") > 0);
        assertFalse(new File(image.getString("file")).exists());
    }

    @Test
    public void openExternalComposesSharesFailsWeChatAndDials() throws Exception {
        MainWebActivity main = main();
        AndroidNativeJS js = nativeJs();
        // The SMS composer gets SENDTO with smsto: and the text as sms_body, and after idle the
        // page is told success.
        assertTrue(js.openExternal("SMS", "{\"text\":\"来看看\"}", "sms"));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("来看看", sms.getStringExtra("sms_body"));
        idle();
        assertEquals("{\"status\":\"success\"}", lastCallback()[1]);

        js.openExternal("EMAIL", "{\"text\":\"邮件正文\"}", "mail");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("邮件正文", mail.getStringExtra(Intent.EXTRA_TEXT));

        for (String type : new String[]{"WXF", "WXFC"}) {
            // Both share types end with the FAILED payload, each sent to a callback named after
            // its type.
            js.openExternal(type, "{\"thumbnail\":\"local#app\",\"title\":\"t\",\"text\":\"x\",\"url\":\"u\"}", type);
            idle();
            assertEquals(type, lastCallback()[0]);
            assertEquals(FAILED, lastCallback()[1]);
        }

        assertTrue(js.openExternal("CALL", "{\"number\":\"10086\"}", "c"));
        assertEquals("tel:10086", shadowOf(main).getNextStartedActivity().getDataString());
        // CALL without a number returns false and shows a toast.
        assertFalse(js.openExternal("CALL", "{}", "c"));
        assertEquals("未获取到要拨打的电话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatSignInFailsUnlessSignedIn() throws Exception {
        main();
        // With no signed-in profile the sign-in answers FAILED.
        nativeJs().externalAuth("WX", "a1");
        idle();
        assertEquals(FAILED, lastCallback()[1]);

        Map<String, String> profile = new HashMap<>();
        profile.put("unionid", "u1");
        profile.put("openid", "o1");
        profile.put("name", "小明");
        profile.put("iconurl", "icon.png");
        profile.put("access_token", "at");
        profile.put("refreshToken", "rt");
        // The profile is cleared in finally so that other tests start signed out. Its keys are
        // renamed for the page: unionid becomes unionId, name becomes nickName and refreshToken
        // becomes freshToken.
        UMShareAPI.setSignedInProfile(profile);
        try {
            nativeJs().externalAuth("WX", "a2");
            idle();
        } finally {
            UMShareAPI.setSignedInProfile(null);
        }
        JSONObject answer = new JSONObject(lastCallback()[1]);
        assertEquals("success", answer.getString("status"));
        assertEquals("u1", answer.getString("unionId"));
        assertEquals("小明", answer.getString("nickName"));
        assertEquals("rt", answer.getString("freshToken"));
    }

    @Test
    public void validationInfoTokenVolumeStoreStatusBarAndToasts() throws Exception {
        MainWebActivity main = main();
        AndroidNativeJS js = nativeJs();
        // The user id stored in Hawk is not the plain number, yet fetchValidationInfo returns both
        // values in plain text with auto-login enabled.
        assertTrue(js.saveValidationInfo("{\"userId\":\"13812345678\",\"passwd\":\"pw\"}"));
        assertNotEquals("13812345678", Hawk.get("userId"));
        JSONObject info = new JSONObject(js.fetchValidationInfo());
        assertEquals("13812345678", info.getString("userId"));
        assertEquals("pw", info.getString("passwd"));
        assertTrue(info.getBoolean("enableAutoLogin"));
        assertTrue(js.clearValidationInfo());
        assertFalse(new JSONObject(js.fetchValidationInfo()).getBoolean("enableAutoLogin"));
        js.saveValidationInfo("{\"userId\":\"13812345678\",\"passwd\":\"pw\"}");
        // Malformed JSON returns false and leaves both stored values as empty strings, wiping what
        // was just saved.
        assertFalse(js.saveValidationInfo("{\"userId\":"));
        assertEquals("", Hawk.get("userId"));
        assertEquals("", Hawk.get("passwd"));

        // The token reads empty until TOKEN is stored in Hawk.
        assertEquals("", js.getSessionToken());
        Hawk.put("TOKEN", "tk");
        assertEquals("tk", js.getSessionToken());
        assertTrue(new JSONObject(js.getStreamAudioVolumn()).getInt("max") > 0);

        js.saveStoreValue("city", "上海");
        js.saveStoreValue("tab", "2");
        js.removeStoreValue("tab");
        // Re-initialising Hawk and building a new bridge shows the values persist, and a removed
        // key reads as an empty string.
        Hawk.init(main).build();
        AndroidNativeJS restarted = new AndroidNativeJS(main);
        assertEquals("上海", restarted.getStoreValue("city"));
        assertEquals("", restarted.getStoreValue("tab"));

        js.setStatusBarColor("#123456");
        idle();
        assertEquals(Color.parseColor("#123456"), main.getWindow().getStatusBarColor());

        // A 1000 ms toast shows once. The 4500 ms one is repeated, so after 5000 ms at least five
        // toasts have been shown in all, the latest being the long one.
        js.showToast("短", 1000);
        assertEquals(1, shadowOf(main.getApplication()).getShownToasts().size());
        js.showToast("长", 4500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000));
        assertTrue(shadowOf(main.getApplication()).getShownToasts().size() >= 5);
        assertEquals("长", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundAndForegroundReachThePageUntilTheListenerIsRemoved() throws Exception {
        ActivityController<MainWebActivity> controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        // While bf is registered, pause plus stop sends onBackground and start sends onForeground.
        nativeJs().addBackForegroundListener("bf");
        controller.pause().stop();
        idle();
        assertEquals("{\"event\":\"onBackground\"}", callbackJson("bf").toString());
        controller.start();
        idle();
        assertEquals("{\"event\":\"onForeground\"}", callbackJson("bf").toString());

        nativeJs().removeBackForegroundListener("bf");
        // After removal, stopping adds no new script, so the last script stays the same.
        String before = lastScript();
        controller.stop();
        idle();
        assertEquals(before, lastScript());
    }

    @Test
    public void loadUriContentReadsInsideTheResourcesFolderOnly() throws Exception {
        main();
        File file = new File(TalvovoApplication.getResourcesPath(), "data/menu.json");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"menu\":[]}".getBytes("UTF-8"));
        out.close();

        // Paths are taken relative to the resources folder, and the content comes back with a
        // newline after the file's last line.
        assertEquals("{\"menu\":[]}\n", new JSONObject(nativeJs().loadURIContent("data/menu.json")).getString("content"));
        // A path that climbs out of the resources folder with ../ is refused with status failed.
        JSONObject outside = new JSONObject(nativeJs().loadURIContent("../shared_prefs/Hawk2.xml"));
        assertEquals("failed", outside.getString("status"));
        assertTrue(outside.getString("error").contains("outside of resources"));
    }

    @Test
    public void queryAnswersFromTheCacheAndPostAnswersThroughTheCallback() throws Exception {
        startServer();
        main();
        AndroidNativeJS js = nativeJs();
        server.enqueue(new MockResponse().setBody("{\"list\":[1]}"));
        // With the third argument true, a repeat of the same query is answered from the cache, so
        // only one request reaches the server; the body is the raw JSON params.
        assertEquals("{\"list\":[1]}", decode(js.query("api/list", "{\"page\":1}", true, false, "q")));
        assertEquals("{\"list\":[1]}", decode(js.query("api/list", "{\"page\":1}", true, false, "q")));
        assertEquals(1, server.getRequestCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/list", request.getPath());
        assertEquals("{\"page\":1}", request.getBody().readUtf8());
        server.enqueue(new MockResponse().setBody("{\"list\":[2]}"));
        // Different params miss the cache and go to the server again.
        assertEquals("{\"list\":[2]}", decode(js.query("api/list", "{\"page\":2}", true, false, "q")));

        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // post returns an acknowledgement with the requestId at once; the real answer arrives
        // later through the callback.
        JSONObject ack = new JSONObject(js.post("api/save", "{}", true, "p1"));
        assertEquals("success", ack.getString("status"));
        assertEquals("p1", ack.getString("requestId"));
        settle(() -> lastCallback() != null);
        assertEquals("{\"ok\":true}", callbackJson("p1").toString());

        server.enqueue(new MockResponse().setBody("{\"error\":\"E1\"}"));
        js.post("api/save", "{}", true, "p2");
        settle(() -> lastCallback()[0].equals("p2"));
        assertEquals(FAILED, lastCallback()[1]);

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        js.post("api/save", "{}", true, "p3");
        settle(() -> lastCallback()[0].equals("p3"));
        assertEquals(FAILED, lastCallback()[1]);

        ((OkHttpClient) ReflectionHelpers.getField(ApiClient.getInstance(), "httpClient"))
                .setReadTimeout(300, TimeUnit.MILLISECONDS);
        // The read timeout was cut to 300 ms through the client field, so a server that never
        // answers times out quickly and gives the timeout payload, not FAILED.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        js.post("api/save", "{}", true, "p4");
        settle(() -> lastCallback()[0].equals("p4"));
        JSONObject timeout = new JSONObject(lastCallback()[1]);
        assertEquals("timeout", timeout.getString("error"));
        assertEquals("处理超时，请稍候查询交易结果", timeout.getString("message"));
    }

    @Test
    public void determineImageDownloadsOnceUnderTheCacheFolder() throws Exception {
        startServer();
        MainWebActivity main = main();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3})));
        // The params go as a form-encoded REQ_DATA field, and the body is saved under
        // files/tempcache/image.
        String path = nativeJs().determineImage("/img/logo", "{\"id\":7}");

        assertTrue(path.startsWith(main.getFilesDir() + "/tempcache/image/"));
        assertEquals(3, new File(path).length());
        RecordedRequest request = server.takeRequest();
        assertEquals("/img/logo", request.getPath());
        assertEquals("REQ_DATA=%7B%22id%22%3A7%7D", request.getBody().readUtf8());
        // The same URL and params return the cached path without a new request.
        assertEquals(path, nativeJs().determineImage("/img/logo", "{\"id\":7}"));
        assertEquals(1, server.getRequestCount());

        // a failed download is answered as such and not cached
        assertEquals("failed", new JSONObject(nativeJs().determineImage("img/other", "{}")).getString("status"));
        // Once a response is queued, the same image is fetched again, so the failed attempt was
        // not cached. A leading slash is added to img/other, and the count of three includes the
        // failed attempt.
        server.enqueue(new MockResponse().setBody("x"));
        assertTrue(nativeJs().determineImage("img/other", "{}").endsWith(".png"));
        assertEquals("/img/other", server.takeRequest().getPath());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void mainWebActivityStartedAsItsStarterStartsItLoadsTheIndexWithNativeJs() {
        MainWebActivity.start(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The starter's intent carries exactly NEW_TASK and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        Robolectric.buildActivity(MainWebActivity.class, intent).setup();

        // Starting this way loads the index page into the shared WebView with the bridge attached.
        assertEquals(TalvovoApplication.getIndexUrl(), shadowOf(TalvovoApplication.getWebView()).getLastLoadedUrl());
        assertTrue(nativeJs() instanceof AndroidNativeJS);
    }
}
