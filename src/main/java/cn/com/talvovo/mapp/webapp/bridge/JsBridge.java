/*
 * Lets any thread hand a script to the web activity, which receives it through loadUrl on the UI
 * thread.
 */
package cn.com.talvovo.mapp.webapp.bridge;

import cn.com.talvovo.mapp.base.BaseWebActivity;

/**
 * JS调用桥：在UI线程中通过Activity执行网页脚本（调用方多在工作线程中）
 */
public class JsBridge {

    private final BaseWebActivity activity;

    public JsBridge(BaseWebActivity activity) {
        this.activity = activity;
    }

    public void executeScript(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrl(script);
            }
        });
    }
}
