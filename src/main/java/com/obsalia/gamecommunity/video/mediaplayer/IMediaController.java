package com.obsalia.gamecommunity.video.mediaplayer;

import android.view.View;
import android.widget.MediaController;

/**
 * 
 *接口说明：用于控制播放器UI显示的接口
 */

public interface IMediaController 
{
    void show();

    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

	void show(int timeout);

	void setMediaPlayer(MediaController.MediaPlayerControl base);
	
	void showOnce(View view);
}
