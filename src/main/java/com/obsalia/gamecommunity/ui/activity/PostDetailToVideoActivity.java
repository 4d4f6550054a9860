/*
 * Plays a post's video in a native player above a WebView that shows the post page, and connects
 * the two through a JavaScript bridge. onCreate reads the launch extras, sets up the WebView
 * (settings, a bridge object named "control", and both clients), then sets up the player and
 * starts playback. Native code drives the page by loading "javascript:" URLs for replies,
 * collection state, login and download results. The page calls back through JSInterface, which
 * posts most view work onto the UI thread. Page calls, the bottom bar's click handlers and the
 * back paths all read and write fields such as keepState, addon_json, installPackageName and the
 * game* strings.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.util.NetUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.listener.IAppInstallListener;
import com.obsalia.gamecommunity.listener.IDownloadManagerComplete;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.DownloadDialogManager;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.ui.view.InputDialogFragment;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.Connectivities;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.ShareUtils;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;
import com.obsalia.gamecommunity.video.SuperPlayer;

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 视频详情页
 */
@ContentView(R.layout.activity_post_detail_to_video)
public class PostDetailToVideoActivity extends BaseActivity implements IDownloadManagerComplete, IAppInstallListener{
	/**
	 * Request code for the login WebViewActivity started by showLoginHintDialog; onActivityResult
	 * matches on it to pass the fresh user info into the page.
	 */
	private static final int WEB_REQUEST_CODE = 0x01;
	private static final int SCREEN_FULL_REQUEST_CODE = 0x02;
	/**
	 * Bound by view injection and looked up again from the same view id in initPlayer.
	 */
	@ViewInject(R.id.view_super_player)
	private SuperPlayer player;
	
	/**
	 * Extra keys shared by newInstance, which writes them, and getIntentData, which reads them
	 * back, so both sides must use these constants.
	 */
	public static final String GAME_NAME = "gameName";//游戏名字
	public static final String GAME_ICON = "gameIcon";//游戏图标
	public static final String GAME_URL = "gameUrl";//游戏url
	public static final String GAME_ID = "gameID";//游戏ID
	public static final String POST_CONTENT = "postContent";//游戏描述
	public static final String VIDEO_URL = "videoUrl";//视频地址
	
	/**
	 * Start out as the launch extras, but setPostInfo and setPostContent from the page overwrite
	 * them, so sharing and collecting use whatever the page reported last.
	 */
	private String gameName;
	private String gameIcon;
	private String gameUrl;
	private String gameId;
	private String postContent;
	private String videoUrl;
	
	/**
	 * Extra JSON handed over by the page through seThreadReplyInfo; it becomes the third argument
	 * of thread_replay and is cleared after each send, so it applies to one reply only.
	 */
	private String addon_json = "";
	/**
	 * Set by the page through setKeepState and flipped after a successful collect reply; it
	 * decides whether the next click adds or removes, and which icon initCollection shows.
	 */
	private boolean keepState = false;//是否已收藏
	
	/**
	 * Counts replies sent from this screen; setBackInfo returns it as the "messageNumber" extra,
	 * so two sent replies give the caller 2.
	 */
	private int addMessageNumber = 0;
	
	/**
	 * Package the page last asked about; once non-empty, each onResume reloads the page so
	 * download and install state is shown again. No code in this class sets it back to empty.
	 */
	private String installPackageName = "";
	
	@ViewInject(R.id.id_layout_title_bar)
	private LinearLayout titleBar;
	@ViewInject(R.id.titleTv)
	private TextView titleTv;
	@ViewInject(R.id.collectionIv)
	private ImageView collectionIv;
	@ViewInject(R.id.postDetailBottomLl)
	private LinearLayout postDetailBottomLl;
	@ViewInject(R.id.commentNumberTv)
	private TextView commentNumberTv;
	@ViewInject(R.id.webView)
	private WebView webView;
	@ViewInject(R.id.webViewPb)
	private ProgressBar progressbar;
	
	/**
	 * Kept for the anonymous Runnables and the bridge methods, where "this" would refer to the
	 * inner object.
	 */
	private Context mContext;
	
