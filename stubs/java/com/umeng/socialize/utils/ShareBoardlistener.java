/*
 * Stand-in for Umeng's share SDK ShareBoardlistener (share to WeChat, QQ and others; not available
 * here): a click on the share board; share_media is null for a button added with addButton.
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
