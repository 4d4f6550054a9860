/*
 * Shows the voice call screen, only setting activity_voice_call after the EaseBaseActivity setup
 * done by super.onCreate.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.os.Bundle;

import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.obsalia.gamecommunity.R;

/**
 * 语音通话界面
 */
public class VoiceCallActivity extends EaseBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
    }
}
