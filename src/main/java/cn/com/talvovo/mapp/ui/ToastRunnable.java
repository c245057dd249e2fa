/*
 * Runnable that, when run, shows the stored message as a long toast in the stored activity; run it
 * on the UI thread.
 */
package cn.com.talvovo.mapp.ui;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final WelcomeActivity activity;
    final String message;

    ToastRunnable(WelcomeActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
