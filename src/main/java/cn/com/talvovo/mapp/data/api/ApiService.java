/*
 * HTTP contract: a JSON POST to a path or to the default service endpoint, either synchronous and
 * returning the body or asynchronous through a callback, plus a raw GET returning the Response.
 */
package cn.com.talvovo.mapp.data.api;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;

/**
 * API服务请求接口
 */

public interface ApiService {


    String postJson(String path, String jsonInputString, boolean asynFlg, Callback callback);


    String postToService(String jsonInputString, boolean asynFlg, Callback callback);

    /**
     * 直接请求指定地址
     *
     * @param path 请求地址
     * @return 请求响应实体
     */
    Response getResponse(String path);

}
