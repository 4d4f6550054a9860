/*
 * Shows a community post as a web page in a WebView and bridges that page to native features:
 * login prompts, reply input, collecting the post, sharing, APK download and install, and
 * full-screen video. Intent extras built by newInstance reach getIntentData, which registers this
 * activity with App's download and install listener lists, sets the title and loads the post URL
 * with getWebHeader headers. Page scripts call JSInterface under the name "control", and most of
 * its void methods hop to the UI thread through webView.post. Native code answers by loading
 * "javascript:" URLs such as postinfo(), thread_replay, apk_isok and download_complete. Fields
 * such as keepState, addon_json, installPackageName and the game fields are shared between page
 * callbacks and native click handlers, and onDestroy removes the listeners and tears down the
 * WebView.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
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
import android.widget.FrameLayout;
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

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout and the ViewInject fields come from xUtils annotations; those views must already be
 * bound when onCreate reaches iniView and getIntentData, because both use them straight away.
 */
@ContentView(R.layout.activity_post_detail)
public class PostDetailActivity extends BaseActivity implements IDownloadManagerComplete, IAppInstallListener {
    @ViewInject(R.id.webView)
    private WebView webView;
    @ViewInject(R.id.webViewPb)
    private ProgressBar progressbar;
    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    @ViewInject(R.id.postDetailBottomLl)
    private LinearLayout postDetailBottomLl;
    @ViewInject(R.id.collectionIv)
    private ImageView collectionIv;
    @ViewInject(R.id.commentNumberTv)
    private TextView commentNumberTv;
    /**
     * Title bar and bottom bar are hidden while a video plays full screen and shown again when it
     * ends.
     */
    private LinearLayout m_layout_titleBar = null;
    private LinearLayout m_layout_PostDetailLayout = null;
    /**
     * Container that holds either the WebView or the full-screen video view, never both, as
     * swapped by MyChromeClient.
     */
    private FrameLayout m_layoutWebViewContainer = null;
    private MyChromeClient m_myChromeClient = null;
    /**
     * Non-null exactly while a full-screen video view is in the container; onBackPressed and
     * onShowCustomView test it.
     */
    private View m_myVideoView = null;
    private WebChromeClient.CustomViewCallback m_myVideoViewCallBack = null;
    /**
     * Extra reply data handed over by the page through seThreadReplyInfo; it is passed with the
     * next thread_replay call and then reset to empty.
     */
    private String addon_json = "";
    private String gameId, gameName, gameIcon, gameUrl;
    private String postContent;
    private boolean keepState = false;
    /**
     * Counts replies sent from this screen; setBackInfo returns it to the caller as
     * "messageNumber".
     */
    private int addMessageNumber = 0;
    /**
     * Last package the page asked about or acted on; while it is non-empty, onResume reloads the
     * page so the page can redraw that app's download or install state.
     */
    private String installPackageName = "";
    public static final String GAME_NAME = "gameName";
    public static final String GAME_ICON = "gameIcon";
    public static final String GAME_URL = "gameUrl";
    public static final String GAME_ID = "gameID";
    public static final String POST_CONTENT = "postContent";

