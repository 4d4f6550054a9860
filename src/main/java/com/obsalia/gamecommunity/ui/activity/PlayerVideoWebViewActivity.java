package com.obsalia.gamecommunity.ui.activity;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseActivity;

import org.xutils.view.annotation.ContentView;

/**
 *<p><b>Note:</b> 播放视频界面 </p>
 */
@ContentView(R.layout.activity_player_video_web_view)
public class PlayerVideoWebViewActivity extends BaseActivity{

}
