/*
 * Application object the rest of the app reaches through static getters. onCreate records the
 * start time, sets the instance, initializes Hawk storage and builds the one JavaScript-enabled
 * WebView the web screens share. A lifecycle callback counts started activities to turn activity
 * starts and stops into foreground and background events for BackgroundListenerRegistry, and
 * memory callbacks are forwarded there as well. The static getters rely on onCreate having run
 * first.
 */
package cn.com.talvovo.mapp;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.talvovo.mapp.cache.BackgroundListenerRegistry;

import com.orhanobut.hawk.Hawk;

/**
 * 应用入口：初始化存储，创建共享的WebView，并把前后台切换及内存事件分发给监听者
 */
public class TalvovoApplication extends Application {

    /**
     * 应用启动时间
     */
    public static long startTime;

    /**
     * Set in onCreate; getResourcesPath, getIndexUrl and getCodeVersion dereference it, so they
     * throw if called before then.
     */
    private static TalvovoApplication instance;

    private static WebView webView;

    /**
     * 已启动（可见）的Activity数量，由0变1时回到前台，由1变0时进入后台
     */
    private int startedActivities = 0;

    public static TalvovoApplication getInstance() {
        return instance;
    }

    /**
     * 所有网页界面共用的WebView
     */
    public static WebView getWebView() {
        return webView;
    }

    /**
     * 资源包解压所在的目录
     */
    public static String getResourcesPath() {
        return instance.getFilesDir().getAbsolutePath() + "/resources";
    }

    /**
     * 资源目录中的主页地址
     */
    public static String getIndexUrl() {
        return "file://" + getResourcesPath() + "/index.html";
    }

    /**
     * 应用的版本号（versionCode）
     */
    public static String getCodeVersion() {
        try {
            return String.valueOf(instance.getPackageManager()
                    .getPackageInfo(instance.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        instance = this;

        // Hawk is initialized before any activity exists, so every later read or write finds it
        // ready.
        Hawk.init(this).build();

        // Built on the application context so it can outlive any single activity; file access from
        // file URLs lets the index page, itself loaded from the resources directory, fetch its
        // sibling files.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count, so only the start that takes it from
                // 0 to 1 signals foreground. Android starts the next activity before stopping the
                // previous one, so moving between screens goes 1, 2, 1 and never passes through 0.
                if (startedActivities++ == 0) {
                    BackgroundListenerRegistry.dispatchForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    BackgroundListenerRegistry.dispatchBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwarded for every trim level; listeners are not told which level it was.
        BackgroundListenerRegistry.dispatchTrimMemory();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BackgroundListenerRegistry.dispatchLowMemory();
    }
}
