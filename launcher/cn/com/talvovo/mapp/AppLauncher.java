/*
 * Runs the whole app inside Robolectric with native graphics. The welcome activity is built
 * through its full start-up lifecycle. The storage permission is granted and its result callback
 * is called by hand. The main looper is then pumped until the shared WebView from
 * TalvovoApplication shows the resources index page with the NativeJS bridge attached. Each step
 * depends on the main-looper state the previous one left behind, so the report and the composed
 * screenshot reflect the settled screen.
 */
package cn.com.talvovo.mapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.com.talvovo.mapp.ui.WelcomeActivity;

/**
 * Starts the app as Android would (the manifest's application, then the launcher activity) against the
 * backend that app_service_url names, answers the storage permission as a user would, runs the main looper
 * until the welcome flow settles, prints what the screen holds and saves a screenshot. Run by start.sh, not by
 * the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Sends android.util.Log output, including the app's own logging, to the console so it
        // appears next to the printed report.
        ShadowLog.stream = System.out;
        // setup() runs create, start and resume and makes the window visible; Robolectric has
        // already created the application from the manifest, so its onCreate has built the shared
        // WebView read below.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Recording the grant in the shadow application first makes any permission check inside
        // the callback see both permissions as granted, since Robolectric shows no system dialog
        // and never delivers the answer itself.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // the platform's dispatch of the answer ends the pending request first
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowWebView webView = shadowOf(TalvovoApplication.getWebView());
        // The wait ends when the index page is the last URL loaded and the NativeJS interface is
        // registered, or after 30 seconds; a timeout fails nothing, and the report below simply
        // shows whatever state was reached.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !(TalvovoApplication.getIndexUrl().equals(webView.getLastLoadedUrl())
                && webView.getJavascriptInterface("NativeJS") != null)) {
            // a main thread that keeps running, as on a device
            shadowOf(Looper.getMainLooper()).idle();
            // The 1 ms sleep gives threads outside the main looper time between passes, so work
            // they post is picked up by the next idle().
            Thread.sleep(1);
        }
        // Once the condition holds, half a second plus one more idle() lets tasks posted by the
        // page load itself run before the screen is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== What the screen holds ===");
        int toasts = shadowOf(activity.getApplication()).getShownToasts().size();
        if (toasts > 0) {
            System.out.println("toasts shown: " + toasts + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
        // ShadowDialog keeps every dialog ever shown, dismissed ones included, which is why each
        // printed line marks whether it still shows.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()) + (dialog.isShowing() ? "" : " (closed)"));
        }
        Fragment update = activity.getSupportFragmentManager().findFragmentByTag("update");
        // A fragment's view stays null until the fragment has created it, so an "update" fragment
        // that exists without a view prints nothing.
        if (update != null && update.getView() != null) {
            System.out.println("update dialog: " + texts(update.getView()));
        }
        System.out.println("WebView page: " + webView.getLastLoadedUrl());
        System.out.println("NativeJS attached: " + (webView.getJavascriptInterface("NativeJS") != null));
        File index = new File(TalvovoApplication.getResourcesPath(), "index.html");
        // File.length() gives 0 for a file that does not exist, so 0 bytes also covers a page that
        // was never written to that path.
        System.out.println("index page on disk: " + index + " (" + index.length() + " bytes)");

        View decor = activity.getWindow().getDecorView();
        // The decor view was measured and laid out by setup(), so the bitmap matches the window;
        // under native graphics mode draw() renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // the dialogs that still show are windows of their own, drawn on top where they sit
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                // save/restore around the translate returns the canvas to the origin, so each
                // dialog is offset only by its own screen position.
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory; the absolute form is only for the printed
        // line.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png);
    }

    /**
     * Walks the view tree depth-first and returns the text of every TextView, which includes
     * buttons and edit fields. Each text is bracketed, in child order, as in "[Title] [OK] ", and
     * other leaf views add nothing.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
