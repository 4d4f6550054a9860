package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.ui.virtual_adapter.CSplashContentCatcher;
import com.obsalia.gamecommunity.ui.virtual_adapter.CSplashInfo;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.Connectivities;
import com.obsalia.gamecommunity.utils.DownloadApkForPCHelper;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StatisticsUtil;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

    private final static int MESSAGE_WHAT_TAG_SUCCESS = 1001;
    private final static int MESSAGE_WHAT_TAG_FAIL = 1002;

    @ViewInject(R.id.skipTv)
    private TextView skipTv;

    /**
     * Seconds still shown on the skip label; it is decremented once per MESSAGE_WHAT_SKIP tick and
     * never reset.
     */
    private int skipTime = 3;
    private final static int MESSAGE_WHAT_SKIP = 100;

    /**
     * 空广告界面
     */
    @Event(value = R.id.contentLayout)
    private void onSplcashClick(View v) {
    }

    /**
     * Skipping only tries the auto-download web page, not the stored tag screen, before finishing.
     */
    @Event(value = R.id.skipTv)
    private void onSkipClick(View v) {
        goAutoDownloadGameWebView();
        finishSplashActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image is set before any network work, so the screen has content while the update
        // check runs.
        iniSplashContent();
        StatisticsUtil.staticsMapInfo(this, StatisticsUtil.EVENT_ID_STARTUP, new HashMap<String, String>());
        // Kept hidden until startCountDown, so the skip label only appears once the network steps
        // have settled.
        skipTv.setVisibility(View.INVISIBLE);
        // When the web page opens here, no update check or countdown is started at all.
        if (goAutoDownloadGameWebView()) {
            finishSplashActivity();
            return;
        }
        RequestParams params = setHttpUpdateParams();
        // A null request means the app's own package info could not be read, so the update check
        // is skipped.
        if (params != null) {
            httpRequest(params);
        } else {
            startCountDown();
        }
    }

    /**
     * Launch intent for the tag screen, set by jsonTagData only when the tag response is usable;
     * it stays null otherwise, including whenever the update dialog is shown, since no tag request
     * is made then.
     */
    private Intent mTagIntent;

    /**
     * 初始化启动图片
     */
    private void iniSplashContent() {
        final ImageView imageViewSplash = (ImageView) findViewById(R.id.splashIv);
        final CSplashContentCatcher cSplashContentCatcher = new CSplashContentCatcher(this);
        // Only the first entry of the current splash list is used; an empty list leaves the
        // layout's own image untouched.
        final List<CSplashInfo> listSplashInfo = cSplashContentCatcher.getCurrentSplash();
        if (listSplashInfo.size() > 0) {
            final CSplashInfo splashInfo = listSplashInfo.get(0);
            String strFolder = splashInfo.getM_strSaveFolder();
            String strName = splashInfo.getM_strSaveName();
            String strPath = strFolder + File.separator + strName;
            Bitmap bitmap = getLoacalBitmap(strPath); //从本地取图片
            // A missing or undecodable file gives null, so the bundled background is shown
            // instead.
            if (null == bitmap) {
                imageViewSplash.setImageResource(R.mipmap.splash_background);
            } else {
                imageViewSplash.setImageBitmap(bitmap);
            }
            // Only a click gesture with an activity action reacts: it returns RESULT_OK with the
            // action value as "defaultTab" to a caller that started this screen for a result, then
            // finishes.
            switch (splashInfo.getM_emGesture()) {
                case em_click:
                    imageViewSplash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (splashInfo.getM_emAction()) {
                                case em_activity:
                                    Intent intent = new Intent();
                                    intent.putExtra("defaultTab", splashInfo.getM_strActionValue());
                                    setResult(Activity.RESULT_OK, intent);
                                    finishSplashActivity();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载本地图片
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap;
        try {
            // A missing file yields null; BitmapFactory.decodeStream also returns null when the
            // bytes are not an image.
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private void finishSplashActivity() {
        // Pending countdown ticks are dropped so no later tick can navigate again after finishing.
        this.removeMessages(MESSAGE_WHAT_SKIP);
        SplashActivity.this.finish();
    }

    private boolean goAutoDownloadGameWebView() {
        try {
            // A non-empty web URL plus the AUTO_DOWNLOAD_GAME flag (default true) triggers the
            // page; the flag is then saved as false, so this opens once until something sets it
            // back.
            String ret = DownloadApkForPCHelper.getWebUrl(this, "");
            if (!StringHelper.isEmpty(ret)) {
                boolean bAutoDownloadGame = SPHelper.readBoolean(
                        this, "AUTO_DOWNLOAD_GAME", true);
                if (bAutoDownloadGame) {
                    HashMap<String, String> hashMap = JsonHelper.jsonWebUrlFrom(ret);
                    // With a parsed "ch" of a and "id" of 7 the URL ends in "ch=a&id=7"; a missing
                    // key is concatenated as "null". Any exception here falls through to return
                    // false.
                    String url = UrlHelper.DOWNLOAD_OTHER_GAME_WEB + "ch="
                            + hashMap.get("ch") + "&id=" + hashMap.get("id");
                    startActivity(WebViewActivity.newInstance(this, "", url));
                    SPHelper.saveBoolean(this, "AUTO_DOWNLOAD_GAME", false);
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns whether a tag screen was launched; only called when the countdown expires without
     * the web page opening.
     */
    private boolean goSelectTagActivity() {
        if (null != mTagIntent) {
            this.startActivity(mTagIntent);
            return true;
        }
        return false;
    }

    private void startCountDown() {
        skipTv.setVisibility(View.VISIBLE);
        skipTv.setText(getString(R.string.skip) + " " + skipTime);
        this.sendEmptyMessageDelayed(MESSAGE_WHAT_SKIP, 1000);
    }

    /**
     * The body parameter "list" is a JSON array with one object of the app's package name and
     * version code.
     */
    private RequestParams setHttpUpdateParams() {
        RequestParams params = new RequestParams(UrlHelper.CHECK_UPDATE_URL);
        JSONArray array = new JSONArray();
        try {
            ApkInfo info = FileHelper.getAppInfoByPackageName(this, getPackageName());
            if (null == info) {
                return null;
            }
            JSONObject object = new JSONObject();
            object.put("pkg", info.getPackageName());
            object.put("version", info.getVersionCode());
            array.put(object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.addBodyParameter("list", array.toString());
        return params;
    }

    private RequestParams setHttpTagPatams() {
        return new RequestParams(UrlHelper.SPLASH_TAG_URL);
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        // MSG_WHAT_ERROR still moves on to the tag request, while MSG_WHAT_NETWORK_ERROR skips it
        // and goes straight to the countdown with a toast.
        switch (msg.what) {
            case MSG_WHAT_ERROR:
                httpLoadingTag();
                break;
            case MSG_WHAT_DATA:
                jsonUpdateData(msg.obj);
                break;
            case MSG_WHAT_NETWORK_ERROR:
                startCountDown();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MESSAGE_WHAT_SKIP:
                if (null == skipTv) {
                    return;
                }
                // Trace from 3: startCountDown shows 3, the first tick shows 2, the second shows
                // 1, and the third finds skipTime <= 1 and navigates, about three seconds in all.
                if (skipTime <= 1) {
                    if (!goAutoDownloadGameWebView()) {
                        goSelectTagActivity();
                    }
                    finishSplashActivity();
                } else {
                    --skipTime;
                    skipTv.setText(getString(R.string.skip) + " " + skipTime);
                    this.sendEmptyMessageDelayed(MESSAGE_WHAT_SKIP, 1000);
                }
                break;
            case MESSAGE_WHAT_TAG_SUCCESS:
                jsonTagData(msg.obj);
                break;
            case MESSAGE_WHAT_TAG_FAIL:
                startCountDown();
                break;
        }
    }

    private void jsonTagData(Object obj) {
        // The loop runs once and serves as a block that any failed check can leave with break;
        // every outcome reaches startCountDown.
        while (true) {
            try {
                JSONObject resultObject = new JSONObject(obj.toString());
                if (!resultObject.has("code")) {
                    break;
                }
                int nCode = resultObject.getInt("code");
                if (nCode != 1) {
                    break;
                }
                if (!resultObject.has("content")) {
                    break;
                }
                // The tag intent is only created for code 1 with a non-empty "content" array, and
                // it carries the whole raw response text as "data".
                JSONArray array = resultObject.getJSONArray("content");
                if (null == array) {
                    break;
                }
                if (array.length() <= 0) {
                    break;
                }
                mTagIntent = new Intent(this, SelectTagActivity.class);
                mTagIntent.putExtra("data", obj.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }
        startCountDown();
    }

    /**
     * Only code 1 with a non-empty content.data array shows the update dialog, using the first
     * entry's apk_url and app_des; any other shape, or a parse error, requests the tag list
     * instead.
     */
    private void jsonUpdateData(Object obj) {
        try {
            JSONObject resultObject = new JSONObject(obj.toString());
            if (resultObject.has("code")) {
                if (resultObject.getInt("code") == 1) {
                    JSONObject contentObject = resultObject.getJSONObject("content");
                    JSONArray array = contentObject.getJSONArray("data");
                    if (array.length() > 0) {
                        String apkUrl = array.getJSONObject(0).getString("apk_url");
                        String appDes = array.getJSONObject(0).getString("app_des");
                        showUpdateDialog(apkUrl, appDes);
                    } else {
                        httpLoadingTag();
                    }
                } else {
                    httpLoadingTag();
                }
            } else {
                httpLoadingTag();
            }
        } catch (Exception ex) {
            httpLoadingTag();
        }
    }

    private void httpLoadingTag() {
        httpRequest(setHttpTagPatams(), MESSAGE_WHAT_TAG_SUCCESS, MESSAGE_WHAT_TAG_FAIL);
    }

    private void showUpdateDialog(final String apkUrl, String appDes) {
        // An empty download URL means nothing to offer, so the countdown starts with no dialog.
        if (StringHelper.isEmpty(apkUrl)) {
            startCountDown();
            return;
        }
        // -1 means no recorded download task for this package.
        long taskId = CCommunityApkCatcher.getDownloadTaskId(this, getPackageName());
        if (taskId != -1L) {
            int iStatus = CCommunityApkCatcher.queryStatus(this, taskId);
            switch (iStatus) {
                // A finished download whose APK file is still present goes to installation instead
                // of a new prompt; if the file is gone the case breaks and the user is prompted to
                // download again.
                case DownloadManager.STATUS_SUCCESSFUL: {
                    String strDestApk = FileHelper.DOWNLOAD_APK_PATH + File.separator + getPackageName() + ".apk";
                    if (FileHelper.fileIsExists(strDestApk)) {
                        CCommunityApkCatcher.resolveApkInstallation(this, getPackageName());
                        startCountDown();
                        return;
                    }
                }
                break;
                // A download already in progress is left running and no prompt is shown; other
                // statuses fall through to the prompt.
                case DownloadManager.STATUS_RUNNING:
                    startCountDown();
                    return;
            }
        }
        // Off Wi-Fi the user gets a data-use warning dialog; on Wi-Fi the dialog shows the
        // server's app description.
        if (!Connectivities.isWifiConnected(this)) {
            showDownloadHintDialog(apkUrl);
        } else {
            HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app()
                            .getString(R.string.dialog_title_hint), appDes,
                    x.app().getString(R.string.download_update),
                    x.app().getString(R.string.dialog_no_update),
                    Gravity.TOP | Gravity.LEFT);
            dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
                @Override
                public void onFragmentYesInteraction(HintDialogFragment fragment) {
                    fragment.dismiss();
                    startCountDown();
                    downloadApk(getString(R.string.app_name), getPackageName(), apkUrl);
                }

                @Override
                public void onFragmentNoInteraction(HintDialogFragment fragment) {
                    fragment.dismiss();
                    startCountDown();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    startCountDown();
                }
            });
            // Not cancelable, so the dialog is left through its buttons, each of which starts the
            // countdown.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
        }
    }

    /**
     * Same choices as the Wi-Fi dialog, but its text warns about downloading without Wi-Fi instead
     * of showing the app description.
     */
    private void showDownloadHintDialog(final String apkUrl) {
        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app()
                .getString(R.string.dialog_title_hint) + x.app().getString(R.string.download_update),
                x.app().getString(R.string.dialog_hint_wifi_content),
                x.app().getString(R.string.dialog_yes),
                x.app().getString(R.string.dialog_no));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                startCountDown();
                downloadApk(getString(R.string.app_name), getPackageName(), apkUrl);
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                startCountDown();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                startCountDown();
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    private void downloadApk(String appName, String packageName, String apkUrl) {
        CCommunityApkCatcher.startApkCatcher(this, appName, packageName, apkUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 关闭一切处理，包括音量键，屏蔽Back键（但是Home键会跳出此app）
        return false;
    }
}
