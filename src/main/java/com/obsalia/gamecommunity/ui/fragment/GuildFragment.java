/*
 * Shows the guild web page from UrlHelper.GUILD_URL in a WebView with JavaScript on, and exposes
 * JSInterface to page scripts under the name "control". The WebViewClient loads app-host links in
 * place, sends any other link to UrlHelper.openOutside, and records each page's URL in
 * currentPageUrl when loading starts. isGuildOrigin compares that URL with GUILD_URL, and the
 * JSInterface methods returning the device id or user check data return an empty string unless it
 * matches. The Chrome client drives the progress bar and answers geolocation prompts; the back key
 * walks the WebView history, and onDestroy tears the WebView down.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 使用webview加载公会页面
 */
public class GuildFragment extends BaseFragment {
    @ViewInject(R.id.webViewPb)
    private ProgressBar progressbar;
    @ViewInject(R.id.webView)
    private WebView webView;
    @ViewInject(R.id.backLl)
    private LinearLayout backLl;
    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    /**
     * Written on the UI thread in onPageStarted and read on the JavaScript bridge thread through
     * isGuildOrigin, so it is volatile to make the latest value visible across threads.
     */
    private volatile String currentPageUrl;

    public static GuildFragment newInstance(){
        return new GuildFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_guild, container, false);
        x.view().inject(this, view);

        // The back area is hidden but keeps its layout space, and the title starts as the guild
        // title until the page sets its own through setActivityTitle.
        backLl.setVisibility(View.INVISIBLE);
        titleTv.setText(getResources().getString(R.string.title_guild));

        initWebView(UrlHelper.GUILD_URL);

        return view;
    }

    @SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	private void initWebView(String detailUrl) {

        WebSettings ws = webView.getSettings();
        ws.setBuiltInZoomControls(false);//不使用内置缩放控件
        ws.setLoadWithOverviewMode(true);//以概览模式加载页面
        ws.setJavaScriptEnabled(true);
        ws.setGeolocationEnabled(true);//启用地理定位
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存加载
        //添加js与java交互
        webView.addJavascriptInterface(new JSInterface(),"control");
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

            }

            /**
             * 只授予应用自己服务器的页面地理定位权限
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // Grants the prompt only when the requesting origin is an app host; the false last
                // argument means the answer is not remembered, so each later prompt is decided
                // again.
                callback.invoke(origin, UrlHelper.isAppHost(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin,callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again if a previous load had
                // hidden it, so each new navigation gets a fresh bar.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if(progressbar.getVisibility()==View.GONE){
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 其他网站的链接交给系统浏览器打开，不在带有js接口的webview中加载
                if (!UrlHelper.isAppHost(url)) {
                    UrlHelper.openOutside(getActivity(), url);
                    return true;
                }
                // App-host links are loaded explicitly and true is returned in both branches, so
                // each link the page follows passes the host check before anything loads.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at load start so that scripts of the new page have their own URL checked
                // by isGuildOrigin rather than the previous page's.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // 证书无效时停止加载
                handler.cancel();
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the key-down event is handled. Back is consumed only when the WebView has
                // history to return to; otherwise false lets the event pass on for normal back
                // handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null){
                        if(webView.canGoBack()){
                            webView.goBack();
                            ret = true;
                        }
                    }
                }
                return ret;
            }
        });
        webView.loadUrl(detailUrl);
    }

    /**
     * 当前页面是否与公会页面同源
     */
    private boolean isGuildOrigin() {
        // Copied to a local so the null check and the parsing use the same value even if
        // onPageStarted replaces it meanwhile. It is null before the first page starts, which
        // yields false.
        String url = currentPageUrl;
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(UrlHelper.GUILD_URL);
        // Only scheme and host are compared, ignoring case, so any path on the guild host over the
        // same scheme matches; an http page against an https GUILD_URL does not.
        return page.getHost() != null && page.getScheme() != null
                && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getScheme().equalsIgnoreCase(base.getScheme());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( webView != null ) {
            // The page is blanked and loading stopped before the clients are detached and the
            // WebView destroyed, and the field is nulled so the key listener's null check skips it
            // afterwards.
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 与js交互时用到的方法
     */
    public class JSInterface {
        /**
         * 设置标题
         * @param title 标题
         */
        @JavascriptInterface
        public void setActivityTitle(final String title){
            // JavaScript interface methods run on a WebView background thread, so view changes are
            // posted to the UI thread through the WebView.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    titleTv.setText(title);
                }
            });
        }

        /**
         * 将UID和用户名传给APP
         * @param userInfo uid、用户名
         */
        @JavascriptInterface
        public void setUidAndName(String userInfo){

        }

        /**
         * 设置toast显示内容
         * @param content 需要显示的内容
         */
        @JavascriptInterface
        public void setToastContent(final String content){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Empty or missing content shows no toast.
                    if(!StringHelper.isEmpty(content)){
                        showToast(content);
                    }
                }
            });
        }

        /**
         * 返回上一页
         */
        @JavascriptInterface
        public void setGoBack(){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(webView.canGoBack()){
                        webView.goBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setExit(){

        }

        @JavascriptInterface
        public void onShare(final String text, final String targetUrl, final String extend){
            webView.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        /**
         * 获取app当前版本名，获取不到时为"1.0"
         */
        @JavascriptInterface
        public String getCurrentVersionName(){
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(getContext(),
                    getContext().getPackageName());
            String versionName = "1.0";
            if(null == apkInfo){
                versionName = "1.0";
            }else{
                versionName = apkInfo.getVersionName();
            }
            return versionName;
        }

        /**
         * @return 设备id
         */
        @JavascriptInterface
        public String getCustomDeviceIdForAndroid(){
            // Pages outside the guild scheme and host get an empty string instead of the device
            // id.
            if (!isGuildOrigin()) {
                return "";
            }
            return App.getInstance().getCustomDeviceId();
        }

        /**
         * 获取提供给网页的用户校验信息
         */
        @JavascriptInterface
        public String getUserMD5(){
            // Same origin check as for the device id: other pages receive an empty string.
            if (!isGuildOrigin()) {
                return "";
            }

            return StringHelper.setUserMD5JsonForWeb(getActivity());
        }
    }

}
