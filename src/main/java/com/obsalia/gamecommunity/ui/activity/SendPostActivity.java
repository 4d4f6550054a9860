package com.obsalia.gamecommunity.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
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
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.util.PathUtil;
import com.umeng.socialize.UMShareAPI;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.ListDialogFragment;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web_view)
public class SendPostActivity extends BaseActivity {
    @ViewInject(R.id.webView)
    private WebView webView;
    @ViewInject(R.id.webViewPb)
    private ProgressBar progressbar;
    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    @ViewInject(R.id.otherTv)
    private TextView otherTv;
    @ViewInject(R.id.otherLl)
    private LinearLayout otherLl;
    /**
     * Intent extra keys shared by newInstance and onCreate.
     */
    private static final String ARG_PARAM_DETAIL_URL = "detailUrl";
    private static final String ARG_PARAM_FID = "fid";

    /**
     * Forum id taken from the launching intent and sent as the fid field of each post submission.
     */
    private String fid;
    private static final int MSG_WHAT_SEND_POST_DATA = 100;
    private static final int MSG_WHAT_SEND_POST_ERROR = 101;

    /**
     * Builds the launch intent. The caller supplies the editor page URL and the forum id that
     * sendPost will submit.
     */
    public static Intent newInstance(Context context,String detailUrl,String fid) {
        Intent intent = new Intent();
        intent.setClass(context,SendPostActivity.class);
        intent.putExtra(ARG_PARAM_DETAIL_URL,detailUrl);
        intent.putExtra(ARG_PARAM_FID,fid);
        return intent;
    }

