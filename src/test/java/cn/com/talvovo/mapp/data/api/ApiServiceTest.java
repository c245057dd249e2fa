/*
 * Exercises ApiClient against the mock backend: where postJson, postToService and getResponse send
 * requests, and how sync and async calls answer and fail. It also covers the token and header
 * interceptor, persistent cookies and GzipRequestInterceptor. Every test queues each reply before
 * the request that takes it, because the fail-fast dispatcher answers an unqueued request with an
 * error.
 */
package cn.com.talvovo.mapp.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.data.api.interceptor.GzipRequestInterceptor;

public class ApiServiceTest extends AppTestCase {

    /**
     * Queues the reply, sends a synchronous JSON post, and returns what the server recorded.
     */
    private RecordedRequest post(String path, String json, MockResponse answer) throws Exception {
        server.enqueue(answer);
        ApiClient.getInstance().postJson(path, json, false, null);
        return server.takeRequest();
    }

    /** The cookies the next request carries, without the quotes that versioned cookies get. */
    private String cookies() throws Exception {
        // Makes one throwaway request only to read its Cookie header.
        return post("a", "{}", new MockResponse()).getHeader("Cookie").replace("\"", "");
    }

    @Test
    public void postJsonSyncAsyncPathsAndFailures() throws Exception {
        startServer();
        ApiService api = ApiClient.getInstance();
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_service_url);
        // A token is stored first so the RC 1004 reply can be seen removing it.
        Hawk.put("TOKEN", "t");
        server.enqueue(new MockResponse().setBody("{\"RC\":\"1004\"}"));
        // The reply body comes back unchanged; the request's path and Origin are checked below.
        assertEquals("{\"RC\":\"1004\"}", api.postJson("", "{}", false, null));
        assertNull("RC 1004 deletes the token", Hawk.get("TOKEN"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/app/service", request.getPath());
        assertEquals(host, request.getHeader("Origin"));

        assertEquals("/shop/list", post("shop/list", "{}", new MockResponse()).getPath());
        server.enqueue(new MockResponse());
        api.postToService("{}", false, null);
        assertEquals("/app/service", server.takeRequest().getPath());

        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        server.enqueue(new MockResponse().setBody("async"));
        // An async call returns "" at once and delivers the body to the Callback on another
        // thread.
        assertEquals("", api.postJson("a", "{}", true, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                answers.add(response.body().string());
            }
        }));
        // Waits up to 5 s for the body the callback received.
        assertEquals("async", answers.poll(5, TimeUnit.SECONDS));

        server.enqueue(new MockResponse().setBody("page"));
        assertEquals("page", api.getResponse(server.url("/page").toString()).body().string());
        // Discards the async call's request, which nothing has taken yet, so the next take is the
        // GET.
        server.takeRequest();
        request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals(host, request.getHeader("Origin"));
        // A string that is not a URL yields null rather than an exception.
        assertNull(api.getResponse("not a url"));

        server.shutdown();
        // Nulled after shutdown so stopServer does not shut the server down a second time.
        server = null;
        // With no server, a synchronous post fails to connect and answers "".
        assertEquals("", api.postJson("a", "{}", false, null));
    }

    @Test
    public void tokenInterceptorAddsHeadersAndKeepsTheToken() throws Exception {
        startServer();
        // No token is stored yet, so TK goes out empty; the reply's TK header is then saved.
        RecordedRequest request = post("login", "{\"RT\":\"GAP1003\"}", new MockResponse().addHeader("TK", "t1"));
        assertEquals("M", request.getHeader("S"));
        assertEquals("1", request.getHeader("IC"));
        assertEquals("", request.getHeader("TK"));
        assertEquals("t1", Hawk.get("TOKEN"));

        request = post("login", "{\"RT\":\"GAP1003\"}", new MockResponse().addHeader("TK", ""));
        assertEquals("t1", request.getHeader("TK"));
        assertEquals("an empty TK changes nothing", "t1", Hawk.get("TOKEN"));

        // A non-JSON body is sent unchanged and leaves the token alone.
        request = post("form", "name=x", new MockResponse());
        assertEquals("name=x", request.getBody().readUtf8());
        assertEquals("t1", Hawk.get("TOKEN"));

        // An RT of GAP1004 in the body removes the stored token.
        post("logout", "{\"RT\":\"GAP1004\"}", new MockResponse());
        assertFalse(Hawk.contains("TOKEN"));
    }

    @Test
    public void cookiesAreSentBackAndOutliveARestartUntilTheyExpire() throws Exception {
        startServer();
        // sid lives an hour, tmp only one second.
        post("a", "{}", new MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/")
                .addHeader("Set-Cookie", "tmp=1; Max-Age=1; Path=/"));
        String cookies = cookies();
        assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("tmp=1"));

        // Waits well past tmp's one-second Max-Age.
        Thread.sleep(2600);
        // Dropping the shared client, as a restart would, means sid can only come from cookies the
        // app persisted.
        ApiClient.instance = null;
        cookies = cookies();
        assertTrue(cookies, cookies.contains("sid=abc") && !cookies.contains("tmp"));
    }

    @Test
    public void gzipInterceptorCompressesBodiesOnlyOnce() throws Exception {
        startServer();
        // A plain client with only the interceptor, so compression is tested apart from ApiClient.
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new GzipRequestInterceptor());
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "hello hello");
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        // Three calls: a POST to compress, a POST already marked identity that must be left alone,
        // and a GET with no body.
        client.newCall(new Request.Builder().url(server.url("/z")).post(body).build()).execute();
        client.newCall(new Request.Builder().url(server.url("/z")).header("Content-Encoding", "identity")
                .post(body).build()).execute();
        client.newCall(new Request.Builder().url(server.url("/z")).build()).execute();

        RecordedRequest gzipped = server.takeRequest();
        assertEquals("gzip", gzipped.getHeader("Content-Encoding"));
        // Unzipping the recorded body must give back the original text.
        assertEquals("hello hello", Okio.buffer(new GzipSource(gzipped.getBody())).readUtf8());
        // The identity-marked body arrives exactly as sent.
        assertEquals("hello hello", server.takeRequest().getBody().readUtf8());
        assertNull(server.takeRequest().getHeader("Content-Encoding"));
    }
}
