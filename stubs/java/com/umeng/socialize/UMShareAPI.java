/*
 * Stand-in for the UMeng share SDK (not served by any registry): WeChat sign-in. WeChat is not on this
 * machine, so sign-in answers "WeChat is not installed", unless a test has set a signed-in profile.
 */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {

    public static final int ACTION_GET_PROFILE = 2;

    private static Map<String, String> signedInProfile;

    /**
     * Only a test sets this: the profile that sign-in then answers with.
     */
    public static void setSignedInProfile(Map<String, String> profile) {
        signedInProfile = profile;
    }

    public static UMShareAPI get(Activity activity) {
        // A new object is made on every call, unlike UMeng's single shared instance. The only
        // state here is the static profile.
        return new UMShareAPI();
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (signedInProfile == null) {
            listener.onError(platform, ACTION_GET_PROFILE, new Throwable("WeChat is not installed"));
        } else {
            listener.onComplete(platform, ACTION_GET_PROFILE, signedInProfile);
        }
    }
}
