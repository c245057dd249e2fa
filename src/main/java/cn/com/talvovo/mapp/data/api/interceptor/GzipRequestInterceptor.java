/*
 * Wraps an outgoing request body so okhttp sends it gzip-compressed, and marks the request with a
 * Content-Encoding: gzip header. Requests that have no body, or that already carry any
 * Content-Encoding header, go down the chain unchanged. Otherwise a copy of the request is rebuilt
 * with the same method and a wrapped body that compresses while it is written.
 */
package cn.com.talvovo.mapp.data.api.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/** This interceptor compresses the HTTP request body. */
public final class GzipRequestInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // The Content-Encoding check keeps a body from being compressed twice, or compressed over
        // an encoding set elsewhere.
        if (originalRequest.body() == null
                || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzipBody(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            @Override public long contentLength() {
                return -1; // We don't know the compressed length in advance!
            }

            // The original bytes stream through a GzipSink into the real sink. The close call
            // finishes the gzip stream by writing its trailer; without it the compressed body
            // would end truncated.
            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }
        };
    }
}
