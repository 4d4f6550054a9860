/*
 * Embeds a VideoView built in code inside an inflated layout, and runs its own overlay through the
 * inner ControlBar. The overlay covers the title and bottom bars, the progress display, and a
 * centre slot holding either a loading spinner or a clickable status text. play() disables the
 * controls and shows loading, onPrepared enables them, and errors or network changes put a status
 * text in the centre whose tap runs the stored statusAction. That action is either retryRunnable,
 * which reloads from lastPosition, or startRunnable, which resumes. A single progressRunnable,
 * reposted every second while playing or while the bars show, keeps lastPosition and the seek bar
 * current. The host must forward onResume, onPause, onDestroy, onBackPressed and
 * onConfigurationChanged.
 */
package com.obsalia.gamecommunity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.video.mediaplayer.IMediaController;
import com.obsalia.gamecommunity.video.utils.NetUtils;

import java.util.Locale;

/**
 * 视频播放器：用系统的VideoView播放网络视频，带播放/暂停、进度条、全屏切换，
 * 可监听网络变化（断网提示重试，移动网络暂停提示）。
 */
public class SuperPlayer extends RelativeLayout {

    /** 保持视频比例，完整显示在播放器内 */
    public static final String SCALE_FIT_PARENT = "fitParent";
    /** 拉伸铺满播放器 */
    public static final String SCALE_FILL_PARENT = "fillParent";

    /**
     * Milliseconds before the bars hide themselves when shown through show() without a timeout.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_INTERVAL = 1000;

    private VideoView videoView;
    private View topBarLl;
    private TextView titleTv;
    private View bottomBarLl;
    private ImageView playIv;
    private TextView currentTv;
    private SeekBar seekBar;
    private TextView durationTv;
    private TextView fullScreenTv;
    private View loadingPb;
    private TextView statusTv;
    private ControlBar controlBar;

    /**
     * Stays null until play() is called. Until then onNetChanged ignores every network event.
     */
    private String url;
    private String scaleType = SCALE_FIT_PARENT;
    private boolean isFullScreen;
    /**
     * normalWidth and normalHeight hold the layout size captured by applyScreen(true), and are
     * written back on leaving full screen.
     */
    private int normalWidth;
    private int normalHeight;
    /**
     * Written by progressRunnable while playing, by onPause, and by a seek-bar release. It is
     * reset to 0 on completion and read by retryRunnable and onResume.
     */
    private int lastPosition;
    /**
     * Set true only if the video was playing when onPause ran, so onResume does not start a video
     * the user had paused.
     */
    private boolean playOnResume;
    /**
     * Marks that a disconnect was seen, so a later network event reloads the video instead of just
     * resuming it.
     */
    private boolean isNetLost;
    private BroadcastReceiver netReceiver;
    /**
     * The action run by tapping statusTv. It is cleared by play() and by the tap itself.
     */
    private Runnable statusAction;

    private OnPreparedListener preparedListener;
    private Runnable completeListener;
    private OnScreenToggleListener screenToggleListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;

