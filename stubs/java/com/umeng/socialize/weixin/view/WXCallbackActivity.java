/*
 * Stand-in for Umeng's WXCallbackActivity (the WeChat share callback screen of Umeng's share SDK;
 * not available here): WeChat starts the app's wxapi.WXEntryActivity after a share; as no share
 * reaches WeChat here, there is nothing to hand on and the screen closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
