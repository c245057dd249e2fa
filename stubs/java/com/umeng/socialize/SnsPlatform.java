/*
 * Stand-in for the UMeng share SDK (not served by any registry): a platform as the sign-in call takes it.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public final SHARE_MEDIA platform;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
    }
}