    /** 记录播放位置，控制条显示时刷新进度 */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                // The position is sampled only while playing, so a pause or error keeps the last
                // good position for retries.
                lastPosition = videoView.getCurrentPosition();
            }
            if (controlBar.isShowing()) {
                controlBar.updateProgress();
            }
            // The chain stops when the video is neither playing nor showing bars. show(), play()
            // and onResume restart it, each removing it first so only one chain runs.
            if (videoView.isPlaying() || controlBar.isShowing()) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /** 从记录的位置重新加载播放 */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // The position is captured before play() reloads the source, and a seek is then
            // requested on the reloaded source.
            int position = lastPosition;
            play(url);
            videoView.seekTo(position);
        }
    };

    /** 继续播放 */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            videoView.start();
            controlBar.show();
        }
    };

    public SuperPlayer(Context context) {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    public SuperPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The black background fills the letterbox areas around a fit-scaled video.
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.view_super_player, this);
        topBarLl = findViewById(R.id.superPlayerTopBarLl);
        titleTv = (TextView) findViewById(R.id.superPlayerTitleTv);
        bottomBarLl = findViewById(R.id.superPlayerBottomBarLl);
        playIv = (ImageView) findViewById(R.id.superPlayerPlayIv);
        currentTv = (TextView) findViewById(R.id.superPlayerCurrentTv);
        seekBar = (SeekBar) findViewById(R.id.superPlayerSeekBar);
        durationTv = (TextView) findViewById(R.id.superPlayerDurationTv);
        fullScreenTv = (TextView) findViewById(R.id.superPlayerFullScreenTv);
        loadingPb = findViewById(R.id.superPlayerLoadingPb);
        statusTv = (TextView) findViewById(R.id.superPlayerStatusTv);

        // 按缩放方式测量：铺满时直接取播放器的大小，否则按视频比例缩放（VideoView默认）
        videoView = new VideoView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (SCALE_FILL_PARENT.equals(scaleType)) {
                    // getDefaultSize with 0 takes whatever size the spec offers, so in fill mode
                    // the surface takes the full frame regardless of the video's aspect ratio.
                    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };
        FrameLayout videoFl = (FrameLayout) findViewById(R.id.superPlayerVideoFl);
        videoFl.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        controlBar = new ControlBar();
        controlBar.setMediaPlayer(videoView);
        controlBar.setAnchorView(videoFl);
        // Controls stay disabled and hidden until onPrepared. Before that, a click on the frame
        // shows the bars but play and seek stay inactive.
        controlBar.setEnabled(false);
        controlBar.hide();

        initListeners();
    }

    private void initListeners() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Enables controls, clears the spinner, and shows the bars with the default
                // timeout before calling the external listener.
                controlBar.setEnabled(true);
                controlBar.showOnce(null);
                controlBar.show();
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resetting to 0 makes a later retry or resume start from the beginning. show(0)
                // keeps the bars up at the end.
                lastPosition = 0;
                controlBar.show(0);
                if (completeListener != null) {
                    completeListener.run();
                }
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start puts the spinner in the centre slot. Buffering end or the first
                // rendered frame clears it, and a status text there is cleared too.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    controlBar.showOnce(loadingPb);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    controlBar.showOnce(null);
                }
                if (infoListener != null) {
                    infoListener.onInfo(what, extra);
                }
                // Returning false leaves the event unhandled, after the spinner update and the
                // external listener have run.
                return false;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The error text is shown before the external listener runs, so the listener can
                // replace it.
                showStatus("视频播放出错，点击重试", retryRunnable);
                if (errorListener != null) {
                    errorListener.onError(what, extra);
                }
                // 已自行提示，不弹系统的错误对话框
                return true;
            }
        });

        playIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    // Pausing pins the bars with no timeout. Resuming returns to auto-hide after
                    // DEFAULT_TIMEOUT.
                    controlBar.show(0);
                } else {
                    videoView.start();
                    controlBar.show();
                }
            }
        });
        fullScreenTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(!isFullScreen);
            }
        });
        statusTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable action = statusAction;
                // The action is cleared before it runs. A second tap then does nothing, and a
                // status set by the action itself is not wiped afterwards.
                statusAction = null;
                controlBar.showOnce(null);
                if (action != null) {
                    action.run();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags write the label here. updateProgress writes it for programmatic
                // changes.
                if (fromUser) {
                    currentTv.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The bars are pinned while dragging, so they cannot hide mid-drag.
                controlBar.show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The seek happens only on release. lastPosition follows it, so a retry resumes
                // from the dragged point.
                videoView.seekTo(bar.getProgress());
                lastPosition = bar.getProgress();
                controlBar.show();
            }
        });
    }

    /**
     * 打开或关闭网络变化监听：断网提示重试，切到移动网络时暂停并提示，恢复WiFi后自动重新加载。
     */
    public SuperPlayer setNetChangeListener(boolean isNetListener) {
        // Registration happens once. Repeated true calls are ignored, and false unregisters only
        // if a receiver is held.
        if (isNetListener && netReceiver == null) {
            netReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onNetChanged(NetUtils.getNetworkType(context));
                }
            };
            // The receiver is registered on the view's own context. It stays registered until this
            // method is called with false, which onDestroy does.
            getContext().registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!isNetListener && netReceiver != null) {
            getContext().unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        return this;
    }

    private void onNetChanged(int netType) {
        if (url == null) {
            return;
        }
        // Type 0 marks the network as lost and offers a reload from lastPosition.
        if (netType == 0) {
            isNetLost = true;
            showStatus("网络连接已断开，点击重试", retryRunnable);
        } else if (netType == 4 || netType == -1) {
            // Only a playing video, or one recovering from a loss, is paused and prompted. The tap
            // reloads after a loss and otherwise just resumes.
            if (isNetLost || videoView.isPlaying()) {
                videoView.pause();
                showStatus("当前为移动网络，点击继续播放", isNetLost ? retryRunnable : startRunnable);
                isNetLost = false;
            }
        } else if (isNetLost) {
            isNetLost = false;
            statusAction = null;
            retryRunnable.run();
        }
    }

    public SuperPlayer onPrepared(OnPreparedListener listener) {
        preparedListener = listener;
        return this;
    }

    public SuperPlayer onComplete(Runnable callback) {
        completeListener = callback;
        return this;
    }

    public SuperPlayer onScreenToggle(OnScreenToggleListener listener) {
        screenToggleListener = listener;
        return this;
    }

    public SuperPlayer onInfo(OnInfoListener listener) {
        infoListener = listener;
        return this;
    }

    public SuperPlayer onError(OnErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public SuperPlayer setTitle(String title) {
        titleTv.setText(title);
        // The top bar is toggled here only while the bars show. Otherwise show() reads the title
        // text the next time it runs.
        if (controlBar.isShowing()) {
            topBarLl.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    /**
     * 视频缩放方式：{@link #SCALE_FIT_PARENT}（保持比例）或 {@link #SCALE_FILL_PARENT}（拉伸铺满）。
     */
    public SuperPlayer setScaleType(String type) {
        scaleType = type;
        // requestLayout makes the VideoView's onMeasure run again with the new scaleType.
        videoView.requestLayout();
        return this;
    }

    /**
     * 设置播放器（非全屏时）的宽高，像素；小于等于0的一边保持布局里的大小。
     */
    public SuperPlayer setPlayerWH(int width, int height) {
        // getLayoutParams is dereferenced, so this needs the view to already have layout params,
        // for example after being added to a parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (width > 0) {
            lp.width = width;
        }
        if (height > 0) {
            lp.height = height;
        }
        setLayoutParams(lp);
        return this;
    }

    public void play(String url) {
        this.url = url;
        statusAction = null;
        // Play and seek stay disabled until onPrepared re-enables them.
        controlBar.setEnabled(false);
        controlBar.showOnce(loadingPb);
        videoView.setVideoPath(url);
        videoView.start();
        // Removing before posting keeps a single progress chain running.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    /**
     * 返回键：全屏时先退出全屏并返回true，否则返回false交给Activity处理。
     */
    public boolean onBackPressed() {
        if (isFullScreen) {
            setFullScreen(false);
            return true;
        }
        return false;
    }

    public void onResume() {
        if (playOnResume) {
            // The flag is cleared first, so a second onResume without a new onPause does not seek
            // and restart again.
            playOnResume = false;
            videoView.seekTo(lastPosition);
            videoView.start();
            removeCallbacks(progressRunnable);
            post(progressRunnable);
        }
    }

    public void onPause() {
        // Records whether playback was running, and its position, before pausing.
        playOnResume = videoView.isPlaying();
        if (playOnResume) {
            lastPosition = videoView.getCurrentPosition();
        }
        videoView.pause();
    }

    public void onDestroy() {
        removeCallbacks(progressRunnable);
        controlBar.hide();
        // Besides stopping playback and the progress chain, this unregisters the network receiver
        // through setNetChangeListener(false).
        videoView.stopPlayback();
        setNetChangeListener(false);
    }

    /**
     * 屏幕方向变化时跟随切换：横屏为全屏，竖屏恢复原来的大小。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only the layout is applied, not a new orientation request. A rotation that already
        // matches isFullScreen, including one triggered by setFullScreen, changes nothing.
        if (landscape != isFullScreen) {
            applyScreen(landscape);
        }
    }

    private void setFullScreen(boolean full) {
        Activity activity = getActivity();
        if (activity != null) {
            // When no Activity is found, orientation is left alone and only the layout changes.
            activity.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout switches at once rather than waiting for a configuration change. That change,
        // when it comes, then finds isFullScreen already matching.
        applyScreen(full);
    }

    private void applyScreen(boolean full) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (full) {
            // The current values, pixel sizes or MATCH_PARENT/WRAP_CONTENT constants, are saved so
            // that leaving full screen restores them exactly.
            normalWidth = lp.width;
            normalHeight = lp.height;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = normalWidth;
            lp.height = normalHeight;
        }
        setLayoutParams(lp);
        isFullScreen = full;
        Activity activity = getActivity();
        if (activity != null) {
            if (full) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        fullScreenTv.setText(full ? "退出全屏" : "全屏");
        if (screenToggleListener != null) {
            // The listener is called after the layout, flags and button text are updated.
            screenToggleListener.onScreenToggle(full);
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks the ContextWrapper chain down to the first Activity. It returns null when the view
        // sits in a non-Activity context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** 在画面中央显示一行提示，点击时执行action */
    private void showStatus(String text, Runnable action) {
        statusTv.setText(text);
        statusAction = action;
        // The message replaces the spinner in the centre slot. A later showOnce or play() hides
        // it.
        controlBar.showOnce(statusTv);
    }

    private static String formatTime(int millis) {
        // For example, 3725000 ms is 3725 s, which gives "1:02:05", while 65000 ms gives "01:05".
        // Hours appear only when nonzero.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * 播放器上的控制条（标题栏和底部的播放/进度/全屏栏）以及画面中央的加载、提示。
     */
    private class ControlBar implements IMediaController {

        /**
         * The VideoView set in the constructor. updateProgress reads position, duration, buffer
         * percentage and playing state from it.
         */
        private MediaController.MediaPlayerControl player;
        private boolean showing;

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        @Override
        public void show() {
            show(DEFAULT_TIMEOUT);
        }

        /**
         * 显示控制条，timeout毫秒后自动隐藏；timeout为0时一直显示。
         */
        @Override
        public void show(int timeout) {
            showing = true;
            bottomBarLl.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(TextUtils.isEmpty(titleTv.getText()) ? View.GONE : View.VISIBLE);
            // Showing refreshes the display at once and restarts the progress chain, so the seek
            // bar keeps moving while visible.
            updateProgress();
            removeCallbacks(progressRunnable);
            post(progressRunnable);
            removeCallbacks(hideRunnable);
            // Any earlier hide is cancelled. Timeout 0 leaves nothing scheduled, so the bars stay
            // until hide() or the next show.
            if (timeout > 0) {
                postDelayed(hideRunnable, timeout);
            }
        }

        @Override
        public void hide() {
            showing = false;
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
            // The progress chain is not removed here. It ends on its own at the next tick if the
            // video is not playing.
            removeCallbacks(hideRunnable);
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        /**
         * 点击view时显示或隐藏控制条。
         */
        @Override
        public void setAnchorView(View view) {
            // Clicking the given view, here the video frame, toggles the bars. Such a click shows
            // them even while the controls are disabled.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showing) {
                        hide();
                    } else {
                        show();
                    }
                }
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Only play and seek are toggled. The full-screen button stays usable before
            // preparation.
            playIv.setEnabled(enabled);
            seekBar.setEnabled(enabled);
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl base) {
            player = base;
        }

        /**
         * 画面中央只显示view这一个（加载圈或提示文字），null时两者都隐藏。
         */
        @Override
        public void showOnce(View view) {
            loadingPb.setVisibility(view == loadingPb ? View.VISIBLE : View.GONE);
            statusTv.setVisibility(view == statusTv ? View.VISIBLE : View.GONE);
        }

        void updateProgress() {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            // While the duration is unknown (0 or less), the seek bar keeps its previous max and
            // progress, and only the current-time label updates.
            if (duration > 0) {
                seekBar.setMax(duration);
                seekBar.setProgress(position);
                // Division happens first, so the value is in milliseconds. For example, a duration
                // of 250000 at 40% gives 2500 * 40 = 100000.
                seekBar.setSecondaryProgress(duration / 100 * player.getBufferPercentage());
                durationTv.setText(formatTime(duration));
            }
            currentTv.setText(formatTime(position));
            // The icon is set from the live playing state, so it also corrects itself after pauses
            // made elsewhere.
            playIv.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
        }
    }

    public interface OnPreparedListener {
        /**
         * Called after the controls are enabled and shown.
         */
        void onPrepared();
    }

    public interface OnScreenToggleListener {
        /**
         * Receives the new state after the layout and window flags have changed.
         */
        void onScreenToggle(boolean isFull);
    }

    public interface OnInfoListener {
        /**
         * Receives MediaPlayer's what and extra after the spinner has been updated.
         */
        void onInfo(int what, int extra);
    }

    public interface OnErrorListener {
        /**
         * Receives MediaPlayer's what and extra after the retry text is shown. The system error
         * dialog is suppressed either way.
         */
        void onError(int what, int extra);
    }
}
