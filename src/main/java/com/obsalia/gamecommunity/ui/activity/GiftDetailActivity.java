package com.obsalia.gamecommunity.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.GiftDialogFragment;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.ShareUtils;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 礼包详情
 */
@ContentView(R.layout.activity_gift_detail)
public class GiftDetailActivity extends BaseActivity implements GiftDialogFragment.OnFragmentInteractionListener {

    /**
     * Extra keys written by newInstance and read back by onCreate; both sides must use these same
     * constants.
     */
    private static final String APP_NAME = "appName";
    private static final String GIFT_NAME = "giftName";
    private static final String ICON_URL = "iconUrl";
    private static final String DETAIL_URL = "detailUrl";
    private static final String USAGE = "usage";
    private static final String GIFT_ID = "gftId";
    private static final String POSITION = "position";
    private static final String CODE ="code" ;

    private static final int MSG_WHAT_GIFT_ERROR = 100;
    private static final int MSG_WHAT_GIFT_DATA = 101;

    private String appName;
    private String giftName;
    private String iconUrl;
    private String detailUrl;
    private String usage;
    private String giftId;
    private String code;

    private int position;

    /**
     * Written on the UI thread by onPageStarted and read by bridge methods on the WebView's script
     * thread, so volatile makes the latest value visible there.
     */
    private volatile String pageUrl;

    @ViewInject(R.id.webViewPb)
    private ProgressBar progressbar;
    @ViewInject(R.id.webView)
    private WebView webView;
    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    @ViewInject(R.id.iconIv)
    private ImageView iconIv;
    @ViewInject(R.id.nameTv)
    private TextView nameTv;

    public static Intent newInstance(Context context, String giftId, String appName, String giftName, String iconUrl, String detailUrl, String usage,int position,String code) {
        Intent intent = new Intent(context, GiftDetailActivity.class);
        intent.putExtra(GIFT_ID, giftId);
        intent.putExtra(APP_NAME, appName);
        intent.putExtra(GIFT_NAME, giftName);
        intent.putExtra(ICON_URL, iconUrl);
        intent.putExtra(DETAIL_URL, detailUrl);
        intent.putExtra(USAGE, usage);
        intent.putExtra(POSITION,position);
        intent.putExtra(CODE,code);
        return intent;
    }

    @Event(R.id.backIv)
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Code lookup order: the code from the intent, then the code saved under giftId, and only when
     * both are empty a network request.
     */
    @Event(R.id.receiveTv)
    private void onReceiveClick(View view) {
        // A non-empty stored "userInfo" string counts as logged in; anything else opens the login
        // dialog instead.
        if (!StringHelper.isEmpty(SPHelper.readString(this, "userInfo"))) {
            if(StringHelper.isEmpty(code)){
                String code=SPHelper.readString(this,giftId);
                if (StringHelper.isEmpty(code)) {
                    showLoadingDialog("领取礼包中");
                    httpRequest(setHttpGiftParams(), MSG_WHAT_GIFT_DATA, MSG_WHAT_GIFT_ERROR);
                } else {
                    showGiftDialog(code);
                }
            }else {
                showGiftDialog(this.code);
            }
        } else {
            DialogHelper.showLoginDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appName = getIntent().getStringExtra(APP_NAME);
        giftName = getIntent().getStringExtra(GIFT_NAME);
        iconUrl = getIntent().getStringExtra(ICON_URL);
        detailUrl = getIntent().getStringExtra(DETAIL_URL);
        usage = getIntent().getStringExtra(USAGE);
        giftId = getIntent().getStringExtra(GIFT_ID);
        // -1 marks an intent without a position.
        position=getIntent().getIntExtra(POSITION,-1);
        code=getIntent().getStringExtra(CODE);

        titleTv.setText(appName);
        nameTv.setText(giftName);
        // Glide loads the icon as a bitmap, caches both source and resized images on disk, and
        // shows default_icon until the load finishes.
        Glide.with(this).load(iconUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_icon).into(iconIv);
        initWebView(detailUrl);
    }

    /**
     * Runs the base handling first, then reacts to the replies of the gift request started in
     * onReceiveClick.
     */
    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what){
            case MSG_WHAT_NETWORK_ERROR:
                dismissLoadingDialog();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_GIFT_ERROR:
                dismissLoadingDialog();
                // arg1 0 shows only the message text; otherwise both are shown, e.g. arg1 5 with
                // "busy" gives "errorCode:5", a tab, then "errorMsg:busy".
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            case MSG_WHAT_GIFT_DATA:
                dismissLoadingDialog();
                try {
                    // Expects {"msg": ..., "content": {"code": ...}}; msg is shown before content
                    // is read, and any missing key throws into the catch below.
                    JSONObject json = new JSONObject(msg.obj.toString());
                    showToast(json.getString("msg"));
                    JSONObject content = json.getJSONObject("content");
                    String code = content.getString("code");
                    if (!StringHelper.isEmpty(code)) {
                        // Saved under giftId so onReceiveClick can show this code later without
                        // asking the server again.
                        SPHelper.saveString(this, giftId, code);
                        if(position!=-1){
                            // giftId must parse as an integer here; if it does not, the exception
                            // reaches the catch below, after the code has already been saved.
                            App.getInstance().notifyGiftDataChangeListener(0,position,Integer.valueOf(giftId));
                        }
                        showGiftDialog(code);
                    } else {
                        showToast("请求出错，请稍后重试");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("请求出错，请稍后重试");
                }
                break;
        }
    }

