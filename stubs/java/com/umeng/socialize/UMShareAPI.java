/*
 * Stand-in for Umeng's share SDK UMShareAPI (share to WeChat, QQ and others; not available here):
 * the real one hands the results of the platform apps' screens to the pending share; this
 * stand-in never starts a platform app (see ShareAction.share), so no result ever belongs to it.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
