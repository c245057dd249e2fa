package cn.com.talvovo.mapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具：可在任意线程调用，在主线程中显示
 */
public class AppUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Toast lastToast;

    public static void showToast(final String message, final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
                lastToast.show();
            }
        });
    }

    public static void cancelToast() {
        if (lastToast != null) {
            lastToast.cancel();
        }
    }
}