    /**
     * The dialog receives the gift name, code and usage text and is tagged with its class's simple
     * name.
     */
    private void showGiftDialog(String code) {
        GiftDialogFragment fragment = GiftDialogFragment.newInstance(giftName, code, usage);
        fragment.show(getFragmentManager(), fragment.getClass().getSimpleName());
    }

    /**
     * Configures the view, its clients, the script bridge and back-key handling, then loads the
     * first page with headers.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView(String url) {
        WebSettings mWebSettings = webView.getSettings();
        // 设置WebView是否支持Zoom缩放
        mWebSettings.setBuiltInZoomControls(false);
        // 让WebView能够支持javaScript脚本
        mWebSettings.setLoadWithOverviewMode(true);
        // Scripts must run for the page to call the "control" bridge.
        mWebSettings.setJavaScriptEnabled(true);
        // Location requests are granted in onGeolocationPermissionsShowPrompt only to the app's own
        // server and refused to any other origin; the answer is not retained (third argument false).
        mWebSettings.setGeolocationEnabled(true);
        // Pages are always fetched from the network, never from the WebView cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Every page in this view can call JSInterface as window.control, which is why the
        // device-id and user getters check isDetailOrigin.
        webView.addJavascriptInterface(new JSInterface(), "control");
        webView.setWebChromeClient(new WebChromeClient() {
            //接收网页图标
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 只允许应用自己服务器的页面定位
                callback.invoke(origin, UrlHelper.isAppHost(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value shows it again if hidden and moves it,
                // e.g. 40 after a finished load makes it reappear at 40.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to another site goes to the system's browser, away from the bridge and
                // the headers.
                if (!UrlHelper.isAppHost(url)) {
                    UrlHelper.openOutside(GiftDetailActivity.this, url);
                    return true;
                }
                //本站的链接都带上请求头用webview打开
                view.loadUrl(url, getWebHeader());
                // Both branches return true, so the WebView never follows a link itself; same-host
                // links are reloaded through loadUrl so they carry the headers.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records each page start for isDetailOrigin.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load; no page with a bad certificate is shown.
                handler.cancel();
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's down event is handled; returning true consumes it while web
                // history remains, and false lets the activity handle back and close.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //点击手机上的返回键，返回上一层网页
                        if (webView != null) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });

        // The first page gets the same headers as later same-host links.
        webView.loadUrl(url, getWebHeader());
    }

    private boolean isDetailOrigin() {
        String current = pageUrl;
        if (current == null || detailUrl == null) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri detail = Uri.parse(detailUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(detail.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(detail.getScheme());
    }

    /**
     * No button type of the dialog triggers anything.
     */
    @Override
    public void onFragmentInteraction(GiftDialogFragment.ClickButton type) {
        switch (type) {
            default:
                break;
        }
    }

    /**
     * Page scripts call these methods off the UI thread, so each one that touches views or the
     * activity posts its work to the WebView's thread.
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
        public void setUidAndName(String userInfo) {
        }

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
         * Steps back in web history, and closes the activity once there is none.
         */
        @JavascriptInterface
        public void setGoBack() {
            webView.post(new Runnable() {
                @Override
                public void run() {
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

        /**
         * Builds an intent that carries a share message made from the post fields, then opens the
         * share panel with the app name, title, link, launcher icon, extend and that intent.
         */
        @JavascriptInterface
        public void onShare(final String title, final String url, final String extend,final String fid,final String gameUrl,final String gameIcon,
                            final String postTitle,final String postContent,final String videoUrl) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = PickContactNoCheckboxActivity.newInstance(GiftDetailActivity.this, ShareUtils.getShareMessage(fid,gameUrl,gameIcon,postTitle,postContent,videoUrl));
                    UMImage image = new UMImage(GiftDetailActivity.this, R.drawable.ic_launcher);
                    ShareUtils.showShareView(GiftDetailActivity.this, x.app().getString(R.string.app_name), title, url, image, extend, intent);
                }
            });
        }

        @JavascriptInterface
        public String getCurrentVersionName() {
            ApkInfo info = FileHelper.getAppInfoByPackageName(GiftDetailActivity.this, getPackageName());
            // "1.0" is returned when the package info cannot be read.
            return info == null ? "1.0" : info.getVersionName();
        }

        @JavascriptInterface
        public String getCustomDeviceIdForAndroid() {
            // Pages from any other origin receive null.
            if (!isDetailOrigin()) {
                return null;
            }
            return App.getInstance().getCustomDeviceId();
        }

        @JavascriptInterface
        public String getUserMD5() {
            if (!isDetailOrigin()) {
                return null;
            }
            return StringHelper.setUserMD5JsonForWeb(GiftDetailActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 将分享/授权结果交给友盟处理
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides and blanks the view, stops loading, detaches both clients, then destroys it; clearing
     * the field lets the back-key listener's null check skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    //设置http的请求参数
    private RequestParams setHttpGiftParams() {
        // The gift id is the only body parameter of the receive request.
        RequestParams params = new RequestParams(UrlHelper.GET_GIFT_URL);
        params.addBodyParameter("id", giftId);
        return params;
    }
}
