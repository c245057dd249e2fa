/*
 * Hands out the process-wide default HTTPS socket factory and hostname verifier, so connections
 * set up with them use the platform's certificate and host checks.
 */
package cn.com.talvovo.mapp.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS配置：使用系统默认的证书信任及主机名校验
 */
public class SslConfig {

    public static SSLSocketFactory getSslSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
