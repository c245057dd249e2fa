/*
 * Startup screen that checks for an app update and a web resource update before showing the web
 * app. After the storage permission is settled, a background thread posts the installed app
 * version and the stored resource version to the server, and the reply picks one path: prompt for
 * a new APK, download a resource zip, or go straight to the main page. The download threads write
 * to files, publish a percentage in the shared progress field and post codes to the main-thread
 * handler, which updates the dialog, starts the installer or loads the page. A resource zip is
 * unzipped and its version stored in Hawk, and the main page is shown even when that update fails,
 * using whatever resources are already on disk. Once loaded, the application's shared WebView
 * hosts the web app, and the JS bridge carries back-key handling, script calls and activity
 * results between it and the page.
 */
package cn.com.talvovo.mapp.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talvovo.mapp.TalvovoApplication;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.base.BaseWebActivity;
import cn.com.talvovo.mapp.data.api.ApiClient;
import cn.com.talvovo.mapp.ui.camerautil.CameraManager;
import cn.com.talvovo.mapp.util.AppUtils;
import cn.com.talvovo.mapp.util.DialogHelper;
import cn.com.talvovo.mapp.util.StatusBarUtil;
import cn.com.talvovo.mapp.util.ZipUtil;
import cn.com.talvovo.mapp.webapp.bridge.JsBridge;
import cn.com.talvovo.mapp.webapp.js.AndroidNativeJS;

import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 欢迎界面：
 * 如果有新的APP版本，会提示更新，确认后会根据返回的下载地址下载新版本安装
 * 如果没有APP版本更新,接着判断资源版本,如果有资源版本更新,下载资源包,更新完成后进入程序主页
 * 如果检查版本出错,则提示错误
 */
public class WelcomeActivity extends BaseWebActivity {
    public final static String TAG = "WelcomeActivity";
    /**
     * Stored resource version that means no resource package has ever been saved;
     * checkLocalResource will not load the main page while the stored value equals it.
     */
    public final static String DEFAULT_VERSION = "0.0.0";
    private JsBridge jsBridge;
    /**
     * Codes posted from the download threads to handler; the two progress codes differ only in the
     * text suffix written next to the percentage.
     */
    private static final int MSG_APP_PROGRESS = 1;
    private static final int MSG_INSTALL_APK = 2;
    private static final int MSG_RES_PROGRESS = 3;
    private static final int MSG_SHOW_MAIN = 4;
    /**
     * Both storage permissions are requested together, but checkPermissionThenUpdate tests only
     * the write permission to decide whether to ask.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,  //权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Matched in onRequestPermissionsResult so that only replies to this request are checked for
     * denials.
     */
    private static int PERMISSION_REQUEST_CODE = 1;
    //更新内容
    private String newAppVersion;
    private String appUpdateDesc;
    private String appAddr;
    private long appSize;
    private boolean appForced;
    private String apkFileName;
    //更新资源内容
    private String pendingUrl;
    private String localResourceVersion;
    private String remoteResourceVersion;
    private String resourceAddr;
    private String resourceAddrCopy;
    private String resourceUpdateMode;
    private String downloadDir;
    private String resourceDir;
    private long resourceSize;
    private long resourceSizeCopy;
    private TextView progressText;
    private TextView sizeText;
    private ProgressBar progressBar;
    private Dialog dialog;
    boolean appUpdating = false;
    boolean resourceUpdating = false;
    /**
     * Read after every chunk by both download loops; a true value ends the loop before the next
     * read without reaching the install or unzip step for an APK.
     */
    private boolean cancelled = false;
    //资源包是否有更新
    boolean resourceUpdated = false;
    //更新进度
    private int progress = 0;
    //Webview
    private WebView webView;
    //调试模式
    private boolean debugMode = false;
    //强制完整下载资源（删除已有）
    private boolean fullUpdate = false;
    /**
     * Runs the version check off the main thread; it is started on a new Thread either right away
     * or once the permission request is granted.
     */
    private Runnable versionCheckTask = new Runnable() {
        @Override
        public void run() {
            checkAppVersion();
        }
    };
    /**
     * Created when the activity is constructed, so it is bound to the main looper and every case
     * below runs on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The progress cases read the progress field written by the download threads; they
            // assume progressBar and progressText were set by the matching progress dialog.
            switch (msg.what) {
                case MSG_APP_PROGRESS:
                    progressBar.setProgress(progress);
                    //更新TextView上的进度
                    progressText.setText(progress + "%");
                    break;
                case MSG_RES_PROGRESS:
                    progressBar.setProgress(progress);
                    //更新TextView上的进度
                    progressText.setText(progress + "%...");
                    break;
                case MSG_INSTALL_APK:
                    // Posted only after the APK file is closed, so installApk sees the complete
                    // download.
                    installApk();
                    break;
                case MSG_SHOW_MAIN:
                    //检查本地资源并进入主页
                    checkLocalResource();
                    break;
            }
        }
    };

    /**
     * Builds a vertical layout holding two plain buttons that fills its parent.
     */
    private LinearLayout createDemoLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button button1 = new Button(this);
        Button button2 = new Button(this);
        button1.setText("button1");
        button2.setText("button2");
        layout.addView(button1);
        layout.addView(button2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Must run on the UI thread after the shared WebView exists; loadMainPage checks for it before
     * calling here.
     */
    private void initWebView() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.welcome_root);
        // The WebView instance is owned by the application class and reused, not created by this
        // activity; onDestroy detaches it again because addView requires a view without a parent.
        webView = TalvovoApplication.getWebView();