    @Event(R.id.backIv)
    private void onBackClick(View v) {
        // Steps back in WebView history only when history exists and the current page is neither
        // the login page nor the register page. From those pages, or with no history, the activity
        // closes.
        if (webView != null && webView.canGoBack() && !webView.getUrl().contains(UrlHelper.LOGIN_URL) && !webView.getUrl().contains(UrlHelper.REGISTER_URL)) {
            webView.goBack();
        } else {
            finish();
        }
    }
    @Event(R.id.otherLl)
    private void onSendPostClick(View v){
        webView.loadUrl("javascript:threadcreate()");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top-right button starts out visible, labelled as send. shouldOverrideUrlLoading
        // relabels or hides it as the user moves between pages.
        otherLl.setVisibility(View.VISIBLE);
        otherTv.setText(getString(R.string.send));
        fid = getIntent().getStringExtra(ARG_PARAM_FID);
        initWebView(getIntent().getStringExtra(ARG_PARAM_DETAIL_URL));
    }
    /**
     * Deletes each entry directly inside the app cache directory, then the directory itself, then
     * the two WebView database files. Any exception is printed and otherwise ignored.
     */
    private void deleteWebViewCache(){
        try {
            File file = getCacheDir();
            if (file != null && file.exists() && file.isDirectory()){
                for (File item : file.listFiles()){
                    item.delete();
                }
                file.delete();
            }
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("JavascriptInterface")
    private void initWebView(String detailUrl) {
        LogUtil.d(detailUrl);
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setGeolocationEnabled(true);
        // Exposes JSInterface to page scripts under the name control, so a page calls, for
        // example, control.sendPost(title, content).
        webView.addJavascriptInterface(new JSInterface(), "control");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The second argument grants location only to origins on the app's own host. The
                // false means the choice is not retained, so each request is decided again.
                callback.invoke(origin, UrlHelper.isAppHost(origin), false);//只允许应用自己服务器的页面定位
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value shows the bar again if it was hidden and
                // sets its progress, so each new load brings the bar back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d(url);
                //其他网站的链接交给系统浏览器打开，不在带有js接口和请求头的webview中加载
                if (!UrlHelper.isAppHost(url)) {
                    UrlHelper.openOutside(SendPostActivity.this, url);
                    return true;
                }
                // The login page shows the button labelled register, and the register page shows
                // it labelled login. On any other page it is INVISIBLE, which still keeps its
                // space in the title bar.
                if (url.contains(UrlHelper.LOGIN_URL)) {
                    otherLl.setVisibility(View.VISIBLE);
                    otherTv.setText(getString(R.string.register));
                } else if (url.contains(UrlHelper.REGISTER_URL)) {
                    otherLl.setVisibility(View.VISIBLE);
                    otherTv.setText(getString(R.string.login));
                } else {
                    otherLl.setVisibility(View.INVISIBLE);
                }
                view.loadUrl(url, getWebHeader());//强制webview加载header中的参数
                // Returning true tells the WebView the navigation was handled here, since the URL
                // was already reloaded with the headers.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler aborts the load whenever the certificate check fails,
                // whatever the error type.
                handler.cancel();
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Only ACTION_DOWN of the back key is handled here. In all other cases, or when
                // the back rule does not apply, returning false leaves the key to the activity's
                // default back handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:
                            if (webView != null && webView.canGoBack() && !webView.getUrl().contains(UrlHelper.LOGIN_URL) && !webView.getUrl().contains(UrlHelper.REGISTER_URL)) {
                                webView.goBack();
                                consumed = true;
                            }
                            break;
                    }
                }

                return consumed;
            }
        });
        // The first page gets the same headers as later in-app navigations.
        webView.loadUrl(detailUrl, getWebHeader());
    }

    private void selectPicFromCamera() {
        if (!EaseCommonUtils.isSdcardExist()) {
            showToast(R.string.sd_card_does_not_exist);
            return;
        }

        // The photo name joins the current chat user name, the current time in milliseconds and
        // .jpg, so user u1 at 1000 ms gives u11000.jpg. mkdirs ensures the image folder exists
        // before the camera writes there.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), EMClient.getInstance().getCurrentUser()
                + System.currentTimeMillis() + ".jpg");
        //noinspection ResultOfMethodCallIgnored
        cameraFile.getParentFile().mkdirs();
        // Request code 2 marks a camera result for onActivityResult, which reads the photo back
        // through cameraFile.
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                2);
    }
    /**
     * Set by selectPicFromCamera and read in onActivityResult, so it must still hold the path when
     * the camera returns.
     */
    private File cameraFile;
    private void selectPicFromLocal() {
        Intent intent;
        // Below API 19 a generic image content picker is used; from 19 on, images are picked
        // straight from external media. Either way, request code 3 routes the result to
        // sendPicByUri.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        }
        startActivityForResult(intent, 3);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first forwarded to UMShareAPI. The picture handling below acts only on
        // RESULT_OK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) { // 发送照片
                if (cameraFile != null && cameraFile.exists()) {
                    sendImageToService(cameraFile.getAbsolutePath());
                }
            } else if (requestCode == 3) { // 发送本地图片
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is blanked, stopped and detached from its clients before destroy. The field
        // is then nulled so the null checks in the back handlers treat it as gone.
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

    /**
     * Page script calls these methods on a WebView background thread, not the main thread. That is
     * why setActivityTitle, setToastContent, setGoBack, setExit and sendPost hand their work to
     * webView.post.
     */
    public class JSInterface {
        @JavascriptInterface
        public void setUidAndName(String userInfo) {

        }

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
        public void setToastContent(final String toastContent) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showToast(toastContent);
                }
            });

        }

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
            // Sets RESULT_OK before finishing, the same result that a successful post returns.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("setExit");
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onShare(String text, String targetUrl, String extend) {

        }

        /**
         * 获取当前客户端版本名称
         */
        @JavascriptInterface
        public String getCurrentVersionName() {
            String host = getPackageName();
            ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(SendPostActivity.this, host);
            // Falls back to "1.0" when the package lookup returns null.
            return apkInfo == null ? "1.0" : apkInfo.getVersionName();
        }

        /**
         * 获取设备Id
         */
        @JavascriptInterface
        public String getCustomDeviceIdForAndroid() {
            return App.getInstance().getCustomDeviceId();
        }

        @JavascriptInterface
        public void selectPic() {
            // Menu order matters: position 0 opens the camera and 1 the gallery. Position 2,
            // cancel, only dismisses, because no case handles it.
            final ArrayList<String> data = new ArrayList<>();
            data.add(getString(R.string.SelectPicFromCamera));
            data.add(getString(R.string.SelectPicFromLocal));
            data.add(getString(R.string.cancel));
            ListDialogFragment dialogFragment = ListDialogFragment.newInstance(getString(R.string.title_select_pic), data);
            dialogFragment.setListener(new ListDialogFragment.OnFragmentInteractionListener() {
                @Override
                public void onFragmentItemClickInteraction(ListDialogFragment fragment, int position, String s) {
                    fragment.dismiss();
                    switch (position) {
                        case 0:
                            selectPicFromCamera();
                            break;
                        case 1:
                            selectPicFromLocal();
                            break;
                    }
                }
            });
            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
        }

        @JavascriptInterface
        public String getUserMD5() {
            return StringHelper.setUserMD5JsonForWeb(SendPostActivity.this);
        }


        @JavascriptInterface
        public void sendPost(final String title, final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (StringHelper.isEmpty(title)) {
                        showToast("亲，标题忘写了吧");
                    } else if (StringHelper.isEmpty(content)) {
                        showToast("亲，内容不能不写哦");
                    } else {
                        showLoadingDialog("发表帖子中");
                        RequestParams requestParams = new RequestParams(UrlHelper.SEND_MY_POST_URL);
                        requestParams.addBodyParameter("fid", fid);
                        requestParams.addBodyParameter("subject", title);
                        requestParams.addBodyParameter("message", content);
                        httpRequest(requestParams, MSG_WHAT_SEND_POST_DATA, MSG_WHAT_SEND_POST_ERROR);
                    }
                }
            });
        }
    }

    protected void sendPicByUri(Uri selectedImage) {
        // Resolves the picked URI to a file path through the MediaStore DATA column. When the
        // resolver returns no cursor, the URI's own path is used as a file path.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // A null path and the literal text "null" both count as not found and show a centred
            // toast.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendImageToService(picturePath);
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendImageToService(file.getAbsolutePath());
        }

    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private void sendImageToService(String currentPhotoPath) {
        File file = new File(currentPhotoPath);
        if (!file.exists()) {
            showToast("image file does not exsit");
        } else {
            showLoadingDialog("上传图片中，请稍候...");
            RequestParams requestParams = new RequestParams(UrlHelper.SEND_PIC_FOR_POST);
            requestParams.addBodyParameter("file", file);
            httpRequest(requestParams);
        }

    }
    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        // Every message clears the loading dialog first, whether it comes from the upload or from
        // the post submission.
        dismissLoadingDialog();
        switch (msg.what) {
            case MSG_WHAT_NETWORK_ERROR: // network not available
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_ERROR: { // upload failed
                // An arg1 of 0 shows only the message text. Any other value adds the code: arg1 5
                // with text x shows errorCode:5, a tab, then errorMsg:x.
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            }
            case MSG_WHAT_DATA: { // upload finished, hand the result to the page
                String data = msg.obj.toString();
                // Calls the page's uploadview function with the raw server reply as an escaped
                // string literal.
                webView.loadUrl("javascript:uploadview(" + toJsString(data) + ")");
                break;
            }
            case MSG_WHAT_SEND_POST_DATA:
                showToast("发表成功");
                // RESULT_OK tells the launching screen that the post was published.
                setResult(RESULT_OK);
                finish();
                break;
            case MSG_WHAT_SEND_POST_ERROR: {
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            }
        }
    }
}
