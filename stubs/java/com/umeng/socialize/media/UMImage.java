/*
 * Stand-in for the UMeng share SDK (not served by any registry): a share image, from a bitmap or an address.
 * Only WeChat shares carry it, and WeChat is not on this machine, so nothing reads it.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, String url) {
    }
}
