/*
 * Shows the app's main web page in the WebView taken from TalvovoApplication, and bridges that
 * page to native code. onCreate attaches the WebView, registers an AndroidNativeJS object under
 * the name NativeJS, loads the index URL, and then creates the JsBridge and the loading dialog.
 * The back key and selected activity results are passed to gapp.core functions on the page as
 * scripts. loadUrl(script) runs any script in the page. onDestroy resets the WebView and detaches
 * it from this activity's layout.
 */
package cn.com.talvovo.mapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.com.talvovo.mapp.TalvovoApplication;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.base.BaseWebActivity;
import cn.com.talvovo.mapp.ui.camerautil.CameraManager;
import cn.com.talvovo.mapp.webapp.bridge.JsBridge;
import cn.com.talvovo.mapp.webapp.js.AndroidNativeJS;
import cn.com.talvovo.mapp.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWebActivity extends BaseWebActivity {


    private LoadingDialog loadingDialog;

    WebView webView;
    private JsBridge scriptExecutor;
    private AndroidNativeJS nativeJs;

    /**
     * Starts true, so back presses go to the page until onWebBackHandledChanged reports false;
     * after that, onKeyDown uses the double-press exit instead.
     */
    private boolean backHandledByWeb = true;

    private static String TAG = "MainWebActivity";


    private static final String SUCCESS = "success";
    private static final String FAILED = "failed";
    private static final String MESSAGE = "message";
    private static final String ERROR = "error";
    private static final String REQUEST_ID = "requestId";

    /**
     * CLEAR_TASK used together with NEW_TASK finishes the activities already in the task, so this
     * screen becomes its only activity, and start works from a non-activity Context.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MainWebActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(starter);
    }

    private void initWebView() {
        LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_root);

        // The WebView comes from TalvovoApplication, not from this layout, so it is sized and
        // attached here and detached again in onDestroy.
        webView = TalvovoApplication.getWebView();
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                   ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(webView);

        // WebView timers apply to the whole process, and onDestroy pauses them, so they are
        // resumed here before the page loads.
        webView.resumeTimers();

        //注入JS方法
        nativeJs = new AndroidNativeJS(this);
        // Registered before loadUrl because a JavaScript interface only becomes visible to pages
        // loaded after it is added.
        webView.addJavascriptInterface(nativeJs,"NativeJS");


        webView.loadUrl(TalvovoApplication.getIndexUrl());
    }

    /**
     * Starts at zero, so the first press is always outside the 2000 ms window and only shows the
     * toast.
     */
    private long lastBackPressTime = 0;

    private void exitOnDoubleBack(){
        long backPressTime = System.currentTimeMillis();
        // For example, presses at t=10000 and t=11500 exit; presses at t=10000 and t=12500 only
        // show the toast again, and the window restarts from 12500.
        if (backPressTime- lastBackPressTime >2000){
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = backPressTime;
        }else {
            finish();
        }
    }

    @Override
    public void loadUrl(final String script) {
        try {
            // evaluateJavascript exists from KitKat on and passes the script's result to a
            // callback, which only logs it. Older versions fall back to a javascript: URL, which
            // returns no result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                Log.d("NativeJS", "executeWebScriptMethod: " + script);
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    public void logReceiveValue(String value) {
                        Log.d("NativeJS", "executeWebScriptMethod ReceiveValue: " + value);
                    }
                    @Override
                    public void onReceiveValue(String value) {
                        logReceiveValue(value);
                    }
                });
            } else {
                webView.loadUrl("javascript:"+script);
            }

        }catch(Exception e){
            Log.e("NativeJS", "executeWebScriptMethod error ! " + script, e);
        }
    }

    @Override
    public void onWebBackHandledChanged(boolean handled) {
        this.backHandledByWeb = handled;

        // When the page says it will not handle back, this notice itself counts as a back press
        // toward the double-press exit.
        if(!handled){
            exitOnDoubleBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with a null Intent is dropped completely; it reaches neither CameraManager nor
        // the page.
        if (data != null) {
            boolean sendResponse = true;

            if(CameraManager.REQUEST_CAMERA == requestCode || CameraManager.REQUEST_ALBUM == requestCode) {
                //相机回调交给相机管理器处理
                CameraManager.getInstance().onActivityResult(requestCode, resultCode, data);
                sendResponse = false;
            } else if(!(1001 == requestCode && 2001 == resultCode
                    || 1001 == requestCode && 2006 == resultCode
                    || 1003 == requestCode && 2001 == resultCode
                    || 1002 == requestCode && 2002 == resultCode
                    || 1002 == requestCode && 2004 == resultCode
                    || 1002 == requestCode && 2009 == resultCode
                    || 1002 == requestCode && 2008 == resultCode)){
                //只有以上请求码和结果码的组合才回传给网页
                sendResponse = false;
            }

            // For example, requestCode 1002 with resultCode 2004 reaches the page, while 1002 with
            // 2001 does not.
            if(sendResponse){

                // result is 0 when the extra is missing. A missing asyncReqId becomes the text
                // null through escapeJsString.
                int result = data.getIntExtra("result", 0);
                String asyncReqId = data.getStringExtra("asyncReqId");

                JSONObject messageJSON = new JSONObject();

                try {
                    messageJSON.put("result", result);

                    String responseBodyString = messageJSON.toString();

                    String base64ResponseBody = AndroidNativeJS.base64Encode(responseBodyString);

                    // asyncReqId is escaped because it sits inside a single-quoted JavaScript
                    // literal.
                    final String script = "gapp.core.asyncRequestResponseCallback('" + escapeJsString(asyncReqId) + "','" + base64ResponseBody + "')";

                    scriptExecutor.executeScript(script);

                } catch (JSONException e) {
                    Log.d(TAG, "JSONException=" + e);
                }
            }


        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        initWebView();

        // Created after the page load has started; the back key and the forwarded activity results
        // both send their scripts through it.
        scriptExecutor = new JsBridge(this);

        loadingDialog = LoadingDialog.create(this, "", false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();

        // Blanks the page, drops its history, cache and the NativeJS binding, then detaches the
        // WebView from the layout so it no longer holds this activity's views.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.freeMemory();
            // pauseTimers is process-wide; the resumeTimers call in initWebView undoes it when
            // this screen is created again.
            webView.pauseTimers();
            webView.removeJavascriptInterface("NativeJS");

            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();

            webView = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //back key is pressed！
                if(backHandledByWeb){
                    scriptExecutor.executeScript("gapp.core.goBackButtonEventHandler4OS()");
                }else{
                    exitOnDoubleBack();
                }

                // Returning true consumes the back key in both branches, so the default
                // finish-on-back never runs.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }


    @Override
    public JsBridge getBridge() {
        return scriptExecutor;
    }

    /**
     * Does nothing here; the page is loaded once, in initWebView.
     */
    @Override
    public void reload() {
    }

    @Override
    public void initWebView2() {
    }

    /**
     * show and hide skip silently if they are called before onCreate has created the dialog.
     */
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

}
