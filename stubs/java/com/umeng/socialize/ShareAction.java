/*
 * Stand-in for the UMeng share SDK (not served by any registry). SMS and e-mail shares open the platform's
 * compose screen with the text; WeChat, which this machine doesn't have, answers "WeChat is not installed"
 * through the listener's onError.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        // The page is flattened to one line of text, so a page with no title reads as "null
        // description url".
        this.text = web.toString();
        return this;
    }

    public void share() {
        listener.onStart(platform);
        Intent intent;
        switch (platform) {
            case SMS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                break;
            case EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            // WEIXIN and WEIXIN_CIRCLE always fail here, while the UMeng SDK hands the share to
            // WeChat when WeChat is installed.
            default:
                listener.onError(platform, new Throwable("WeChat is not installed"));
                return;
        }
        try {
            activity.startActivity(intent);
            listener.onResult(platform);
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, e);
        }
    }
}
