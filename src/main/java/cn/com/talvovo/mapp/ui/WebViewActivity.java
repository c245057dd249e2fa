/*
 * Shows one URL, passed as an intent extra through start(), in a WebView of its own, with the
 * toolbar title taken from the intent too.
 */
package cn.com.talvovo.mapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.talvovo.mapp.base.BaseToolbarActivity;

/**
 * 带标题栏的网页界面：打开指定地址
 */
public class WebViewActivity extends BaseToolbarActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    private WebView webView;

    public static void start(Context context, String url, String title) {
        Intent starter = new Intent(context, WebViewActivity.class);
        starter.putExtra(EXTRA_URL, url);
        starter.putExtra(EXTRA_TITLE, title);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutResId() {
        // No layout resource; afterSetContentView replaces the content with a WebView built in
        // code.
        return 0;
    }

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        // This WebView belongs to the activity alone, unlike the application's shared one, so it
        // is destroyed with it.
        webView.destroy();
        super.onDestroy();
    }
}