	/**
	 * Packs six values under the extra keys; a null argument is stored as null and comes back null
	 * from getStringExtra.
	 */
	public static Intent newInstance(Context context, String gameName, String gameIcon, String gameUrl, String gameId, String postContent, String videoUrl){
		Intent intent = new Intent(context, PostDetailToVideoActivity.class);
		intent.putExtra(GAME_NAME, gameName);
		intent.putExtra(GAME_ICON, gameIcon);
		intent.putExtra(GAME_URL, gameUrl);
		intent.putExtra(GAME_ID, gameId);
		intent.putExtra(POST_CONTENT, postContent);
		intent.putExtra(VIDEO_URL, videoUrl);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Must come first: it fills gameName, gameUrl and videoUrl used by the next lines, and
		// registers this activity for download and install callbacks.
		getIntentData(getIntent());
		titleTv.setText(gameName);
		// Back key handling is attached before the page starts loading.
		iniWebViewEvent();
		initWebView(gameUrl);
		initPlayer();
		LogUtil.d("videoUrl:" + videoUrl);
		player.play(videoUrl);
	}
	
	/**
	 * 视频播放器的实现
	 */
	private void initPlayer(){
		player = (SuperPlayer) findViewById(R.id.view_super_player);
	    // Most callbacks are left empty; only the screen toggle changes this activity's layout.
	    player.setNetChangeListener(true)
	          //设置网络变化监听
	          .onPrepared(new SuperPlayer.OnPreparedListener() {
	              @Override
	              public void onPrepared() {

	              }
	          })//播放准备就绪监听
	          .onComplete(new Runnable() {
	              @Override
	              public void run() {

	              }
	          })//播放完成回调
	          .onScreenToggle(new SuperPlayer.OnScreenToggleListener() {
	        	  @Override
	        	  public void onScreenToggle(boolean isFull) {
	        		  // Full screen hides both the title bar and the bottom reply bar; leaving
	        		  // full screen shows both again.
	        		  if(isFull){//全屏隐藏标题栏和底部回复栏
	        			  postDetailBottomLl.setVisibility(View.GONE);
	        			  titleBar.setVisibility(View.GONE);
	        		  } else {
	        			  postDetailBottomLl.setVisibility(View.VISIBLE);
	        			  titleBar.setVisibility(View.VISIBLE);
	        		  }
	        	  }
	          })//全屏切换回调事件
	          .onInfo(new SuperPlayer.OnInfoListener() {
	              @Override
	              public void onInfo(int what, int extra) {
	              }
	          })
	          .onError(new SuperPlayer.OnErrorListener() {
	        	  
	              @Override
	              public void onError(int what, int extra) {

	              }
	          })//播放错误回调
	          .setTitle("");//视频标题设置
	          
	    player.setScaleType("fitParent");//播放器宽高比例切换
	    player.setPlayerWH(0, player.getMeasuredHeight());//播放器手动设置宽高
	}
	
	/**
	 * 帖子详情界面初始化
	 * @param detailUrl 帖子的url地址
	 */
	@SuppressLint("JavascriptInterface")
	private void initWebView(String detailUrl){
		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(false);// 不支持缩放
		ws.setLoadWithOverviewMode(true); 
		// JavaScript must be on for the "javascript:" calls and the bridge object to work.
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);//启用或禁用DOM缓存
		ws.setPluginState(WebSettings.PluginState.ON);//当Plugin加载内容时的状态码
		ws.setGeolocationEnabled(true);//设置启动或禁用地理位置
		// With LOAD_NO_CACHE each load goes to the network, including reload() in onResume.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存模式

