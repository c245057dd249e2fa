/*
 * Implements ApiService over one OkHttp client set up in the constructor with 30-second timeouts,
 * a custom SSL socket factory and hostname verifier, a 50 MB disk cache, persistent cookies and a
 * TokenInterceptor. postJson resolves the path against the service URL from app resources, then
 * either enqueues the call or executes it and returns the body text. postToService posts to
 * /app/service. Failures are logged and produce an empty string or null instead of an exception.
 */
package cn.com.talvovo.mapp.data.api;

import android.util.Log;

import cn.com.talvovo.mapp.TalvovoApplication;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.data.api.interceptor.TokenInterceptor;
import cn.com.talvovo.mapp.util.AppUtils;
import cn.com.talvovo.mapp.util.SslConfig;

import com.google.common.base.Strings;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

/**
 * OkHttp方式请求服务端
 */

public class OkHttpApiService implements ApiService {

    // 基本URL地址
    private String baseUrl;
    // HTTP客户端
    private OkHttpClient httpClient;


    /**
     * Needs TalvovoApplication.getInstance() to be available, because it reads string resources
     * and the cache directory.
     */
    public OkHttpApiService() {
        // 当前Application
        TalvovoApplication app = TalvovoApplication.getInstance();

        // 服务端分发URL
        baseUrl = String.format("%s%s",
                app.getString(R.string.app_service_url),
                "/app/service");

        // 执行HTTP请求
        httpClient = new OkHttpClient();

        // 设置连接超时
        httpClient.setConnectTimeout(30L, TimeUnit.SECONDS);
        // 设置响应超时
        httpClient.setWriteTimeout(30L, TimeUnit.SECONDS);
        // 设置读取超时
        httpClient.setReadTimeout(30L, TimeUnit.SECONDS);
        // 设置指定SLL证书的HTTPS
        httpClient.setSslSocketFactory(SslConfig.getSslSocketFactory());
        httpClient.setHostnameVerifier(SslConfig.getHostnameVerifier());

        // 设置缓存
        File httpCacheDir = new File(app.getCacheDir(), "https");
        // 50 * 1024 * 1024 = 52,428,800 bytes; the int product fits before it is widened to long.
        long cacheSize = 50 * 1024 * 1024;
        // Cached responses are stored under the "https" subdirectory of the app cache directory.
        httpClient.setCache(new Cache(httpCacheDir, cacheSize));

        // 设置COOKIE
        httpClient.setCookieHandler(new CookieManager(new PersistentCookieStore(app), CookiePolicy.ACCEPT_ALL));

        // 请求头及Token处理
        httpClient.interceptors().add(new TokenInterceptor());
    }

    /**
     * 请求URL地址解析：为空时使用默认分发地址，否则与服务端根地址拼接
     *
     * @param url 要解析的URL
     * @return 解析后的请求URL地址
     */
    private String resolveUrl(String url) {
        String requestUrl;

        // A null or empty path falls back to baseUrl; any other path is joined to the service root
        // URL.
        if (Strings.isNullOrEmpty(url)) {
            // 空的默认Url
            requestUrl = baseUrl;
        } else {
            // 服务端发布根地址
            String hostUrl = TalvovoApplication.getInstance().getString(R.string.app_service_url);
            Log.d("TEST","后端服务器地址："+hostUrl);
            // 拼接为完整URL地址
            requestUrl = AppUtils.joinPath(hostUrl, url);
        }
        return requestUrl;
    }

    /**
     * 执行请求
     *
     * @param path 请求地址
     * @return 请求响应实体
     */
    @Override
    public Response getResponse(String path) {
        // The path is used as given, without resolveUrl, so it must be a full URL; null is
        // returned if building or executing the request throws.
        Response response = null;

        try {
            // 构造Request
            Request request = new Request.Builder()
                    .url(path)
                    .header("Origin", TalvovoApplication.getInstance().getString(R.string.app_service_url))
                    .get()
                    .build();
            // 执行请求
            response = httpClient.newCall(request).execute();
        } catch (Exception e) {
            Log.e("ApiService", "execute error !" + e);
        }

        return response;
    }

    @Override
    public String postJson(String path, String jsonInputString, boolean asynFlg, Callback callback) {
        // 获取请求应用分发URL
        String requestUrl = resolveUrl(path);

        // Stays empty for asynchronous calls, whose result arrives only through the callback, and
        // when any step throws.
        String respJsonData = "";

        try {
            // Json媒体类型
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // 构造请求参数体
            RequestBody body = RequestBody.create(mediaType, jsonInputString);
            // 构造Request
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .header("Origin", TalvovoApplication.getInstance().getString(R.string.app_service_url))
                    .post(body)
                    .build();
            Call call = httpClient.newCall(request);
            // 异步调用
            if (asynFlg) {
                // enqueue returns at once and OkHttp runs the callback on its own dispatcher
                // thread, not the UI thread.
                call.enqueue(callback);
            } else {
                // execute blocks the calling thread, so synchronous calls must run off the main
                // thread. Only this branch reads the whole body as a string and passes it through
                // TokenInterceptor.handleResponseCode.
                Response response = call.execute();

                // 获取响应Json数据
                respJsonData = response.body().string();

                // 处理响应代码
                TokenInterceptor.handleResponseCode(respJsonData);

                Log.d("NativeJS", "respJsonData -> " + respJsonData);
            }
        } catch (Exception e) {
            Log.e("ApiService", "execute error !" + e);
        }

        return respJsonData;
    }

    @Override
    public String postToService(String jsonInputString, boolean asynFlg, Callback callback) {
        // 服务端分发URL
        String path = "/app/service";
        // The fixed path goes through resolveUrl and is therefore joined to the service root URL,
        // like any other non-empty path.
        return postJson(path, jsonInputString, asynFlg, callback);
    }

}
