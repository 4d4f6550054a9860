/*
 * Stand-in for EaseUI's EaseBaseActivity (the Hyphenate chat UI kit, not available here): the
 * base Activity of the chat screens (PickContactNoCheckboxActivity, VideoCallActivity,
 * VoiceCallActivity), which draw their own title bars.
 */
package com.hyphenate.easeui.ui;

import android.support.v4.app.FragmentActivity;

public class EaseBaseActivity extends FragmentActivity {
}
