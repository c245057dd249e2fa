package cn.com.talvovo.mapp.data.api.interceptor;

import android.util.Log;

import cn.com.talvovo.mapp.TalvovoApplication;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds S, IC and TK headers to each request that has a body, and updates TOKEN in Hawk
 * according to the RT value read from that body.
 */
public final class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        if (request.body() == null) {
            return chain.proceed(request);
        }

        //读取请求Body 内容
        Buffer bodyBuffer = new Buffer();
        request.body().writeTo(bodyBuffer);
        String requestBodyString = bodyBuffer.readByteString().utf8();

        String bodyRT = null;
        try {
            // If the body is not JSON or has no RT, bodyRT stays null, so TOKEN is neither stored
            // nor removed below.
            JSONObject jsonObject = new JSONObject(requestBodyString);
            bodyRT = jsonObject.getString("RT");
        } catch (JSONException e) {
            Log.e("NativeJS","JSONException !", e);
        }


        // The request is rebuilt with a body made from the text read above, sent as UTF-8 JSON
        // whatever its original type.
        RequestBody newRequestBody = RequestBody.create(MediaType
                .parse("application/json; charset=utf-8"), requestBodyString);
        Log.d("NativeJS", "RequestBody=" + newRequestBody);

        String icVersion = TalvovoApplication.getCodeVersion();

        // A null TOKEN goes out as an empty TK header rather than leaving the header out.
        String token = Hawk.get("TOKEN");
        request = request.newBuilder().header("S","M")
                    .header("IC", icVersion)
                    .header("TK", token == null ? "" : token)//增加Token
                .method(request.method(), newRequestBody)
                .build();

        Response response = chain.proceed(request);


        // On GAP1003 a non-empty TK response header is saved in Hawk under TOKEN; an empty or
        // missing one leaves TOKEN as it was.
        if ("GAP1003".equals(bodyRT)) {
            String responseToken = response.header("TK");

            if(responseToken != null && !"".equals(responseToken)){
                Hawk.put("TOKEN", responseToken);
            }

        }else if("GAP1004".equals(bodyRT)){
            Hawk.delete("TOKEN");
        }

        return response;
    }

    /**
     * If the text is not JSON or has no RC, the error is only logged and nothing else happens.
     */
    public static void handleResponseCode(String responseBodyString) {

        try {
            JSONObject jsonObject = new JSONObject(responseBodyString);
            String rc = jsonObject.getString("RC");

            // RC 为 1004 时清除本地Token
            if ("1004".equals(rc)) {
                Hawk.delete("TOKEN");
            }

        } catch (JSONException e) {
            Log.e("NativeJS","JSONException !", e);
        }
    }


}
