/*
 * Stand-in for Umeng's share SDK SnsPlatform (share to WeChat, QQ and others; not available here):
 * one entry of the share board: the word shown, its keyword, its icon (a drawable name, buttons
 * only) and, for a platform, the platform.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {
    public String mShowWord;
    public String mKeyword;
    public String mIcon;
    public SHARE_MEDIA mPlatform;
}
