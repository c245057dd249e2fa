/*
 * Stand-in for the UMeng share SDK (not served by any registry): the platforms that the app names.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.SnsPlatform;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, EMAIL, SMS;

    public SnsPlatform toSnsPlatform() {
        return new SnsPlatform(this);
    }
}
