/*
 * Subclasses call startServer or welcomeOnMainPage before driving the app, use settle to wait for
 * results, and use nativeJs, lastScript and lastCallback to inspect what reached the page.
 * resetProcessState and stopServer run around every test. They clear static state and pooled
 * connections that would otherwise carry over from one test to the next.
 */
package cn.com.talvovo.mapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.QueueDispatcher;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import cn.com.talvovo.mapp.cache.BackgroundListenerRegistry;
import cn.com.talvovo.mapp.data.api.ApiClient;
import cn.com.talvovo.mapp.ui.WelcomeActivity;
import cn.com.talvovo.mapp.webapp.js.AndroidNativeJS;

/**
 * Base of the app's tests: a backend on the address that app_service_url names, the main looper run until a
 * condition holds (the app's worker threads post to it), and what the page gets through the shared WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Matches a whole callback script. Group 1 is the quoted id and group 2 the payload up to the
     * last "')". DOTALL lets payloads that contain line breaks still match.
     */
    private static final Pattern CALLBACK =
            Pattern.compile("gapp\\.core\\.asyncRequestResponseCallback\\('([^']*)','(.*)'\\)", Pattern.DOTALL);

    /**
     * Both storage permissions, in the same order as the two answers passed to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE =
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected MockWebServer server;

    @Before
    public void resetProcessState() {
        // static state outlives Robolectric's application between tests
        ApiClient.instance = null;
        BackgroundListenerRegistry.clear();
        // Each test starts with storage denied, so only launchWelcome(true) grants it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        // the client's pooled connections are shared by every client of the process
        ConnectionPool.getDefault().evictAll();
        // Null when the test never started a server or already shut it down itself.
        if (server != null) {
            server.shutdown();
        }
    }

    protected MockWebServer startServer() throws Exception {
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.app_service_url));
        server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // a request with nothing enqueued gets an error at once instead of waiting
        dispatcher.setFailFast(true);
        server.setDispatcher(dispatcher);
        // Bound to the host and port of app_service_url, so requests the app sends to its
        // configured service reach this server.
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
        return server;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void settle(Callable<Boolean> until) throws Exception {
        // A 10 s deadline. Each pass runs posted main-looper work, then sleeps 2 ms so worker
        // threads can post more.
        long end = System.currentTimeMillis() + 10000;
        while (!until.call()) {
            if (System.currentTimeMillis() > end) {
                fail("the app did not get there in 10 s");
            }
            idle();
            Thread.sleep(2);
        }
    }

    /** Launches the launcher activity as Android does and answers the STORAGE permission as a user would. */
    protected static WelcomeActivity launchWelcome(boolean grant) {
        // setup() takes the activity through create, start, resume and visible, so any permission
        // request made in those steps has already been issued.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Answers only if the activity actually asked; otherwise the activity is returned as
        // launched.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            if (grant) {
                // Granted in the shadow before the callback, so permission checks made inside it
                // agree with the answer.
                shadowOf(activity.getApplication()).grantPermissions(STORAGE);
            }
            // the platform's dispatch of the answer ends the pending request first
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(1, STORAGE, new int[]{answer, answer});
        }
        return activity;
    }

    /** The launcher activity on the main page: the backend answers that nothing needs an update. */
    protected WelcomeActivity welcomeOnMainPage() throws Exception {
        if (server == null) {
            startServer();
        }
        Hawk.put("HAWK_RESOURCE_VERSION", "1.0.0");
        // Queued before launch because the fail-fast dispatcher would answer an earlier request
        // with an error.
        server.enqueue(new MockResponse().setBody(
                "{\"status\":\"S000\",\"data\":{\"app\":{\"updated\":false},\"res\":{\"updated\":false}}}"));
        WelcomeActivity activity = launchWelcome(true);
        // Waits until the shared WebView's last loaded URL is the index URL.
        settle(() -> TalvovoApplication.getIndexUrl().equals(shadowOf(TalvovoApplication.getWebView()).getLastLoadedUrl()));
        return activity;
    }

    protected static AndroidNativeJS nativeJs() {
        // The object registered on the shared WebView under the name NativeJS.
        return (AndroidNativeJS) shadowOf(TalvovoApplication.getWebView()).getJavascriptInterface("NativeJS");
    }

    protected static String lastScript() {
        return shadowOf(TalvovoApplication.getWebView()).getLastEvaluatedJavascript();
    }

    /** The id and the payload of the last callback script the page got. */
    protected static String[] lastCallback() {
        // String.valueOf turns a missing script into "null", which fails the match, so the result
        // is null when no callback script has run.
        Matcher m = CALLBACK.matcher(String.valueOf(lastScript()));
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    protected static String decode(String base64) throws Exception {
        return new String(Base64.decode(base64, Base64.NO_WRAP), "UTF-8");
    }
}
