/*
 * Stand-in for Umeng's share SDK UMImage (share to WeChat, QQ and others; not available here): the
 * image of a share, a drawable resource or an image URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private int resId;
    private String url;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