		// The page reaches JSInterface as window.control; on current platforms only methods marked
		// @JavascriptInterface are callable from it.
		webView.addJavascriptInterface(new JSInterface(), "control");// 接口的调用
		webView.setWebChromeClient(new MyChromeClient()); 
		// The client keeps in-app links inside this WebView and runs page setup calls after every
		// load.
		webView.setWebViewClient(new MyWebClientView());
		// The first load sends the getWebHeader() headers; shouldOverrideUrlLoading sends the same
		// headers for later in-app links.
		webView.loadUrl(detailUrl, getWebHeader());// 加载url
	}
	
	/**
	 * 获取传递的数据
	 */
	public void getIntentData(Intent intent){
		// Paired with the removal in onDestroy; calling this method twice registers the activity
		// twice.
		App.getInstance().addDownloadManagerListener(this);
		App.getInstance().addAppInstallListener(this);
		gameName = intent.getStringExtra(GAME_NAME);
		gameUrl = intent.getStringExtra(GAME_URL);
		gameId = intent.getStringExtra(GAME_ID);
		gameIcon = intent.getStringExtra(GAME_ICON);
		postContent = intent.getStringExtra(POST_CONTENT);
		videoUrl = intent.getStringExtra(VIDEO_URL);
	}
	
	/**
	 * 为webview添加返回键的点击事件
	 */
	private void iniWebViewEvent(){
		// Back on the WebView pops its history first and only closes the screen when none is left;
		// onBackClick and setGoBack repeat the same two branches.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Check if the key event was the Back button and if there's history
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView != null && webView.canGoBack()) {
						webView.goBack();
						// After stepping back, the page is asked to run postinfo(); this runs
						// right after goBack() is called.
						webView.loadUrl("javascript:postinfo()");
					} else {
						// setBackInfo must run before finish() so the caller receives the reply
						// count.
						setBackInfo();
						finish();
					}
					// Consumes the key-down in both branches; other keys return false and reach
					// normal handling.
					return true;
				}
				// If it wasn't the Back key, bubble up to the default system behavior
				return false;
			}
		});
	}
	
	/**
	 * Always RESULT_OK; the only extra is the reply count.
	 */
	private void setBackInfo(){
		Intent intent = new Intent();
		intent.putExtra("messageNumber", addMessageNumber);
		setResult(RESULT_OK, intent);
	}
	
	@Event(R.id.backBtn)
	private void onBackClick(View view){
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			webView.loadUrl("javascript:postinfo()");
		} else {
			setBackInfo();
			finish();
		}
	}
	
	@Event(R.id.bottomLl)
	private void onBottomClick(View view){
	}
	
	@Event(R.id.commentsContentTv)
	private void onCommentsContentClick(View view){
		// An empty stored "userInfo" is treated as logged out.
		String userInfo = SPHelper.readString(PostDetailToVideoActivity.this, "userInfo");
		LogUtil.d("写评论:" + userInfo);
		if(StringHelper.isEmpty(userInfo)){
			HintDialogFragment dialogFragment = HintDialogFragment.newInstance(
					getString(R.string.dialog_title_hint),
					getString(R.string.dialog_login),
					getString(R.string.dialog_yes_login),
					getString(R.string.dialog_no_cancel));
			dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
				@Override
				public void onFragmentYesInteraction(HintDialogFragment fragment) {
					fragment.dismiss();
					// Unlike showLoginHintDialog, this launch has no request code, so
					// onActivityResult does not notify the page after this login.
					startActivity(WebViewActivity.newInstance(PostDetailToVideoActivity.this, getString(R.string.title_login), UrlHelper.LOGIN_URL));
				}
				
				@Override
				public void onFragmentNoInteraction(HintDialogFragment fragment) {
					fragment.dismiss();
				}
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
		} else {
			// Logged in: the text typed in the input dialog is sent to the page's thread_replay
			// together with userInfo and addon_json.
			InputDialogFragment dialogFragment = InputDialogFragment.newInstance();
			dialogFragment.setListener(new InputDialogFragment.OnFragmentInteractionListener(){
				@Override
				public void onFragmentSendInteraction(InputDialogFragment fragment, String sendContent) {
					fragment.dismiss();
					// 评论内容转为JS字符串字面量，避免引号等字符破坏脚本
					webView.loadUrl("javascript:thread_replay('"
							+ userInfo + "',"+ JSONObject.quote(sendContent) + ",'" + addon_json + "')");
					// Cleared so the next reply, unless the page supplies new data, sends an empty
					// third argument.
					addon_json = "";
					// Only counts the call made here; whether the page's request succeeds is not
					// checked.
					addMessageNumber ++;
				}
			});
			dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
		}
	}
	
	@Event(R.id.slidingToCommentLl)
	private void onSlidingToCommentClick(View view){
		// Any exception from the scroll call is dropped.
		try{
			webView.loadUrl("javascript:click_scroll()");
		}catch (Exception e){
		}
	}
	
	@Event(R.id.collectionLl)
	private void onCollectionClick(View v){
		// Logged-out users get the login prompt instead of a request.
		if(!StringHelper.isEmpty(SPHelper.readString(PostDetailToVideoActivity.this, "userInfo"))){
			// The current state picks the request: collected sends flag 0 to remove, not collected
			// sends flag 1 to add.
			if(keepState){
				showLoadingDialog("取消收藏中");
				httpRequest(setHttpCollectParams(false));
			} else {
				showLoadingDialog("添加收藏中");
				httpRequest(setHttpCollectParams(true));
			}
		} else {
			showLoginHintDialog();
		}
	}
	
	@Event(R.id.shareLl)
	private void onShareClick(View view){
		// The share panel gets a prepared intent for sharing inside the app plus an image built
		// from gameIcon.
		Intent intent = PickContactNoCheckboxActivity.newInstance(this, 
				ShareUtils.getShareMessage(gameId, gameUrl, gameIcon, gameName, postContent, videoUrl));
		UMImage image;
		try {
			image = new UMImage(this, gameIcon);
		} catch (Exception e) {
			// If building the image from gameIcon throws, the launcher icon is used.
			image = new UMImage(this, R.drawable.ic_launcher);
		}
		ShareUtils.showShareView(PostDetailToVideoActivity.this, x.app().getString(R.string.app_name), gameName, gameUrl, image, gameId, intent);
	}
	
	@Override
	protected void todo(Message msg){
		// The only request sent from this screen is the collect toggle, so a MSG_WHAT_DATA reply
		// is handled as its answer.
		super.todo(msg);
		switch (msg.what) {
		case MSG_WHAT_ERROR:// 请求返回错误
			dismissLoadingDialog();
			// arg1 of 0 shows obj alone; any other arg1 is shown as an error code with the
			// message.
			if(msg.arg1 == 0){
				showToast(msg.obj.toString());
			}else{
				showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
			}
			break;
		case MSG_WHAT_DATA:// 请求成功
			dismissLoadingDialog();
			try {
				JSONObject object = new JSONObject(msg.obj.toString());
				showToast(object.getString("msg"));
				// Inner try: a reply without content.collect_count still flips the state; the
				// count, when present, is stored under "keepNumber".
				try {
					int number = object.getJSONObject("content").getInt("collect_count");
					SPHelper.saveInt(this, "keepNumber", number);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only if the reply parses and has "msg"; otherwise the outer catch shows
				// a retry toast and keepState stays as it was.
				keepState = !keepState;
				initCollection();
			} catch (Exception e) {
				e.printStackTrace();
				showToast("请求出错，请稍后重试");
			}
			break;
		case MSG_WHAT_NETWORK_ERROR:// 网络不可用
			dismissLoadingDialog();
			showToast(getString(R.string.network_isnot_available));
			break;
		}
	}
	
	private void initCollection(){
		if(keepState){
			collectionIv.setBackgroundResource(R.mipmap.collection_hover);
		} else {
			collectionIv.setBackgroundResource(R.mipmap.collection);
		}
	}
	
	/**
	 * 添加或取消收藏接口参数
	 */
	private RequestParams setHttpCollectParams(boolean collect){
		// Example: adding gives tid=gameId, name=gameName, flag="1"; removing sends flag="0".
		RequestParams params = new RequestParams(UrlHelper.COLLECT_POST_URL);
		params.addBodyParameter("tid", gameId);
		params.addBodyParameter("name", gameName);
		int flag = 0;
		if(collect){//true为添加收藏，false为取消收藏
			flag = 1;
		}
		params.addBodyParameter("flag", "" + flag);
		return params;
	}
	
	/**
	 * Login prompt whose login launch uses WEB_REQUEST_CODE, so a successful login is passed back
	 * to the page in onActivityResult.
	 */
	private void showLoginHintDialog(){
		HintDialogFragment dialogFragment = HintDialogFragment.newInstance(
				x.app().getString(R.string.dialog_title_hint),
				x.app().getString(R.string.dialog_login),
				x.app().getString(R.string.dialog_yes_login),
				x.app().getString(R.string.dialog_no_cancel));
		dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
			@Override
			public void onFragmentYesInteraction(HintDialogFragment fragment) {
				fragment.dismiss();
				startActivityForResult(WebViewActivity.newInstance(mContext, getString(R.string.title_login), UrlHelper.LOGIN_URL), WEB_REQUEST_CODE);
			}
			
			@Override
			public void onFragmentNoInteraction(HintDialogFragment fragment) {
				fragment.dismiss();
			}
			@Override
			public void onDismiss(DialogInterface dialog) {	
			}
		});
		dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
	}
	
	/**
	 * Dialog driven by the page: "yes" runs the page function named funcName with no arguments;
	 * "no" only dismisses.
	 */
	private void myHintDialog(String title, String content, String yesText, String noText, final String funcName){
		HintDialogFragment dialogFragment = HintDialogFragment.newInstance(title, content, yesText, noText );
		dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
			@Override
			public void onFragmentYesInteraction(HintDialogFragment fragment) {
				fragment.dismiss();
				webView.loadUrl("javascript:" + funcName + "()");
			}
			
			@Override
			public void onFragmentNoInteraction(HintDialogFragment fragment) {
				fragment.dismiss();
			}
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the share SDK first, so share flows started from this screen get
		// their callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == WEB_REQUEST_CODE){
			String userInfo = SPHelper.readString(mContext, "userInfo");
			// After login the stored user info is handed to the page's download_complete().
			webView.loadUrl("javascript:download_complete('" + userInfo + "')");
		}
	}
	
	@Override
    public void onBackPressed() {
        // The player gets the first chance at back; only when it does not consume it does the
        // screen record its result and close.
        if (player == null || !player.onBackPressed()) {
            setBackInfo();
            super.onBackPressed();
        }
    }

	@Override public void onResume() {
        super.onResume();
        if (webView != null) {
	        webView.onResume();
	        // resumeTimers undoes the pauseTimers from onPause; those timers are shared by all
	        // WebViews in the process.
	        webView.resumeTimers();
	        if (!StringHelper.isEmpty(installPackageName)) {
	        	// Reloads once any package was touched, so the page shows the state after the
	        	// installer or launched app returns.
	        	webView.reload();
	        }
        }
        if (player != null) {
            player.onResume();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if (webView != null) {
        	webView.onPause();
        	webView.pauseTimers();
        }
        if (webView != null) {
        	// Asks the page to pause its own playback as well as pausing the native player below.
        	webView.loadUrl("javascript:video_pause()");
        }
        if (player != null) {
            player.onPause();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in getIntentData so App stops calling into this destroyed
        // screen.
        App.getInstance().removeDownloadManagerListener(this);
        App.getInstance().removeAppInstallListener(this);
        if (player != null) {
            player.onDestroy();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            // Only runs for configuration changes the activity declares it handles; the player
            // gets them to adjust its own layout.
            player.onConfigurationChanged(newConfig);
        }
    }
    
    /**
	 * 页面内本站的链接都带上请求头在当前WebView中加载，其他网站的链接交给系统浏览器打开
	 */
	public class MyWebClientView extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// UrlHelper.isAppHost decides where a link goes; external links leave through
			// UrlHelper.openOutside.
			if (!UrlHelper.isAppHost(url)) {
				UrlHelper.openOutside(PostDetailToVideoActivity.this, url);
				return true;
			}
			// Reloaded by hand so the request carries the app headers; returning true stops the
			// WebView from loading the URL a second time without them.
			view.loadUrl(url, getWebHeader());
			return true;
		}

		@Override
		public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
			// Any certificate error cancels that load instead of continuing.
			sslErrorHandler.cancel();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after each finished page, including history steps and reloads, calling the
			// page's three setup functions in this order.
			webView.loadUrl("javascript:myFunction()");
			webView.loadUrl("javascript:video_play()");
			webView.loadUrl("javascript:gameiscollect()");
		}
	};
	
	public class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(final ConsoleMessage consoleMessage){
			return super.onConsoleMessage(consoleMessage);
		}
		public void onProgressChanged(WebView webView, int newProgress){
			// At 100 the bar hides; any lower value shows it again and sets the progress, so each
			// new load brings it back.
			if(newProgress == 100){//网页进度改变为100时，隐藏进度条
				progressbar.setVisibility(View.GONE);
			} else {//网页进度不为100时，显示进度条，并设置进度
				if(progressbar.getVisibility() == View.GONE){
					progressbar.setVisibility(View.VISIBLE);
				}
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(webView, newProgress);
		}
	};

	/**
	 * 实现JavaScript调用Android方法
	 */
	public class JSInterface {

		/**
		 * 设置activity的标题
		 * @param title
		 */
		@JavascriptInterface
		public void setActivityTitle(final String title){
			webView.post(new Runnable() {
				public void run() {
					titleTv.setText(title);
				}
			});
		}
		
		/**
		 * The page may call this, but it has no effect.
		 */
		@JavascriptInterface
		public void setUidAndName(String userInfo){
		}
		
		/**
		 * 弹出带内容的toast
		 * @param content toast的内容
		 */
		@JavascriptInterface
		public void setToastContent(final String content){
			webView.post(new Runnable() {
				public void run() {
					// Empty content gives no toast.
					if (!StringHelper.isEmpty(content)) {
						showToast(content);
					}
				}
			});
		}

		/**
		 * 点击返回键返回到webview的上一个界面或直接finish掉activity
		 */
		@JavascriptInterface
		public void setGoBack() {
			webView.post(new Runnable() {
				public void run() {
					// Same history-first rule as the back key.
					if (webView.canGoBack()) {
						webView.goBack();
						webView.loadUrl("javascript:postinfo()");
					} else {
						setBackInfo();
						finish();
					}
				}
			});
		}

		@JavascriptInterface
		public void setExit() {
			// Closes at once, skipping WebView history, but still returns the reply count.
			webView.post(new Runnable() {
				public void run() {
					setBackInfo();
					finish();
				}
			});
		}
		
		@JavascriptInterface
		public void onShare(final String text, final String targetUrl, final String extend, final String fid, final String gameUrl, final String gameIcon, final String postTitle, final String postContent, final String videoUrl){
			webView.post(new Runnable() {
				public void run() {//分享到
					Intent intent = PickContactNoCheckboxActivity.newInstance(mContext, 
							ShareUtils.getShareMessage(fid, gameUrl, gameIcon, postTitle, postContent, videoUrl));
					// Unlike onShareClick, the image here is always the launcher icon; every share
					// value comes from the page.
					UMImage image = new UMImage(mContext, R.drawable.ic_launcher);
					ShareUtils.showShareView(PostDetailToVideoActivity.this, x.app().getString(R.string.app_name), text, targetUrl, image, extend, intent);
				}
			});
		}
		
		@JavascriptInterface
		public String getCurrentVersionName(){
			// Looks up this app's own package; if no info is found, "1.0" is returned.
			ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(mContext, getPackageName());
			if (apkInfo == null) {
				return "1.0";
			}
			return apkInfo.getVersionName();
		}

		@JavascriptInterface
		public int getCurrentVersionCode(){
			ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(mContext, getPackageName());
			if (apkInfo == null) {
				// Falls back to version code 1 when the package lookup returns null.
				return 1;
			}
			return apkInfo.getVersionCode();
		}
		
		@JavascriptInterface
		public String getCustomDeviceIdForAndroid(){
			return App.getInstance().getCustomDeviceId();
		}
		
		/**
		 * 写评论
		 * 
		 * @param addonJson json数据
		 */
		@JavascriptInterface
		public void seThreadReplyInfo(final String addonJson){
			webView.post(new Runnable() {
				public void run() {
					// Stores the page's data for the next reply, then opens the same flow as
					// tapping the comment box.
					addon_json = addonJson;
					onCommentsContentClick(null);
				}
			});
		}

		/**
		 * 原生添加下载任务
		 * 
		 * @param appName 应用名字
		 * @param packageName 应用包名
		 * @param apkUrl 下载地址
		 */
		@JavascriptInterface
		public void onStartDownload(final String appName, final String packageName, final String apkUrl){
			webView.post(new Runnable() {
				public void run() {
					// All three values must be non-empty; otherwise only a toast is shown.
					if (!StringHelper.isEmpty(appName) && !StringHelper.isEmpty(packageName) && !StringHelper.isEmpty(apkUrl)) {
						// Recorded so the next onResume reloads the page.
						installPackageName = packageName;
						if(!Connectivities.isWifiConnected(mContext)){//不是wifi环境感知是否同意下载
							// Off Wi-Fi the user is asked first through DownloadDialogManager; on
							// Wi-Fi the download starts directly.
							DownloadDialogManager.showDownloadHintDialog(PostDetailToVideoActivity.this, webView, appName, packageName, apkUrl);
						} else {
							CCommunityApkCatcher.startApkCatcher(mContext, appName, packageName, apkUrl);
						}
					} else {
						showToast("未找到相关数据，请稍候重试");
					}
				}
			});
		}

		/**
		 * 获取下载状态
		 * @return int 值 <br>
		 * 1 下载中<br>
		 * 2 下载完成<br>
		 * 3 安装完成<br>
		 * 0 未操作<br>
		 * 10 下载失败<br>
		 */
		@JavascriptInterface
		public int getDownloadState (String packageName){
			int stateInt = 0;
			// Recorded even for a pure query, so after any such query each later resume reloads
			// the page.
			installPackageName = packageName;
			ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(mContext, packageName);
			// Checks in order: installed (3), then a download task, then the saved file. Example:
			// not installed, no task (-1) and the .apk file present gives 2; file absent gives 0.
			if(null != apkInfo && apkInfo.isExist()){ // 获取手机所有安装的apk
				stateInt = 3;
			} else { // 然后看是否有下载的任务
				long id = CCommunityApkCatcher.getDownloadTaskId(mContext, packageName);
				if (id == -1) { // 没有下载任务
					String strDestApk = FileHelper.DOWNLOAD_APK_PATH + File.separator + packageName + ".apk";
					boolean bRet = FileHelper.fileIsExists(strDestApk);
					if (bRet) { // 已下载完成
						stateInt = 2;
					} else { // 未操作过或者删除了下载的文件
						stateInt = 0;
					}
				} else { // 下载管理器有对应任务
					int status = CCommunityApkCatcher.queryStatus(mContext, id);
					// Status values other than the three handled here, such as pending or paused,
					// leave the result at 0.
					switch (status) {
					case DownloadManager.STATUS_RUNNING:
						stateInt = 1;
						break;
					case DownloadManager.STATUS_SUCCESSFUL: {
						// A successful task whose .apk file has since been deleted reports 0, so
						// the page offers the download again.
						String strDestApk = FileHelper.DOWNLOAD_APK_PATH + File.separator + packageName + ".apk";
						boolean bRet = FileHelper.fileIsExists(strDestApk);
						if (bRet) { // 已下载完成
							stateInt = 2;
						} else { // 删除了下载的文件
							stateInt = 0;
						}
						break;
					}
					case DownloadManager.STATUS_FAILED:
						stateInt = 10;
						break;
					}
				}
			}
			return stateInt;
		}

		/**
		 * 调用系统安装器安装应用
		 * @param packageName
		 */
		@JavascriptInterface
		public void openInstall(final String packageName){
			webView.post(new Runnable() {
				public void run() {
					installPackageName = packageName;
					// Recorded first so the page reloads when the user returns from the installer.
					CCommunityApkCatcher.resolveApkInstallation(mContext, packageName);
				}
			});
		}

		/**
		 * 打开应用或跳转到应用下载保存的界面
		 * 
		 * @param packageName
		 */
		@JavascriptInterface
		public void startApp(final String packageName){
			webView.post(new Runnable() {
				public void run() {
					installPackageName = packageName;
					// Also recorded so returning from the launched app reloads the page.
					FileHelper.LaunchApp(mContext, packageName);
				}
			});
		}
		
		/**
		 * 获取用户信息
		 * @return
		 */
		@JavascriptInterface
		public String getUserInfo(){
			// Returns the same stored string that the login checks treat as empty when logged out.
			return SPHelper.readString(mContext, "userInfo");
		}
		
		@JavascriptInterface
		public void showLoginDialog(){
			webView.post(new Runnable() {
				public void run() {
					showLoginHintDialog();
				}
			});
			
		}
		
		@JavascriptInterface
		public void setKeepState(final int state){
			webView.post(new Runnable() {
				public void run() {
					// 0 means not collected; any other value means collected, and the icon is
					// updated straight away.
					if(state == 0){
						keepState = false;
					} else {
						keepState = true;
					}
					initCollection();
				}
			});
		}
		
		@JavascriptInterface
		public void setCommentNumber(final String number){
			webView.post(new Runnable() {
				public void run() {
					// Empty or "0" hides the count, but the text is still set.
					if(StringHelper.isEmpty(number) || number.equals("0")){
						commentNumberTv.setVisibility(View.GONE);
					} else {
						commentNumberTv.setVisibility(View.VISIBLE);
					}
					commentNumberTv.setText(number);
				}
			});
		}
		
		@JavascriptInterface
		public String getUserMD5(){
			return StringHelper.setUserMD5JsonForWeb(mContext);
		}
		
		@JavascriptInterface
		public void setPostInfo(final String mPostName, final String mPostIcon, final String mPostUrl, final String mPostId){
			webView.post(new Runnable() {
				public void run() {
					gameName = mPostName;
					gameIcon = mPostIcon;
					gameUrl = mPostUrl;
					gameId = mPostId;
					// The bottom bar is shown once the page reports its post info.
					postDetailBottomLl.setVisibility(View.VISIBLE);
					LogUtil.d(gameName + ";\n" + gameIcon + ";\n" + gameUrl + ";\n" + gameId);
				}
			});
		}
		
		@JavascriptInterface
		public void setPostContent(final String mPostContent){
			webView.post(new Runnable() {
				public void run() {
					postContent = mPostContent;
				}
			});
		}
		
		/**
		 * 启动游戏详情界面
		 * @param fid
		 * @param gameName
		 * @param url
		 * @param icon
		 * @param follow
		 * @param announcement
		 * @param pkg
		 */
		@JavascriptInterface
		public void goToGameDetailActivity(final String fid, final String gameName, final String url, final String icon, final String follow, final String announcement, final String pkg){
			webView.post(new Runnable() {
				// Bundles the page's values into a PostInfo for GameDetailActivity.
				public void run() {
					PostInfo info = new PostInfo();
					info.setFid(fid);
					info.setName(gameName);
					info.setGameUrl(url);
					info.setIcon(icon);
					info.setGameFollowNum(follow);
					info.setGameAnnouncement(announcement);
					info.setPkg(pkg);
					LogUtil.d(info.toString());
					startActivity(GameDetailActivity.newInstance(mContext, info));
				}
			});
		}
		
		/**
		 * 启动帖子详情界面
		 * @param cType
		 * @param videoThumbnail
		 * @param videoUrl
		 * @param subject
		 * @param gameIcon
		 * @param detailUrl
		 * @param tid
		 */
		@JavascriptInterface
		public void lookOtherPostDetail(final int cType, final String videoThumbnail, final String videoUrl, final String subject, final String gameIcon, final String detailUrl, final String tid){
			LogUtil.d("cType:" + cType + "\tvideoThumbnail:" + videoThumbnail + "\tvideoUrl:" + videoUrl + "\tsubject:" + subject + "\tgameIcon:" + gameIcon + "\tdetailUrl:" + detailUrl + "\ttid:" + tid);
			// Starts the next screen from the bridge thread without posting; cType 0 opens
			// PostDetailActivity, 1 opens another copy of this screen with videoUrl, and any other
			// value does nothing.
			if(cType == 0){
				startActivity(PostDetailActivity.newInstance(PostDetailToVideoActivity.this, subject, gameIcon, detailUrl, tid, "查看详情"));
			} else if(cType == 1){
				// Positions follow newInstance: subject becomes gameName, detailUrl becomes
				// gameUrl, tid becomes gameId, and the fixed text becomes postContent.
				startActivity(PostDetailToVideoActivity.newInstance(PostDetailToVideoActivity.this, subject, gameIcon, detailUrl, tid, "查看详情", videoUrl));
			}
		}
		
		@JavascriptInterface
		public boolean isShowDialogForVideo(){
			String networkType = NetUtils.getNetworkType(mContext);
			// True for any network type string other than "WIFI".
			return !networkType.equals("WIFI");
		}
		
		@JavascriptInterface
		public void showHintDialog(final String title, final String content, final String yesText, final String noText, final String funcName){
			webView.post(new Runnable() {
				public void run() {
					myHintDialog(title, content, yesText, noText, funcName);
				}
			});
		}
	}
	
	/**
	 * 下载管理器有下载状态发生变化时的监听事件
	 */
	@Override
	public void onDownloadComplete(CDownloadTaskInfo downloadTaskInfo) {
		// Maps the finished task id back to a package; a null result means no package is recorded
		// for that id, and the page is not told.
		String strPackageName = CCommunityApkCatcher.getDownloadTaskPackage(PostDetailToVideoActivity.this, downloadTaskInfo.id);
		if(strPackageName != null) {
			webView.loadUrl("javascript:apk_isok('"+ strPackageName +"')");
		}
	}
	
	/**
	 * 应用安装、和卸载会进入到这个事件
	 */
	@Override
	public void onAppInstalled(String strAction, String strPackageName) {
		// Only ACTION_PACKAGE_ADDED reaches the page; removals and other actions are ignored.
		if(strAction.equals(Intent.ACTION_PACKAGE_ADDED)){
			webView.loadUrl("javascript:apk_isok('"+ strPackageName +"')");
		}

	}
}