        //拖入白板界面
        mainLayout.addView(webView);

        //恢复WebView
        webView.resumeTimers();

        // Java和JavaScript交互方法调用类
        AndroidNativeJS nativeJs = new AndroidNativeJS(this);
        // Pages reach native code through window.NativeJS; onDestroy removes this same name.
        webView.addJavascriptInterface(nativeJs, "NativeJS");

        //JS调用桥
        jsBridge = new JsBridge(this);
    }

    /**
     * 检查新版本
     * 提交当前APP版本及本地资源版本，根据返回结果提示APP更新或更新资源包
     */
    private void checkAppVersion() {
        // Any exception while building the request is only logged, so no toast appears and the
        // screen stays where it was.
        try {
            JSONObject jsonObject = new JSONObject();
            //当前app版本
            String appVersion = AppUtils.getAppVersionName(this);
            jsonObject.put("debugMode", debugMode);
            jsonObject.put("OSType", "android");
            jsonObject.put("appVer", appVersion);
            //当前本地资源包版本
            String resourceVersion = Hawk.get("HAWK_RESOURCE_VERSION", DEFAULT_VERSION);
            // Sends the version last saved by a successful resource unzip, or DEFAULT_VERSION
            // before any.
            jsonObject.put("resVer", resourceVersion);
            //提交到服务器解析
            String info = jsonObject.toString();
            //向服务器发起请求
            ApiClient.getInstance().postJson("appaction/app/versioncheck", info, true, new Callback() {
                // A network failure stops the whole startup flow at the toast; nothing retries.
                @Override
                public void onFailure(Request request, IOException e) {
                    //发生异常
                    showToast("检查版本出错了，请修复网络后重新启动");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        // The body is parsed as one JSON object; a malformed body lands in the
                        // JSONException handler below.
                        JSONObject resultJson = new JSONObject(response.body().string());
                        // Only status S000 counts as success; the data object must be present
                        // then, while its app and res parts are optional.
                        if ("S000".equals(resultJson.getString("status"))) {
                            JSONObject dataJson = resultJson.getJSONObject("data");
                            //app版本数据
                            JSONObject appJson = dataJson.optJSONObject("app");
                            JSONObject resJson = dataJson.optJSONObject("res");

                            // A missing app object or a missing updated flag both leave the app
                            // treated as current.
                            boolean appNeedUpdate = false;
                            if (appJson != null) {
                                appNeedUpdate = appJson.optBoolean("updated");
                            }

                            // resourceUpdated is kept in a field because the update prompt's
                            // cancel path reads it later, after this callback has returned.
                            if (resJson != null) {
                                //保存在全局变量中
                                resourceUpdated = resJson.getBoolean("updated");
                            } else {
                                resourceUpdated = false;
                            }

                            //app
                            if (appNeedUpdate) {
                                //app地址
                                newAppVersion = appJson.optString("version");
                                // optString and optLong give an empty string or 0 for missing
                                // keys, so the prompt can show an empty description or a size of
                                // 0B.
                                appUpdateDesc = appJson.optString("desc");
                                appAddr = appJson.optString("addr");
                                appSize = appJson.optLong("size");
                                appForced = appJson.optBoolean("forced");
                                // A random name per check keeps this download apart from earlier
                                // ones; installApk rebuilds the path from this field and
                                // downloadDir.
                                apkFileName = UUID.randomUUID().toString() + ".apk";

                                // For example a size of 1500000 bytes is shown as 1.43MB.
                                String sizeStr = formatSize(appSize);
                                // The resource update is not started here; the prompt's cancel
                                // path starts it, so resource info is parsed now for later use.
                                showUpdateVersionFragment(newAppVersion, appUpdateDesc, appAddr, appForced, sizeStr);
                                // Parsing the resource info before the user answers fills
                                // resourceSize, resourceAddr and resourceUpdateMode that onCancel
                                // passes to startResourceUpdate.
                                if (resourceUpdated) {
                                    parseResourceInfo(resJson);
                                }
                            } else if (resourceUpdated) {
                                //app不用更新，更新资源包
                                parseResourceInfo(resJson);
                                // The mode string decides whether existing resource files are
                                // wiped before the new zip is unpacked.
                                startResourceUpdate(resourceSize, resourceAddr, resourceUpdateMode);
                            } else {
                                //无更新，进入主页
                                waitForWebViewAndShow();
                            }
                        } else {
                            //检查版本出错
                            showToast("检查版本时出错了");
                        }
                    } catch (JSONException e) {
                        //检查版本出错
                        Log.e(TAG, "JSONException !", e);
                        showToast("检查版本时出错了");
                        return;
                    }
                }
            });
        } catch (Exception e) {
            //检查版本错误
            Log.e(TAG, "updateUI Exception !", e);
        }
    }

    /**
     * 检查资源版本
     */
    private Future<JSONObject> checkResourceVersionAsync() {
        // A new single-thread executor per call; the returned Future gives the parsed JSON once
        // the blocking request finishes.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        try {
            // The task is submitted before shutdown runs in finally, and shutdown still lets an
            // already submitted task run to completion before the thread ends.
            return singleThreadExecutor.submit(new Callable<JSONObject>() {
                // Builds a request with RT GAP2005 and the local version under DATA.VERSION, sends
                // it through the ApiClient call that takes no callback and returns its reply as a
                // string, and parses that string as JSON.
                public JSONObject queryResourceVersion() throws JSONException {
                    //构造JSON数据
                    JSONObject rawJson = new JSONObject();
                    JSONObject dataJson = new JSONObject();
                    String resourceVersion = Hawk.get("HAWK_RESOURCE_VERSION", DEFAULT_VERSION);
                    // Side effect on the activity field, written from the executor thread.
                    localResourceVersion = resourceVersion;
                    dataJson.put("VERSION", localResourceVersion);
                    rawJson.put("RT", "GAP2005");
                    rawJson.put("DATA", dataJson);
                    //向服务器发起请求
                    String requestPath = "action/version/versioncheck";
                    String info = rawJson.toString();

                    // A null or non-JSON reply makes the JSONObject constructor throw, which
                    // surfaces from Future.get as an ExecutionException.
                    String s = ApiClient.getInstance().postJson(requestPath, info, false, null);
                    return new JSONObject(s);
                }

                @Override
                public JSONObject call() throws JSONException {
                    return queryResourceVersion();
                }
            });
        } finally {
            singleThreadExecutor.shutdown();
        }
    }

    /**
     * 安装apk
     */
    private void installApk() {
        // The path depends on downloadDir and apkFileName set earlier by the download thread and
        // the version check.
        File apkfile = new File(downloadDir, apkFileName);
        String path = apkfile.getAbsolutePath();
        // A missing file ends silently, with no dialog and no toast.
        if (!apkfile.exists()) {
            return;
        }
        // An APK whose package name or signatures differ from this app is deleted and the failure
        // dialog is shown instead of the installer.
        if (!isSignedLikeThisApp(apkfile)) {
            apkfile.delete();
            showUpdateFailedDialog();
            return;
        }
        try {
            // Makes the file world-readable so that, on older systems given a file URI, the
            // installer can read it; failures are only printed.
            apkfile.setReadable(true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From Android N a file URI passed to another app throws FileUriExposedException, so a
        // content URI from the FileProvider is used with a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string must match the provider declared in the manifest, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(WelcomeActivity.this,
                    "cn.com.talvovo.mapp.fileprovider",   //与清单文件中保持一致
                    new File(path));
            // setFlags replaces any earlier flags, leaving only the read grant for the installer.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below N the raw file URI still works.
            uri = Uri.fromFile(apkfile);
        }
        // 执行的数据类型
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        // The process ends right after handing the intent to the installer, so nothing after
        // startActivity runs in this app.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 校验安装包与当前应用的包名及签名一致
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        // Compares the downloaded archive with the installed package; any missing piece counts as
        // a mismatch.
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null for a file that cannot be parsed as a package,
            // which is treated as not matching.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // The package name check comes first so an unrelated APK is rejected even when its
            // signatures are readable.
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order, each equal;
            // Signature equality compares the certificate bytes.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when getPackageInfo cannot find this package; the archive is then treated as
            // not matching.
            return false;
        }
    }

    /**
     * Runs on the UI thread from MSG_SHOW_MAIN; a version still at DEFAULT_VERSION means no
     * package was ever unzipped, so there is nothing to show.
     */
    private void checkLocalResource() {
        String resourceVersion = Hawk.get("HAWK_RESOURCE_VERSION", DEFAULT_VERSION);
        // A failed resource update leaves the old stored version, so a device that had resources
        // before still reaches the main page.
        if (DEFAULT_VERSION.equals(resourceVersion)) {
            showToast("未找到本地资源，请退出后重试");
        } else {
            // 取出本地存储中TOKEN的值
            Hawk.get("TOKEN");
            // Attaches the shared WebView and loads the index URL.
            loadMainPage();
        }
    }

    /**
     * 等待webview初始化完成后显示界面
     */
    private void waitForWebViewAndShow() {
        // Can run on a background thread (the version check or the resource download), which is
        // why the page load is posted to the handler below rather than done here.
        long start = System.currentTimeMillis();
        //可能在子线程中初始化，稍微等待一下
        while (TalvovoApplication.getWebView() == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            long duration = System.currentTimeMillis() - start;
            // For example a WebView ready after 120 ms leaves after about 12 polls, while one
            // never created leaves after just over 5000 ms.
            if (duration > 5000) {
                break;
            }
        }

        // Checked again because the loop can end on the timeout as well as on success.
        if (TalvovoApplication.getWebView() == null) {
            showToast("界面初始化错误，请退出重试");
            Timber.e("AppContext中未能在5秒内完成WebView实例初始化");
        } else {
            //发送加载页面(返回UI线程)
            Log.e("sendShowMainUIMessage", "总耗时差：" + (System.currentTimeMillis() - start));
            // The page load must happen on the UI thread, so it goes through the main-thread
            // handler.
            handler.sendEmptyMessage(MSG_SHOW_MAIN);
        }
    }

    /**
     * 加载主页
     */
    private void loadMainPage() {
        // Re-checks the shared WebView, since handler messages and this call can come from any
        // path, not only after the wait.
        if (TalvovoApplication.getWebView() != null) {
            initWebView();
            webView.loadUrl(TalvovoApplication.getIndexUrl());
        } else {
            showToast("界面初始化错误，请退出重试");
            Timber.e("AppContext中未能在5秒内完成WebView实例初始化");
        }
    }

    /**
     * 处理系统返回键事件
     */
    private long lastBackPressTime = 0L;

    /**
     * Two presses within 2000 ms exit; for example presses at 0 ms and 1500 ms finish the
     * activity, while presses at 0 ms and 2500 ms only show the hint again and restart the window.
     */
    private void handleBackPress() {
        long now = System.currentTimeMillis();
        // lastBackPressTime starts at 0, so the first press after launch always shows the hint.
        if (now - lastBackPressTime > 2000) {
            showToast("再按一次退出程序");
            lastBackPressTime = now;
        } else {
            // Cancels the pending hint so it does not stay on screen after the activity has
            // finished.
            AppUtils.cancelToast();
            this.finish();
        }
    }

    /**
     * At most two decimals and no trailing zeros, so 1.50 prints as 1.5 and 2.00 as 2.
     */
    DecimalFormat sizeFormat = new DecimalFormat("#.##");

    /**
     * 格式化文件大小
     */
    private String formatSize(long val) {
        // Uses binary units: 500 gives 500B, 1536 gives 1.5KB, 5242880 gives 5MB.
        String sizeStr = "";
        double KB = 1024;
        double MB = KB * 1024;
        double GB = MB * 1024;
        // The bounds are exclusive, so exactly 1024 bytes shows as 1KB, not 1024B.
        if (val < KB) {
            sizeStr = String.valueOf(val) + "B";
        } else if (val < MB) {
            sizeStr = sizeFormat.format(val / KB) + "KB";
        } else if (val < GB) {
            sizeStr = sizeFormat.format(val / MB) + "MB";
        } else {
            sizeStr = sizeFormat.format(val / GB) + "GB";
        }
        return sizeStr;
    }

    /**
     * 下载资源
     *
     * @param size 下载大小
     */
    private void startResourceUpdate(long size, final String pendingUrl, final String updateMode) {

        // The size only feeds the dialog text; the download does not use it.
        final String sizeStr = formatSize(size);
        // Only the exact string FULL wipes existing resources before unpacking; any other value,
        // including an empty one from optString, keeps existing files and lets the zip add to or
        // replace them.
        if ("FULL".equals(updateMode)) {
            fullUpdate = true;
        } else {
            fullUpdate = false;
        }
        // The dialog is built on the UI thread via runOnUiThread, while the download thread starts
        // at once from the current thread.
        showResourceProgressDialog(sizeStr);
        downloadResource(pendingUrl);
    }

    /**
     * 显示APP更新提示
     */
    private void showUpdateVersionFragment(final String newAppVersion, final String appUpdateDesc, final String appAddr, final boolean appForced, final String sizeStr) {
        // The fragment receives only version, text and the forced flag; the size string and
        // address stay in this closure for the listener.
        UpdateVersionFragment updateVersionFragment = new UpdateVersionFragment();
        Bundle data = new Bundle();
        data.putString("version", newAppVersion);
        data.putString("txt", appUpdateDesc);
        // The flag tells the fragment whether the update is forced.
        data.putBoolean("flag", appForced);
        updateVersionFragment.setArguments(data);
        // The listener decides the next step: confirming downloads the APK, declining moves on to
        // the resource check.
        updateVersionFragment.setListener(new UpdateVersionFragment.OnVersionActionListener() {
            // The APK thread writes into the dialog's progress views through the handler, so the
            // dialog is requested before the download starts.
            @Override
            public void onConfirm() {
                //确认更新，准备下载，显示下载进度。
                showAppUpdateProgressDialog(sizeStr);
                downloadApk(appAddr);
            }

            // Declining the app update does not block startup; resources are still updated or the
            // main page is shown.
            @Override
            public void onCancel() {
                //app确认不更新，进入资源包更新阶段
                if (resourceUpdated) {
                    // Uses the fields filled by parseResourceInfo when the version reply came in.
                    startResourceUpdate(resourceSize, resourceAddr, resourceUpdateMode);
                } else {
                    waitForWebViewAndShow();
                }
            }
        });
        // Also reached again from the failure dialog, so the user can retry the download.
        updateVersionFragment.show(getSupportFragmentManager(), "update");
    }

    /**
     * 解析资源包信息
     */
    private void parseResourceInfo(JSONObject resJson) {
        //资源地址,需要在下载前记录
        remoteResourceVersion = resJson.optString("version");
        // Missing keys give an empty string or 0 instead of throwing, so a partial res object
        // still parses.
        resourceUpdateMode = resJson.optString("updateMode");
        resourceSize = resJson.optLong("size");
        resourceSizeCopy = resJson.optLong("size");
        resourceAddr = resJson.optString("addr");
        resourceAddrCopy = resJson.optString("addr");
    }

    /**
     * 显示app下载弹窗
     */
    private void showAppUpdateProgressDialog(final String sizeStr) {
        // Called from a fragment callback, but posted to the UI thread so the views can be built
        // safely from any caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressView = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.dialog_up_version, null);
                // Replaces the shared dialog field; showUpdateFailedDialog and the resource thread
                // later dismiss whatever dialog this field holds.
                dialog = DialogHelper.createCenteredDialog(WelcomeActivity.this, WelcomeActivity.this, progressView, R.style.dialog, Gravity.CENTER);
                // 显示进度条
                progressBar = (ProgressBar) progressView.findViewById(R.id.pb_version);
                progressText = (TextView) progressView.findViewById(R.id.tv_progress);
                sizeText = (TextView) progressView.findViewById(R.id.tv_size);
                sizeText.setText("更新大小：" + sizeStr);
                Button cancel = (Button) progressView.findViewById(R.id.btn_cancel);
                // Cancel ends the process instead of stopping the download thread.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //结束进程
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 显示资源包下载弹窗
     */
    private void showResourceProgressDialog(final String sizeStr) {
        // Same pattern as the APK dialog but with a different layout, a transparent style and
        // bottom placement, and no cancel button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressView = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.dialog_up_resource_version, null);
                // Overwrites the shared dialog field that ResourceDownloadThread dismisses when it
                // finishes.
                dialog = DialogHelper.createCenteredDialog(WelcomeActivity.this, WelcomeActivity.this, progressView, R.style.transparent_dialog, Gravity.BOTTOM);
                // 显示进度条
                progressBar = (ProgressBar) progressView.findViewById(R.id.pb_version);
                progressText = (TextView) progressView.findViewById(R.id.tv_progress);
                sizeText = (TextView) progressView.findViewById(R.id.tv_size);
                sizeText.setText("（文件大小：" + sizeStr + "）");
                dialog.show();
            }
        });
    }

    /**
     * 下载apk
     */
    private void downloadApk(final String addr) {
        // Each call starts a new thread; nothing prevents two downloads running at once if it is
        // called twice.
        ApkDownloadThread apkDownloadThread = new ApkDownloadThread(addr);
        apkDownloadThread.start();
    }

    /**
     * 下载资源
     */
    private void downloadResource(final String addr) {
        // The thread runs the unzip step and then the main page path whether or not the download
        // worked.
        ResourceDownloadThread resourceDownloadThread = new ResourceDownloadThread(addr);
        resourceDownloadThread.start();
    }

    /**
     * Toast
     */
    private void showToast(String message) {
        // Called from UI and background threads alike; where the toast is shown is left to
        // AppUtils.
        AppUtils.showToast(message, this);
    }

    /**
     * 检查权限并开始检查更新
     */
    private void checkPermissionThenUpdate() {
        // Runtime permissions are checked only above Lollipop; older devices go straight to the
        // version check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Only the write permission is tested; when it is granted the read permission is not
            // checked separately.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //权限
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
            } else {
                //开始检查更新
                new Thread(versionCheckTask).start();
            }
        } else {
            // 去更新检查更新
            new Thread(versionCheckTask).start();
        }
    }

    /**
     * The layout is set directly in onCreate with setContentView instead.
     */
    @Override
    protected int getLayoutResId() {
        // 0 means no layout resource is supplied here.
        return 0;
    }

    /**
     * Left empty; the WebView is attached in initWebView instead.
     */
    @Override
    public void initWebView2() {
    }

    /**
     * Runs a script in the current page; a null webView, before initWebView runs, throws inside
     * the try and is only logged.
     */
    @Override
    public void loadUrl(String script) {
        try {
            // evaluateJavascript exists from KitKat and returns the script's result to the
            // callback, which here is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d("NativeJS", "executeWebScriptMethod: " + script);
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d("NativeJS", "executeWebScriptMethod ReceiveValue: " + value);
                    }
                });
            } else {
                // Before KitKat the script is run by loading a javascript: URL, and no result
                // comes back.
                webView.loadUrl("javascript:" + script);
            }
        } catch (Exception e) {
            // Errors are logged with the script text so the failing call can be traced.
            Log.e("NativeJS", "executeWebScriptMethod error ! " + script, e);
        }
    }

    /**
     * appStarted is set nowhere in this class.
     */
    private boolean appStarted = false;
    /**
     * Becomes true when the page reports it handles the back key; onKeyDown then forwards back
     * presses to the page.
     */
    private boolean uiReady = false;

    /**
     * Called when the web app page has loaded; it logs the time since the application recorded its
     * start.
     */
    @Override
    public void onPageLoaded() {

        Log.e("setWebAppUIReady", "总耗时：" + (System.currentTimeMillis() - TalvovoApplication.startTime));
        // The background change touches the window and views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //WEB界面已经准备完毕，移除背景图片
                    getWindow().setBackgroundDrawableResource(android.R.color.white);
                    // Clearing the WebView background lets the page's own colours show instead of
                    // the startup image.
                    webView.setBackgroundResource(0);
                } catch (Exception e) {
                    Log.e("setBackground", "setBackground", e);
                }
            }
        });
    }

    /**
     * The page tells native code whether it will handle the back key itself.
     */
    @Override
    public void onWebBackHandledChanged(boolean handled) {
        // Stored so later back presses in onKeyDown go to the page or to the exit logic.
        uiReady = handled;
        // When the page gives up back handling, the exit hint or exit runs immediately.
        if (!handled) {
            // 点击返回键时，如果没有UI，提示退出
            handleBackPress();
        }
    }

    @Override
    public void reload() {
    }

    /**
     * Camera and album results go to CameraManager; other listed request and result code pairs
     * with a non-null data intent are answered to the page through its async callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean postCallback = false;
        // The camera branch runs even with null data; CameraManager gets the result as is.
        if (CameraManager.REQUEST_CAMERA == requestCode ||
                CameraManager.REQUEST_ALBUM == requestCode)
            CameraManager.getInstance().onActivityResult(requestCode, resultCode, data);
        else if (data != null) {
            // Each listed request and result pair marks a result the page is waiting for.
            if ((1001 == requestCode && 2001 == resultCode)
                    || (1001 == requestCode && 2006 == resultCode)
                    || (1003 == requestCode && 2001 == resultCode)
            ) {
                postCallback = true;
            } else if (1004 == requestCode && 2004 == resultCode) {
                // This pair is matched on purpose so that it sends nothing to the page.
                postCallback = false;
            } else if ((1002 == requestCode && 2002 == resultCode)
                    || (1002 == requestCode && 2004 == resultCode)
                    || (1002 == requestCode && 2009 == resultCode)
                    || (1002 == requestCode && 2008 == resultCode)) {
                postCallback = true;
            }
            // Unmatched pairs fall through with postCallback false and are ignored.
            if (postCallback) {
                // 返回码
                int result = data.getIntExtra("result", 0);

                String asyncReqId = data.getStringExtra("asyncReqId");

                // The page receives a JSON object with only the integer result, which is 0 when
                // the extra is missing.
                JSONObject messageJSON = new JSONObject();
                try {
                    messageJSON.put("result", result);

                    String response = messageJSON.toString();
                    // The JSON is Base64 encoded so that it can be placed inside single quotes in
                    // the script call.
                    String responseStr = AndroidNativeJS.base64Encode(response);
                    // asyncReqId is inserted unencoded and becomes the text null when the extra is
                    // missing.
                    String cmd = "gapp.core.asyncRequestResponseCallback('" + asyncReqId + "','" + responseStr + "')";

                    // Goes through jsBridge, which initWebView creates; a result arriving before
                    // the WebView is attached finds it null.
                    jsBridge.executeScript(cmd);
                } catch (JSONException e) {
                    Log.d("NativeJS", "JSONException=" + e);
                }
            }
        }
    }

    /**
     * Startup order: base setup, the welcome layout (which holds welcome_root for the WebView),
     * then the permission and version flow.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The base class setup runs first.
        super.onCreate(savedInstanceState);
        // The layout must be in place before initWebView looks up welcome_root.
        setContentView(R.layout.activity_welcome);
        //启动时开始检查权限以及版本等初始化信息
        checkPermissionThenUpdate();
        //标题栏
        StatusBarUtil.setStatusBarColor(this, "#F00304");
    }

    /**
     * Tears down the shared WebView so it is left detached and idle for the next time it is
     * attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放资源
        if (webView != null) {
            // History and cache are cleared so the next activity does not inherit this page's
            // navigation or cached files.
            webView.clearHistory();

            // 清除缓存
            webView.clearCache(true);
            //加载空白页
            webView.loadUrl("about:blank");
            webView.freeMemory();
            // pauseTimers is process-wide for all WebViews; initWebView calls resumeTimers when it
            // attaches the view again.
            webView.pauseTimers();
            // Removes the bridge object added in initWebView, so a later attach can add it again.
            webView.removeJavascriptInterface("NativeJS");

            // Detaching from the layout lets the next addView of this shared instance succeed.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null)
                parent.removeView(webView);

            webView.removeAllViews();
            // Clearing the field makes later loadUrl calls fail inside their try instead of
            // touching the torn-down view.
            webView = null;
        }
    }

    /**
     * The back key is always consumed here; other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // The back key is always consumed, so the system never finishes the activity directly.
            case KeyEvent.KEYCODE_BACK: {
                // When the page handles back, the key goes to its handler, which can later hand it
                // back through onWebBackHandledChanged(false).
                if (uiReady) {
                    jsBridge.executeScript("gapp.core.goBackButtonEventHandler4OS()");
                } else {
                    // 点击返回键时，如果没有UI，提示退出
                    handleBackPress();
                }
                // Returning true stops the default back behaviour in both branches.
                result = true;
                break;
            }
            default:
                // Other keys keep the platform's default handling.
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Any denied permission in the storage request blocks the version check; a reply for another
     * request code leaves the flag true and starts the check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //是否可以继续运行
        boolean stop = true;
        // Only the storage request code is examined for denials.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Stops at the first denied permission; all granted keeps the flag true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    stop = false;
                    break;
                }
            }
        }
        // True means every requested permission was granted, so the version check starts on a new
        // thread.
        if (stop) {
            //开始检查更新
            new Thread(versionCheckTask).start();
        } else {
            //发出提示信息；用户选择不再询问时不再重复请求
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Asks again only while the system still allows a rationale; after never ask again
                // the user is left with the toast.
                checkPermissionThenUpdate();
            }
            // The toast is shown after any denial, including when the request is repeated.
            AppUtils.showToast("必须同意存储权限方可继续使用", this);
        }
    }

    /**
     * Returns null until initWebView has created the bridge.
     */
    @Override
    public JsBridge getBridge() {
        return jsBridge;
    }

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * 下载问题弹窗
     */
    public void showUpdateFailedDialog() {
        //关闭下载进度弹窗
        dialog.dismiss();
        // Assumes dialog already holds a shown dialog; it is dismissed before the field is
        // replaced with this alert.
        View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_alert, null);
        // The alert becomes the shared dialog, so its own click handler dismisses it.
        dialog = DialogHelper.createCenteredDialog(this, this, progressView, R.style.dialog, Gravity.CENTER);
        TextView tvMsg = (TextView) progressView.findViewById(R.id.tv_msg);
        tvMsg.setText("客户端更新失败！");
        //移除确定报错 按钮
        LinearLayout buttonBar = (LinearLayout) progressView.findViewById(R.id.ll_btn);
        // Hides the layout's normal button row; only the single confirm button stays visible.
        buttonBar.setVisibility(View.GONE);
        Button confirm = (Button) progressView.findViewById(R.id.btn_confirm);
        confirm.setText("退出");
        confirm.setVisibility(View.VISIBLE);
        // The button does not exit: it reopens the update prompt so the user can confirm and
        // download again.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //重新显示更新提示，确认后再下载
                String sizeStr = formatSize(appSize);
                // The prompt's confirm starts a new download into the same apkFileName, after the
                // thread wipes the download folder.
                showUpdateVersionFragment(newAppVersion, appUpdateDesc, appAddr, appForced, sizeStr);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * apk更新线程
     */
    private class ApkDownloadThread extends Thread {
        /**
         * The download address passed from the update prompt.
         */
        private String url;

        /**
         * Stores the address; run reads it when the thread starts.
         */
        public ApkDownloadThread(String url) {
            this.url = url;
        }

        /**
         * Runs off the UI thread and reaches the UI only through handler messages and
         * runOnUiThread.
         */
        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            //判断SD卡是否存在
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            // Any exception, from the folder choice through the final write, ends in the failure
            // dialog.
            try {
                // External storage is used when mounted; otherwise the folder sits under the
                // application's resources path.
                if (sdCardExist) {
                    downloadDir = Environment.getExternalStorageDirectory()
                            + "/download/talvovo";
                } else {
                    // Fallback location when external storage is not mounted.
                    downloadDir = TalvovoApplication.getResourcesPath() + "/download/talvovo";
                }
                //删除文件夹下已有
                File downloadApkFolder = new File(downloadDir);
                // Clears the whole folder first, so earlier APK downloads never pile up.
                AppUtils.deleteRecursively(downloadApkFolder);

                // The URL comes from the server's version reply.
                connection = (HttpURLConnection) new URL(url).openConnection();
                String origin = TalvovoApplication.getInstance().getString(R.string.app_service_url);
                // Sends the configured service URL as the Origin header.
                connection.setRequestProperty("Origin", origin);
                connection.connect();
                //获取文件大小
                int length = connection.getContentLength();
                //创建输入流
                is = connection.getInputStream();

                // The folder was just deleted above, so it is normally recreated here.
                File file = new File(downloadDir);
                //判断文件目录是否存在
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The same name installApk later looks for.
                File apkFile = new File(downloadDir, apkFileName);
                fos = new FileOutputStream(apkFile);
                // count holds the bytes read so far; progress is count divided by the content
                // length as a whole percent, so 512 of 2048 bytes gives 25.
                int count = 0;
                //缓存
                byte buf[] = new byte[1024];
                //写入到文件中
                do {
                    // read returns -1 at end of stream, which takes the completion branch below.
                    int numRead = is.read(buf);
                    // The -1 from the final read is also added before the end check.
                    count += numRead;
                    //计算进度条位置
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    handler.sendEmptyMessage(MSG_APP_PROGRESS);
                    // At end of stream the file is closed before the install is posted, so the
                    // installer finds a complete file.
                    if (numRead <= 0) {
                        //下载完成
                        fos.close();
                        //安装应用
                        handler.sendEmptyMessage(MSG_INSTALL_APK);
                        break;
                    }
                    // Only the bytes read this time are written, since the buffer may be partly
                    // filled.
                    fos.write(buf, 0, numRead);
                    fos.flush();
                } while (!cancelled);//点击取消时就停止下载.
            } catch (Exception e) {
                //弹窗需在UI线程创建
                runOnUiThread(new Runnable() {
                    // The failure dialog builds views, so it is created on the UI thread.
                    @Override
                    public void run() {
                        showUpdateFailedDialog();
                    }
                });
            } finally {
                // The file may already be closed in the completion branch; closing again is
                // harmless here.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 资源更新线程
     */
    private class ResourceDownloadThread extends Thread {

        /**
         * The zip address taken from the version reply.
         */
        private String url;

        /**
         * Stores the address; run reads it when the thread starts.
         */
        public ResourceDownloadThread(String url) {
            this.url = url;
        }

        /**
         * Downloads the zip into the resources folder, unzips it, then always goes on to the main
         * page and dismisses the dialog.
         */
        @Override
        public void run() {

            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection connection = null;
            boolean result = false;
            File resourcesFile = null;
            // A failure anywhere in the download leaves result false, so no unzip is tried and the
            // stored version is kept.
            try {
                //文件保存位置
                resourceDir = TalvovoApplication.getResourcesPath();
                File dir = new File(resourceDir);
                // A full update removes the whole resources folder first, so only the new zip's
                // contents remain.
                if (fullUpdate) {
                    //删除已有资源
                    ZipUtil.deleteFile(dir);
                }
                //判断文件目录是否存在
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The address comes from the version reply's res object.
                connection = (HttpURLConnection) new URL(url).openConnection();
                String origin = TalvovoApplication.getInstance().getString(R.string.app_service_url);
                // Sends the same Origin header as the APK download.
                connection.setRequestProperty("Origin", origin);
                // getContentLength opens the connection implicitly, so no explicit connect call is
                // needed.
                int length = connection.getContentLength();
                is = connection.getInputStream();
                // A name built from the current time in milliseconds, so it does not clash with
                // files already in the folder.
                String name = new Date().getTime() + ".zip";
                resourcesFile = new File(dir, name);
                fos = new FileOutputStream(resourcesFile);
                int count = 0;
                //缓存
                byte buf[] = new byte[1024];

                //写入到文件中
                do {
                    // read returns -1 at end of stream, which ends the loop below.
                    int numRead = is.read(buf);
                    count += numRead;
                    //计算进度条位置
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    handler.sendEmptyMessage(MSG_RES_PROGRESS);
                    // End of stream ends the loop; the file is then closed in finally.
                    if (numRead <= 0) {
                        break;
                    }
                    fos.write(buf, 0, numRead);
                    fos.flush();
                } while (!cancelled);//点击取消时就停止下载.
                //成功
                result = true;
            } catch (Exception e) {
                // The stored version is kept, so the main page falls back to resources already on
                // disk.
                showToast("更新资源包失败");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Unzips only when the download loop ended without an exception and the zip file
            // exists.
            if (result && resourcesFile != null && resourcesFile.exists()) {
                // ZipUtil.unzip reports success as a boolean; the zip is not deleted on failure.
                boolean unzip = ZipUtil.unzip(resourcesFile.getAbsolutePath());
                // The new version is stored only after a successful unzip, so the next version
                // check reports what is really on disk.
                if (unzip) {
                    //删除
                    resourcesFile.delete();
                    //保存资源包版本号
                    Hawk.put("HAWK_RESOURCE_VERSION", remoteResourceVersion);
                } else {
                    // On a failed unzip the old stored version and old files stay in use.
                    showToast("更新资源包失败");
                }
            }
            //显示界面,允许（更新失败时使用本地已有资源）
            waitForWebViewAndShow();
            //消失（弹窗在UI线程中创建，也在UI线程中关闭）
            runOnUiThread(new Runnable() {
                // The dialog was created on the UI thread, so it is dismissed there too.
                @Override
                public void run() {
                    // Dismisses whatever dialog the shared field holds at this point.
                    dialog.dismiss();
                }
            });
        }
    }
}
