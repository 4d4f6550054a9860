/*
 * Shows the video call screen, only setting activity_video_call after the EaseBaseActivity setup
 * done by super.onCreate.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.os.Bundle;

import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.obsalia.gamecommunity.R;

/**
 * 视频通话界面
 */
public class VideoCallActivity extends EaseBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
    }
}