    /**
     * Builds the launch intent: gameUrl is the page loaded, gameId is sent as "tid" in the collect
     * request and used in share messages, and postContent goes into the share message.
     */
    public static Intent newInstance(Context context, String gameName, String gameIcon, String gameUrl, String gameId, String postContent) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra(PostDetailActivity.GAME_NAME, gameName);
        intent.putExtra(PostDetailActivity.GAME_ICON, gameIcon);
        intent.putExtra(PostDetailActivity.GAME_URL, gameUrl);
        intent.putExtra(PostDetailActivity.GAME_ID, gameId);
        intent.putExtra(PostDetailActivity.POST_CONTENT, postContent);
        return intent;
    }

    /**
     * Same rule as the WebView key listener and setGoBack: step back in page history and call the
     * page's postinfo(), otherwise report the reply count and close.
     */
    @Event(R.id.backIv)
    private void onBackClick(View v) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            webView.loadUrl("javascript:postinfo()");
        } else {
            setBackInfo();
            finish();
        }
    }

    @Event(R.id.sendPostTv)
    private void onBottomClick(View v) {

    }

    /**
     * Reply flow: with no stored "userInfo" the user is asked to log in, otherwise an input dialog
     * opens and its text is sent to the page's thread_replay together with userInfo and
     * addon_json. seThreadReplyInfo also calls this with a null view.
     */
    @Event(R.id.commentsContentTv)
    private void onCommentsContentClick(View v) {
        final String userInfo = SPHelper.readString(PostDetailActivity.this, "userInfo");
        LogUtil.d("写评论:" + userInfo);
        if (StringHelper.isEmpty(userInfo)) {
            HintDialogFragment dialogFragment = HintDialogFragment.newInstance(getString(R.string.dialog_title_hint), getString(R.string.dialog_login), getString(R.string.dialog_yes_login), getString(R.string.dialog_no_cancel));
            dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
                @Override
                public void onFragmentYesInteraction(HintDialogFragment fragment) {
                    fragment.dismiss();
                    // This login is started without a request code, so onActivityResult does not
                    // call download_complete afterwards, unlike showLoginDialog, which uses
                    // request code 1.
                    startActivity(WebViewActivity.newInstance(PostDetailActivity.this, getString(R.string.title_login), UrlHelper.LOGIN_URL));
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
            InputDialogFragment dialogFragment = InputDialogFragment.newInstance();
            dialogFragment.setListener(new InputDialogFragment.OnFragmentInteractionListener() {
                @Override
                public void onFragmentSendInteraction(InputDialogFragment fragment, String sendContent) {
                    fragment.dismiss();
                    // The typed text is quoted as a JS string literal so quotes in it cannot break the call
                    webView.loadUrl("javascript:thread_replay('" + userInfo + "'," + JSONObject.quote(sendContent) + ",'" + addon_json + "')");
                    // Cleared right after sending so the extra data is attached to one reply only.
                    addon_json = "";
                    addMessageNumber++;
                }
            });
            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
        }
    }

    /**
     * Asks the page to scroll to its comment area; any exception from the call is swallowed so the
     * tap never crashes the screen.
     */
    @Event(R.id.slidingToCommentLl)
    private void onSlidingToCommentClick(View v) {
        try {
            webView.loadUrl("javascript:click_scroll()");
        } catch (Exception e) {

        }

    }

    @Event(R.id.collectionLl)
    private void onCollectionClick(View v) {
        String userInfo = SPHelper.readString(PostDetailActivity.this, "userInfo");
        if (!StringHelper.isEmpty(userInfo)) {
            if (keepState) {
                showLoadingDialog("取消收藏中");
                httpRequest(setHttpCollectParams(false));
            } else {
                showLoadingDialog("添加收藏中");
                httpRequest(setHttpCollectParams(true));
            }
        } else {
            showLoginDialog();
        }

    }

    /**
     * Shares with the current game fields, which setPostInfo may have replaced since launch; if
     * building the image from gameIcon throws, the launcher icon is used instead.
     */
    @Event(R.id.shareLl)
    private void onShareClick(View v) {
        Intent intent = PickContactNoCheckboxActivity.newInstance(PostDetailActivity.this, ShareUtils.getShareMessage(gameId, gameUrl, gameIcon, gameName, postContent, ""));
        UMImage umImage;
        try {
            umImage = new UMImage(PostDetailActivity.this, gameIcon);
        } catch (Exception e) {
            umImage = new UMImage(PostDetailActivity.this, R.drawable.ic_launcher);
        }
        ShareUtils.showShareView(PostDetailActivity.this, x.app().getString(R.string.app_name), gameName, gameUrl, umImage, gameId, intent);
    }

    /**
     * Order matters: iniMembers must create m_myChromeClient before getIntentData, because
     * initWebView hands it to setWebChromeClient and onBackPressed relies on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniMembers();
        getIntentData(getIntent());
    }

    /**
     * While a video is full screen, Back only leaves full screen; otherwise the reply count is set
     * as the result before the default finish.
     */
    @Override
    public void onBackPressed() {
        if (m_myVideoView != null) {
            m_myChromeClient.onHideCustomView();
        } else {
            setBackInfo();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs from onCreate and again from onNewIntent, so each new intent re-registers the
     * listeners, replaces the game fields, reattaches the clients and loads the new URL.
     */
    public void getIntentData(Intent intent) {
        App.getInstance().addDownloadManagerListener(this);
        App.getInstance().addAppInstallListener(this);
        gameName = intent.getStringExtra(GAME_NAME);
        gameUrl = intent.getStringExtra(GAME_URL);
        gameId = intent.getStringExtra(GAME_ID);
        gameIcon = intent.getStringExtra(GAME_ICON);
        postContent = intent.getStringExtra(POST_CONTENT);
        titleTv.setText(gameName);
        iniWebViewEvent();
        initWebView(gameUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getIntentData(intent);
    }

    /**
     * Blanking the page and detaching both clients before destroy drops the WebView's ties to this
     * activity; webView is then null, which the null checks in onResume, onPause and onBackClick
     * rely on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().removeDownloadManagerListener(this);
        App.getInstance().removeAppInstallListener(this);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            // 销毁前先加载空白页，断开页面对webview的引用
            webView.loadUrl("about:blank");
            //停止加载
            webView.stopLoading();
            //释放资源
            webView.setWebChromeClient(null);//webChromeClient属性webView与Activity内存泄露；
            webView.setWebViewClient(null);//webViewClient属性webView与Activity内存泄露；
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Handles request outcomes. MSG_WHAT_ERROR with arg1 0 shows msg.obj alone; with, say, arg1 5
     * and text "busy" the toast is "errorCode:5", a tab, then "errorMsg:busy". MSG_WHAT_DATA shows
     * the reply's "msg", stores content.collect_count as "keepNumber", then flips keepState and
     * redraws the icon.
     */
    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what) {
            case MSG_WHAT_NETWORK_ERROR:
                dismissLoadingDialog();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_ERROR:
                dismissLoadingDialog();
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    String error = "errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString();
                    showToast(error);
                }
                break;
            case MSG_WHAT_DATA:
                dismissLoadingDialog();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.obj.toString());
                    showToast(jsonObject.getString("msg"));
                    // Inner try keeps a reply without "content" or "collect_count" from stopping
                    // the toggle; only an unparsable reply or one missing "msg" leaves keepState
                    // unchanged and shows the retry toast.
                    try {
                        JSONObject content = jsonObject.getJSONObject("content");
                        int collect_count = content.getInt("collect_count");
                        SPHelper.saveInt(PostDetailActivity.this, "keepNumber", collect_count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    keepState = !keepState;
                    initCollection();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("请求出错，请稍后重试");
                }


                break;
        }
    }

    /**
     * Picks the highlighted icon when collected and the plain one otherwise.
     */
    private void initCollection() {
        if (keepState) {
            collectionIv.setBackgroundResource(R.mipmap.collection_hover);
        } else {
            collectionIv.setBackgroundResource(R.mipmap.collection);
        }
    }

    /**
     * Fetches the views that switchVideoPlayFullScreen and MyChromeClient use;
     * m_layout_PostDetailLayout is found by the same id as postDetailBottomLl.
     */
    private void iniView() {
        m_layoutWebViewContainer = (FrameLayout) findViewById(R.id.id_layout_container);
        m_layout_titleBar = (LinearLayout) findViewById(R.id.id_layout_title_bar);
        m_layout_PostDetailLayout = (LinearLayout) findViewById(R.id.postDetailBottomLl);
    }

    private void iniMembers() {
        m_myChromeClient = new MyChromeClient(this);
    }

    /**
     * Handles Back while the WebView has focus, with the same rule as onBackClick.
     */
    private void iniWebViewEvent() {
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is acted on, so one press does not go back twice (down and up);
                // returning true consumes the key so onBackPressed does not run for it as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只处理down事件
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                            webView.loadUrl("javascript:postinfo()");
                        } else {
                            setBackInfo();
                            finish();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Result for the caller: RESULT_OK with "messageNumber", e.g. 2 after two replies were sent
     * here.
     */
    private void setBackInfo() {
        Intent intent = new Intent();
        intent.putExtra("messageNumber", addMessageNumber);
        setResult(RESULT_OK, intent);
    }


    /**
     * JavaScript must be on for the "control" bridge and for every "javascript:" call this class
     * makes; caching is off, so each load fetches the page again. The first load also carries
     * getWebHeader headers.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView(String detailUrl) {
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(false);
        ws.setLoadWithOverviewMode(true);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setGeolocationEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new JSInterface(), "control");
        webView.setWebChromeClient(m_myChromeClient);
        webView.setWebViewClient(new MyWebClientView());
        webView.loadUrl(detailUrl, getWebHeader());
    }

    /**
     * Only ACTION_PACKAGE_ADDED is passed on; the page gets the package name through apk_isok.
     */
    @Override
    public void onAppInstalled(String strAction, String strPackageName) {
        if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
            webView.loadUrl("javascript:apk_isok('" + strPackageName + "')");
        }
    }

    /**
     * Maps the finished download id to a package; a null result means no package is linked to that
     * id, and the page is not told.
     */
    @Override
    public void onDownloadComplete(CDownloadTaskInfo downloadTaskInfo) {
        String strPackageName = CCommunityApkCatcher.getDownloadTaskPackage(this, downloadTaskInfo.id);
        if (strPackageName != null) {
            webView.loadUrl("javascript:apk_isok('" + strPackageName + "')");
        }
    }

    /**
     * Body for the collect request: "tid" is gameId, "name" is gameName, and "flag" is "1" to add
     * or "0" to remove.
     */
    private RequestParams setHttpCollectParams(boolean collect) {
        RequestParams params = new RequestParams(UrlHelper.COLLECT_POST_URL);
        params.addBodyParameter("tid", gameId);
        params.addBodyParameter("name", gameName);
        int flag = 0;
        if (collect) {
            flag = 1;
        }
        params.addBodyParameter("flag", String.valueOf(flag));
        return params;
    }

    /**
     * Starts login with request code 1, which onActivityResult matches to call the page's
     * download_complete with the new login info.
     */
    private void showLoginDialog() {
        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app().getString(R.string.dialog_title_hint), x.app().getString(R.string.dialog_login), x.app().getString(R.string.dialog_yes_login), x.app().getString(R.string.dialog_no_cancel));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                startActivityForResult(WebViewActivity.newInstance(PostDetailActivity.this, getString(R.string.title_login), UrlHelper.LOGIN_URL), 1);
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
     * Dialog on the page's behalf: Yes calls the page function named funcName with no arguments;
     * No only closes the dialog.
     */
    private void myHintDialog(String title, String content, String yesText, String noText, final String funcName) {
        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(title, content, yesText, noText);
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

    /**
     * Share results are forwarded to UMShareAPI first; after a login started by showLoginDialog,
     * the fresh "userInfo" is handed to the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(PostDetailActivity.this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            String userInfo = SPHelper.readString(PostDetailActivity.this, "userInfo");
            webView.loadUrl("javascript:download_complete('" + userInfo + "')");
        }
    }

    /**
     * Pairs with onPause to restart the WebView and its timers; a stored installPackageName forces
     * a reload, so after returning from an installer or a launched app the page can query
     * getDownloadState again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            if (!StringHelper.isEmpty(installPackageName)) {
                webView.reload();//刷新界面
            }
        }
    }

    /**
     * pauseTimers pauses JavaScript timers for all WebViews in the process, so onResume must call
     * resumeTimers; video_pause() also tells the page to stop its video.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        if (webView != null) {
            webView.loadUrl("javascript:video_pause()");
        }
    }

    /**
     * Entering full screen hides the progress bar, title bar and bottom bar and sets
     * hide-navigation and fullscreen flags on a black video view; leaving shows them again and
     * clears those flags.
     */
    private void switchVideoPlayFullScreen(boolean bFullScreen, View videoView) {
        if (bFullScreen) {
            progressbar.setVisibility(View.GONE);
            m_layout_titleBar.setVisibility(View.GONE);
            m_layout_PostDetailLayout.setVisibility(View.GONE);
            // 隐藏状态栏
            if (videoView != null) {
                videoView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), android.R.color.black));
                videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            progressbar.setVisibility(View.VISIBLE);
            m_layout_titleBar.setVisibility(View.VISIBLE);
            m_layout_PostDetailLayout.setVisibility(View.VISIBLE);
            // 显示状态栏
            if (videoView != null) {
                videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Chrome client that swaps the WebView for a page's full-screen video view and drives the load
     * progress bar.
     */
    public class MyChromeClient extends WebChromeClient {
        private Activity m_associateActivity = null;

        public MyChromeClient(Activity activity) {
            m_associateActivity = activity;
        }

        /**
         * A second request while one video is already full screen is refused at once through its
         * callback, so the container never holds two custom views.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (m_myVideoView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The WebView is taken out so the video view fills the container alone; the callback
            // is kept for onHideCustomView.
            m_layoutWebViewContainer.removeView(webView);
            m_layoutWebViewContainer.addView(view);
            m_myVideoView = view;
            m_myVideoViewCallBack = callback;
            switchVideoPlayFullScreen(true, m_myVideoView);
        }

        /**
         * Undoes onShowCustomView: restore the bars, swap the WebView back in, then tell the
         * WebView through the stored callback that the custom view is gone.
         */
        @Override
        public void onHideCustomView() {
            if (m_myVideoView != null) {
                switchVideoPlayFullScreen(false, m_myVideoView);
                m_layoutWebViewContainer.removeView(m_myVideoView);
                m_myVideoView = null;
                m_layoutWebViewContainer.addView(webView);
                m_myVideoViewCallBack.onCustomViewHidden();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Hidden at 100 percent and shown again as soon as a later load reports lower progress.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressbar.setVisibility(View.GONE);
            } else {
                if (progressbar.getVisibility() == View.GONE) {
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    public class MyWebClientView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 其他网站的链接交给系统浏览器打开，不在带有js接口和请求头的webview中加载
            if (!UrlHelper.isAppHost(url)) {
                UrlHelper.openOutside(PostDetailActivity.this, url);
                return true;
            }
            // Links to app hosts are loaded here with getWebHeader headers, and returning true
            // keeps the WebView from loading the same URL again itself.
            view.loadUrl(url, getWebHeader());
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();// 证书无效时不继续加载
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * After every finished page, including pages reached by in-app links or going back, the
         * page's myFunction, video_play and gameiscollect are called in that order.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.loadUrl("javascript:myFunction()");
            webView.loadUrl("javascript:video_play()");
            webView.loadUrl("javascript:gameiscollect()");
        }
    }

    /**
     * Methods the page calls through the "control" object. They run on a WebView background
     * thread, so those that touch views or start dialogs post to the UI thread; getter-style
     * methods return their value straight to the page.
     */
    public class JSInterface {
        @JavascriptInterface
        public void setActivityTitle(final String title) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    titleTv.setText(title);
                }
            });
        }

        @JavascriptInterface
        public void setUidAndName(String info) {
        }

        /**
         * Empty or null text shows no toast.
         */
        @JavascriptInterface
        public void setToastContent(final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!StringHelper.isEmpty(content)) {
                        showToast(content);
                    }
                }
            });
        }

        /**
         * Lets the page trigger the same back handling as the Back key and the back button.
         */
        @JavascriptInterface
        public void setGoBack() {
            webView.post(new Runnable() {
                @Override
                public void run() {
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

        /**
         * Closes the screen at once, even with page history left, after setting the reply count as
         * the result.
         */
        @JavascriptInterface
        public void setExit() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    setBackInfo();
                    finish();
                }
            });
        }

        /**
         * Share started by the page with its own texts and links; the image is always the launcher
         * icon, and extend takes the place gameId has in onShareClick.
         */
        @JavascriptInterface
        public void onShare(final String text, final String targetUrl, final String extend, final String fid, final String gameUrl, final String gameIcon, final String postTitle, final String postContent, final String videoUrl) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = PickContactNoCheckboxActivity.newInstance(PostDetailActivity.this, ShareUtils.getShareMessage(fid, gameUrl, gameIcon, postTitle, postContent, videoUrl));
                    UMImage umImage = new UMImage(PostDetailActivity.this, R.drawable.ic_launcher);
                    ShareUtils.showShareView(PostDetailActivity.this, x.app().getString(R.string.app_name), text, targetUrl, umImage, extend, intent);
                }
            });
        }

        /**
         * Reports this app's version name, or "1.0" when no package info is found.
         */
        @JavascriptInterface
        public String getCurrentVersionName() {
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(PostDetailActivity.this, getPackageName());
            return (apkInfo == null) ? "1.0" : apkInfo.getVersionName();
        }

        @JavascriptInterface
        public String getCustomDeviceIdForAndroid() {
            return App.getInstance().getCustomDeviceId();
        }

        /**
         * Stores the page's extra reply data and opens the reply flow; if the user is not logged
         * in, it stays stored until the next reply is sent.
         */
        @JavascriptInterface
        public void seThreadReplyInfo(final String addon_json) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PostDetailActivity.this.addon_json = addon_json;
                    onCommentsContentClick(null);
                }
            });
        }

        /**
         * All three values must be non-empty, or a retry toast is shown. Without Wi-Fi a
         * confirmation dialog decides about the download; on Wi-Fi it starts at once, and
         * installPackageName is set so onResume later reloads the page.
         */
        @JavascriptInterface
        public void onStartDownload(final String appName, final String packageName, final String apkUrl) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!StringHelper.isEmpty(appName) && !StringHelper.isEmpty(packageName) && !StringHelper.isEmpty(apkUrl)) {
                        installPackageName = packageName;
                        if (!Connectivities.isWifiConnected(PostDetailActivity.this)) {
                            DownloadDialogManager.showDownloadHintDialog(PostDetailActivity.this, webView, appName, packageName, apkUrl);
                        } else {
                            CCommunityApkCatcher.startApkCatcher(PostDetailActivity.this, appName, packageName, apkUrl);
                        }
                    } else {
                        showToast("未找到相关数据，请稍候重试");
                    }

                }
            });
        }

        /**
         * Download state code, computed on the bridge thread: 3 installed, 1 downloading, 2 file
         * downloaded, 10 failed task, 0 otherwise. Example: package "a.b" has no task (id -1) but
         * DOWNLOAD_APK_PATH/a.b.apk exists, so 2 is returned; if that file is missing, 0.
         */
        @JavascriptInterface
        public int getDownloadState(final String packageName) {
            installPackageName = packageName;
            int iRet = 0;
            // 已经安装的应用
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(PostDetailActivity.this, packageName);
            if (apkInfo != null && apkInfo.isExist()) {
                // 已经安装成功了
                iRet = 3; // 3. 已经安装成功
            } else {
                // 未安装成功
                long lId = CCommunityApkCatcher.getDownloadTaskId(PostDetailActivity.this, packageName);
                if (lId == -1) {
                    // 无该下载任务
                    String strDestApk = FileHelper.DOWNLOAD_APK_PATH + File.separator + packageName + ".apk";
                    boolean bExist = FileHelper.fileIsExists(strDestApk);
                    if (bExist) {
                        iRet = 2; // 2. 下载完成
                    } else {
                        iRet = 0; // 0. 下载失败
                    }
                } else {
                    // Statuses other than running, successful and failed, such as pending or
                    // paused, leave iRet at 0.
                    int iStatus = CCommunityApkCatcher.queryStatus(PostDetailActivity.this, lId);
                    switch (iStatus) {
                        case DownloadManager.STATUS_RUNNING:                    // 正在下载
                            iRet = 1; // 1. 正在下载
                            break;
                        // A successful task still counts as 0 when the apk file is no longer at
                        // the expected path.
                        case DownloadManager.STATUS_SUCCESSFUL: {               // 下载完成
                            String strDestApk = FileHelper.DOWNLOAD_APK_PATH + File.separator + packageName + ".apk";
                            boolean bExist = FileHelper.fileIsExists(strDestApk);
                            if (bExist) {
                                iRet = 2; // 2. 下载完成
                            } else {
                                iRet = 0; // 0. 下载失败
                            }
                        }
                        break;
                        case DownloadManager.STATUS_FAILED:                     // 下载失败
                            iRet = 10; // 10. 可以删除
                            break;
                    }
                }
            }
            return iRet;
        }

        /**
         * Remembering the package makes onResume reload the page after the installer returns.
         */
        @JavascriptInterface
        public void openInstall(final String packageName) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    installPackageName = packageName;
                    CCommunityApkCatcher.resolveApkInstallation(PostDetailActivity.this, packageName);
                }
            });
        }

        /**
         * Remembering the package makes onResume reload the page when the user comes back from the
         * launched app.
         */
        @JavascriptInterface
        public void startApp(final String packageName) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    installPackageName = packageName;
                    FileHelper.LaunchApp(PostDetailActivity.this, packageName);
                }
            });
        }

        /**
         * Returns the stored login info as the page's view of the current user.
         */
        @JavascriptInterface
        public String getUserInfo() {
            return SPHelper.readString(PostDetailActivity.this, "userInfo");
        }

        /**
         * Delegates to the activity's dialog, so a successful login ends in download_complete
         * through request code 1.
         */
        @JavascriptInterface
        public void showLoginDialog() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PostDetailActivity.this.showLoginDialog();
                }
            });
        }

        /**
         * 0 means not collected; any other value, e.g. 2, means collected.
         */
        @JavascriptInterface
        public void setKeepState(final int state) {
            LogUtil.d("=====state=====" + state);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (state == 0) {
                        keepState = false;
                    } else {
                        keepState = true;
                    }
                    initCollection();

                }
            });
        }

        /**
         * The count is hidden when empty or "0"; the text is set in every case.
         */
        @JavascriptInterface
        public void setCommentNumber(final String number) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (StringHelper.isEmpty(number) || number.equals("0")) {
                        commentNumberTv.setVisibility(View.GONE);
                    } else {
                        commentNumberTv.setVisibility(View.VISIBLE);
                    }
                    commentNumberTv.setText(number);
                }
            });
        }

        @JavascriptInterface
        public String getUserMD5() {
            return StringHelper.setUserMD5JsonForWeb(PostDetailActivity.this);
        }

        /**
         * Replaces the fields used by sharing and the collect request and shows the bottom bar,
         * which the page sends once it knows the post.
         */
        @JavascriptInterface
        public void setPostInfo(final String postName, final String postIcon, final String postUrl, final String postId) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    gameName = postName;
                    gameIcon = postIcon;
                    gameUrl = postUrl;
                    gameId = postId;
                    postDetailBottomLl.setVisibility(View.VISIBLE);
                    LogUtil.d(gameName + ";\n" + gameIcon + ";\n" + gameUrl + ";\n" + gameId);
                }
            });

        }

        /**
         * Replaces the text used in share messages from onShareClick.
         */
        @JavascriptInterface
        public void setPostContent(final String postContent) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PostDetailActivity.this.postContent = postContent;
                }
            });

        }

        /**
         * Builds a PostInfo from the page's values and opens the game detail screen.
         */
        @JavascriptInterface
        public void goToGameDetailActivity(final String fid, final String gameName, final String url, final String icon, final String follow, final String announcement, final String pkg) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PostInfo postInfo = new PostInfo();
                    postInfo.setFid(fid);
                    postInfo.setName(gameName);
                    postInfo.setGameUrl(url);
                    postInfo.setIcon(icon);
                    postInfo.setGameFollowNum(follow);
                    postInfo.setGameAnnouncement(announcement);
                    postInfo.setPkg(pkg);
                    LogUtil.d(postInfo.toString());
                    startActivity(GameDetailActivity.newInstance(PostDetailActivity.this, postInfo));
                }
            });

        }

        /**
         * cType 0 opens another post detail and 1 a video post; other values do nothing. Either
         * screen gets "查看详情" as its post content.
         */
        @JavascriptInterface
        public void lookOtherPostDetail(int cType, String videoThumbnail, String videoUrl, String subject, String gameIcon, String detailUrl, String tid) {
            if (cType == 0) {
                // 正常的点击链接事件
                startActivity(newInstance(PostDetailActivity.this, subject, gameIcon, detailUrl, tid, "查看详情"));
            } else if (cType == 1) {
                // 点击的视频事件
                startActivity(PostDetailToVideoActivity.newInstance(PostDetailActivity.this, subject, gameIcon, detailUrl, tid, "查看详情", videoUrl));
            }

        }

        /**
         * True on any network type string other than "WIFI", meaning the page should ask before
         * playing video.
         */
        @JavascriptInterface
        public boolean isShowDialogForVideo() {
            String networkType = NetUtils.getNetworkType(PostDetailActivity.this);
            boolean showDialog;
            if (networkType.equals("WIFI")) {
                showDialog = false;
            } else {
                showDialog = true;
            }
            return showDialog;
        }

        /**
         * Shows myHintDialog on the UI thread, so that Yes runs the named page function.
         */
        @JavascriptInterface
        public void showHintDialog(final String title, final String content, final String yesText, final String noText, final String funcName) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PostDetailActivity.this.myHintDialog(title, content, yesText, noText, funcName);
                }
            });

        }
    }

}
