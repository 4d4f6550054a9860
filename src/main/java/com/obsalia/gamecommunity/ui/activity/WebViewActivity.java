/*
 * Hosts a web page in a WebView and connects it to native features of the app. The caller builds
 * the Intent with newInstance. onCreate registers the activity with App's install and download
 * listeners, then loads the URL with the headers from getWebHeader. Scripts in the page call the
 * JSInterface object to set the title, sign in the chat user, share, check and start APK
 * downloads, install or launch games, and open native detail screens. Most of those calls post
 * their work to the WebView's UI queue. When a package is installed or a download completes, the
 * page's apk_isok function is called. installPackageName, set by the download-related bridge
 * calls, makes onResume reload the page. A login/register switch link is shown or hidden depending
 * on whether the current URL contains the login or register URL.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.chat.db.DemoDBManager;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.listener.IAppInstallListener;
import com.obsalia.gamecommunity.listener.IDownloadManagerComplete;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.DownloadDialogManager;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.Connectivities;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.ShareUtils;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.io.File;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 加载H5页面的WebViewActivity
 */
@ContentView(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity implements IAppInstallListener, IDownloadManagerComplete {

    /**
     * onDestroy destroys this WebView and sets the field to null, which is why later callbacks
     * check it for null.
     */
    @ViewInject(R.id.webView)
    private WebView webView;

    /**
     * Shows load progress; it is hidden when progress reaches 100 and shown again when a new load
     * reports lower progress.
     */
    @ViewInject(R.id.webViewPb)
    private ProgressBar progressbar;

    @ViewInject(R.id.titleTv)
    private TextView titleTv;

    /**
     * otherTv and otherLl form the switch link: it reads "register" on the login page and "login"
     * on the register page, and it is invisible on any other page.
     */
    @ViewInject(R.id.otherTv)
    private TextView otherTv;

    @ViewInject(R.id.otherLl)
    private LinearLayout otherLl;

    /**
     * Extra keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_PARAM_TITLE = "title";
    private static final String ARG_PARAM_DETAIL_URL = "detailUrl";
    //记录当前下载的游戏包名
    private String installPackageName = "";

    /**
     * Builds an explicit Intent for this activity. detailUrl must not be null, because onCreate
     * calls contains on it straight away.
     */
    public static Intent newInstance(Context context, String title, String detailUrl) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra(ARG_PARAM_TITLE, title);
        intent.putExtra(ARG_PARAM_DETAIL_URL, detailUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(ARG_PARAM_TITLE);
        String url = getIntent().getStringExtra(ARG_PARAM_DETAIL_URL);
        titleTv.setText(title);
        // The login check runs first, so a URL that contains both the login and the register URL
        // shows the "register" link.
        if (url.contains(UrlHelper.LOGIN_URL)) {
            otherLl.setVisibility(View.VISIBLE);
            otherTv.setText(getString(R.string.register));
        } else if (url.contains(UrlHelper.REGISTER_URL)) {
            otherLl.setVisibility(View.VISIBLE);
            otherTv.setText(getString(R.string.login));
        } else {
            otherLl.setVisibility(View.INVISIBLE);
        }
        // These listeners are removed in onDestroy, so install and download events reach this page
        // only while the activity is alive.
        App.getInstance().addAppInstallListener(this);
        App.getInstance().addDownloadManagerListener(this);
        initWebView(url);
    }

    /**
     * Settings, the JS bridge, both clients and the key listener are all set before the first
     * loadUrl, so the very first page already has them.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView(String detailUrl) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);//设置是否支持变焦缩放
        webSettings.setLoadWithOverviewMode(true);//缩放直至全屏拉伸
        webSettings.setJavaScriptEnabled(true);//设置是否支持js脚本
        webSettings.setGeolocationEnabled(true);//设置是否开启定位功能
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置是否开启不开启缓存
        // Page scripts reach the bridge methods through a global object named control, for example
        // control.setActivityTitle(...).
        webView.addJavascriptInterface(new JSInterface(), "control");//初始化JS交互接口内容
        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is granted only when UrlHelper.isAppHost accepts the origin. The
                // third argument, false, means the decision is not kept, so each request asks
                // again.
                callback.invoke(origin, UrlHelper.isAppHost(origin), false);//只允许应用自己服务器的页面定位
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                // The view updates are posted to the WebView's queue. At 100 the switch link is
                // worked out again from the current URL, because the page may have moved between
                // the login and register pages.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newProgress == 100) {
                            progressbar.setVisibility(View.GONE);
                            try {
                                if (webView.getUrl().contains(UrlHelper.LOGIN_URL)) {
                                    otherLl.setVisibility(View.VISIBLE);
                                    otherTv.setText(getString(R.string.register));
                                } else if (webView.getUrl().contains(UrlHelper.REGISTER_URL)) {
                                    otherLl.setVisibility(View.VISIBLE);
                                    otherTv.setText(getString(R.string.login));
                                } else {
                                    otherLl.setVisibility(View.INVISIBLE);
                                }

                            } catch (Exception e) {
                                // If reading the current URL fails, for example because getUrl
                                // gives null, the switch link is simply hidden.
                                otherLl.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Shows the bar again when a new load starts after the previous one
                            // finished and hid it.
                            if (progressbar.getVisibility() == View.GONE)
                                progressbar.setVisibility(View.VISIBLE);
                            progressbar.setProgress(newProgress);
                        }
                    }
                });
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //其他网站的链接交给系统浏览器打开，不在带有js接口和请求头的WebView中加载
                if (!UrlHelper.isAppHost(url)) {
                    UrlHelper.openOutside(WebViewActivity.this, url);
                    // Returning true stops the WebView from loading the outside link itself.
                    return true;
                }
                //本站的URL在该WebView里带上请求头加载
                view.loadUrl(url, getWebHeader());
                // Returning true here as well stops the WebView from loading the URL a second time
                // without the headers added on the line above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();//证书校验失败时不继续加载
            }

        });
        // Back goes one step back in the page history, except on the login and register pages.
        // There, and when there is no history, returning false passes the key on, so the activity
        // handles it and normally closes.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    //捕获事件是他的监听的键位的整数值 && 用户点击按键的动作为按下
                    if (webView != null && webView.canGoBack() && !webView.getUrl().contains(UrlHelper.LOGIN_URL)
                            && !webView.getUrl().contains(UrlHelper.REGISTER_URL)) {
                        //加载的页面有上一级页面
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }

        });
        // The first page is loaded with the same headers that shouldOverrideUrlLoading adds to
        // in-site links.
        webView.loadUrl(detailUrl, getWebHeader());
    }

    /**
     * Only package additions are sent to the page; other actions such as removals are ignored. The
     * page's apk_isok receives the package name so it can update that game's state.
     */
    @Override
    public void onAppInstalled(String strAction, String strPackageName) {
        if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
            webView.loadUrl("javascript:apk_isok('" + strPackageName + "')");
        }
    }

    @Override
    public void onDownloadComplete(CDownloadTaskInfo downloadTaskInfo) {
        // The package name is looked up from the download id. A null result means the catcher does
        // not know that download, so the page is not told.
        String strPackageName = CCommunityApkCatcher.getDownloadTaskPackage(this, downloadTaskInfo.id);
        if (strPackageName != null) {
            webView.loadUrl("javascript:apk_isok('" + strPackageName + "')");
        }
    }

    /**
     * 处理js端同步数据
     */
    public class JSInterface {

        /**
         * Bridge methods run on a WebView background thread, not the UI thread. That is why
         * methods that touch views post their work to webView.
         */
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
        public void setUidAndName(final String userInfo) {
            try {
                // Posts to the UI thread because the loading dialog is shown there. login closes
                // this activity if sign-in succeeds.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog("同步信息中，请稍候");
                        LogUtil.d("setUidAndName:" + userInfo);
                        login(userInfo);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setToastContent(final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Empty or missing text shows no toast.
                    if (!StringHelper.isEmpty(content)) {
                        showToast(content);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setGoBack() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the back key, this goes back even on the login and register pages,
                    // and it closes the activity once there is no history left.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setExit() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onShare(final String text, final String targetUrl, final String extend, final String fid, final String gameUrl,
                            final String gameIcon, final String postTitle, final String postContent, final String videoUrl) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Builds the contact-picker Intent with a share message made from the post
                    // fields. It is passed, together with the app name, text, link, launcher icon
                    // and extend value, to ShareUtils.showShareView.
                    Intent intent = PickContactNoCheckboxActivity.newInstance(WebViewActivity.this,
                            ShareUtils.getShareMessage(fid, gameUrl, gameIcon, postTitle, postContent, videoUrl));
                    UMImage umImage = new UMImage(WebViewActivity.this, R.drawable.ic_launcher);
                    ShareUtils.showShareView(WebViewActivity.this, x.app().getString(R.string.app_name),
                            text, targetUrl, umImage, extend, intent);
                }
            });
        }

        @JavascriptInterface
        public String getCurrentVersionName() {
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(
                    WebViewActivity.this, WebViewActivity.this.getPackageName());
            // Falls back to "1.0" when no package info is found for this app. The value goes
            // straight back to the script, on the bridge thread.
            if (apkInfo == null) {
                return "1.0";
            }
            return apkInfo.getVersionName();
        }

        @JavascriptInterface
        public String getCustomDeviceIdForAndroid() {
            // These getters return their values to the script synchronously: the custom device id,
            // the MD5 JSON from StringHelper, and the "userInfo" string saved by SPHelper.
            return App.getInstance().getCustomDeviceId();
        }

        @JavascriptInterface
        public String getUserMD5() {
            return StringHelper.setUserMD5JsonForWeb(WebViewActivity.this);
        }

        @JavascriptInterface
        public String getUserInfo() {
            return SPHelper.readString(WebViewActivity.this, "userInfo");
        }

        @JavascriptInterface
        public void onStartDownload(final String appName, final String packageName, final String apkUrl) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // All three values are required. If any is empty, a toast is shown and nothing
                    // is recorded or started.
                    if (StringHelper.isEmpty(appName) || StringHelper.isEmpty(packageName) || StringHelper.isEmpty(apkUrl)) {
                        showToast("未找到相关数据，请稍候重试");
                        return;
                    }
                    // The package is recorded before the download begins, so the page reloads when
                    // the user comes back to this activity.
                    installPackageName = packageName;
                    // On Wi-Fi the download starts at once. Otherwise DownloadDialogManager gets
                    // the same arguments to show a hint dialog first.
                    if (!Connectivities.isWifiConnected(WebViewActivity.this)) {
                        DownloadDialogManager.showDownloadHintDialog(WebViewActivity.this, webView,
                                appName, packageName, apkUrl);
                    } else {
                        CCommunityApkCatcher.startApkCatcher(WebViewActivity.this,
                                appName, packageName, apkUrl);
                    }
                }
            });
        }

        /**
         * Returns a state code to the script: 3 installed, 1 downloading, 2 APK file ready, 10
         * download failed, 0 otherwise. For example, a task whose status is successful but whose
         * file was deleted gives 0. Pending or paused tasks also give 0, because the switch only
         * sets a code for running, successful and failed.
         */
        @JavascriptInterface
        public int getDownloadState(final String packageName) {
            installPackageName = packageName;
            //首先查看本地安装APK中是否存在packageName
            int iRet = 0;
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(WebViewActivity.this, packageName);
            if (apkInfo != null && apkInfo.isExist()) {
                // An app counts as installed only when FileHelper returns info and isExist is
                // true.
                iRet = 3;
            } else {
                //没有安装状态下，在查看下载任务
                long lId = CCommunityApkCatcher.getDownloadTaskId(WebViewActivity.this, packageName);
                // -1 means there is no download task for this package. The code then checks only
                // whether the APK file exists at DOWNLOAD_APK_PATH/<package>.apk.
                if (lId == -1) {
                    String strDestApk = FileHelper.DOWNLOAD_APK_PATH
                            + File.separator + packageName + ".apk";
                    boolean bExist = FileHelper.fileIsExists(strDestApk);
                    if (bExist) {
                        iRet = 2;
                    } else {
                        iRet = 0;
                    }
                } else {
                    int iStatus = CCommunityApkCatcher.queryStatus(WebViewActivity.this, lId);
                    switch (iStatus) {
                        case DownloadManager.STATUS_RUNNING:
                            iRet = 1;
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            String strDestApk = FileHelper.DOWNLOAD_APK_PATH
                                    + File.separator + packageName + ".apk";
                            boolean bExist = FileHelper.fileIsExists(strDestApk);
                            if (bExist) {
                                iRet = 2;
                            } else {
                                iRet = 0;
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            iRet = 10;
                            break;
                    }
                }
            }
            return iRet;
        }

        @JavascriptInterface
        public void openInstall(final String packageName) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    installPackageName = packageName;
                    CCommunityApkCatcher.resolveApkInstallation(WebViewActivity.this, packageName);
                }
            });
        }

        @JavascriptInterface
        public void startApp(final String packageName) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    installPackageName = packageName;
                    // Records the package for the same reload on resume, then launches the
                    // installed app through FileHelper.
                    FileHelper.LaunchApp(WebViewActivity.this, packageName);
                }
            });
        }

        @JavascriptInterface
        public void goToGameDetailActivity(final String fid, final String gameName, final String url,
                                           final String icon, final String follow, final String announcement, final String pkg) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Copies the page's game fields into a PostInfo for GameDetailActivity. The
                    // follow count stays a String, as the page sends it.
                    PostInfo postInfo = new PostInfo();
                    postInfo.setFid(fid);
                    postInfo.setName(gameName);
                    postInfo.setGameUrl(url);
                    postInfo.setIcon(icon);
                    postInfo.setGameFollowNum(follow);
                    postInfo.setGameAnnouncement(announcement);
                    postInfo.setPkg(pkg);
                    LogUtil.d(postInfo.toString());
                    startActivity(GameDetailActivity.newInstance(WebViewActivity.this, postInfo));
                }
            });
        }

        @JavascriptInterface
        public void lookOtherPostDetail(final int postType, final String videoThumbnail, final String videoUrl,
                                        final String title, final String appUrl, final String detailUrl, final String tid) {
            // postType 0 opens the text post detail and 1 opens the video detail, which also gets
            // videoUrl. Any other type does nothing. Unlike the methods above, this one starts the
            // activity without posting first.
            if (postType == 0) {
                startActivity(PostDetailActivity.newInstance(WebViewActivity.this, title, appUrl, detailUrl,
                        tid, "查看详情"));
            } else if (postType == 1) {
                startActivity(PostDetailToVideoActivity.newInstance(WebViewActivity.this, title, appUrl, detailUrl,
                        tid, "查看详情", videoUrl));
            }
        }

    }

    /**
     * 登录环信账号
     *
     * @param userInfoStr
     */
    private void login(final String userInfoStr) {
        // Without a network the user gets a toast and no login is tried. An empty userInfoStr also
        // makes no login attempt.
        if (!EaseCommonUtils.isNetWorkConnected(this)) {
            showToast(R.string.network_isnot_available);
            return;
        }
        if (!StringHelper.isEmpty(userInfoStr)) {
            UserInfo userInfo = JsonHelper.jsonUserInfo(userInfoStr);
            final String currentPassword = "YOUR_IM_PASSWORD";
            // Closes the DemoDBManager database before signing in to EMClient with the uid parsed
            // from the JSON.
            DemoDBManager.getInstance().closeDB();
            EMClient.getInstance().login(userInfo.getUid(), currentPassword, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // On success, groups and conversations are loaded, App listeners get the raw
                    // user JSON, and RESULT_OK goes back to the caller before this screen closes.
                    dismissLoadingDialog();
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    App.getInstance().notifyLoginStateChangeListener(true, userInfoStr);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, final String message) {
                    // The error callback is switched to the UI thread before it hides the dialog
                    // and shows the failure message followed by the server's text.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                            showToast(getString(R.string.Login_failed) + message);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();//恢复WebView在onPause()中暂停所有Webview内容的定时器
            // No code here resets installPackageName, so after the first download, install or
            // launch action every resume reloads the page. That lets the page re-check install and
            // download states.
            if (!StringHelper.isEmpty(installPackageName)) {
                webView.reload();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();//暂停WebView的所有内容的定时器，可降低耗电量
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from App first, so install and download events no longer reach the WebView
        // that is about to be destroyed.
        App.getInstance().removeAppInstallListener(this);
        App.getInstance().removeDownloadManagerListener(this);

        dismissLoadingDialog();
        // The WebView is hidden, switched to a blank page, stopped and detached from both clients
        // before destroy. The field is then set to null, so later null checks skip it.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();//销毁webView
            webView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities started while sharing are forwarded to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Event(R.id.backIv)
    private void onBackClick(View view) {
        // Uses the same history rule as the back key, but closes the activity itself instead of
        // passing the event on.
        if (webView != null && webView.canGoBack() && !webView.getUrl().contains(UrlHelper.LOGIN_URL)
                && !webView.getUrl().contains(UrlHelper.REGISTER_URL)) {
            //加载的页面有上一级页面
            webView.goBack();
        } else {
            finish();
        }
    }

    @Event(R.id.otherLl)
    private void onOtherClick(View view) {
        // Reachable only while the link is visible. On the login page it opens the register page,
        // and on any other page it opens the login page, both with the web headers.
        if (webView.getUrl().contains(UrlHelper.LOGIN_URL)) {
            webView.loadUrl(UrlHelper.REGISTER_URL, getWebHeader());
        } else {
            webView.loadUrl(UrlHelper.LOGIN_URL, getWebHeader());
        }
    }

}
