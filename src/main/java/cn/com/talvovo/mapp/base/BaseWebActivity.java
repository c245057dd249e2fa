/*
 * Abstract contract for WebView activities built on BaseActivity's onCreate sequence. Subclasses
 * supply URL loading, reloading, the JS bridge and a callback for whether the page handles the
 * back key. onPageLoaded is an optional empty hook.
 */
package cn.com.talvovo.mapp.base;

import cn.com.talvovo.mapp.webapp.bridge.JsBridge;

/**
 * 提供WebView的Activity基类
 */

public abstract class BaseWebActivity extends BaseActivity {

    public void onPageLoaded() {
    }

    /**
     * 网页是否自行处理返回键
     */
    public abstract void onWebBackHandledChanged(boolean handled);

    /**
     * 获取JS桥接对象
     *
     * @return JS桥接对象
     */
    public abstract JsBridge getBridge();

    /**
     * 加载地址
     *
     * @param view 地址
     */
    public abstract void loadUrl(String view);

    public abstract void reload();

    public abstract void initWebView2();

}
