package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ScriptInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.GameScriptAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.ScriptWindowManager;
import com.obsalia.gamecommunity.utils.UrlHelper;
import com.obsalia.gamecommunity.utils.script.CaptureImage;
import com.obsalia.gamecommunity.utils.script.GameTool;

import java.io.File;
import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

/**
 * 游戏脚本：one game's scripts, paged from GAME_SCRIPT_URL by the game's package name. "使用"
 * downloads the script, readies the engine and screen capture, then opens the function picker.
 */
@ContentView(R.layout.activity_game_script)
public class GameScriptActivity extends BaseListActivity {

    private static final String PKG = "pkg";
    private static final String NAME = "name";

    private GameScriptAdapter adapter;
    private String pkg;

    private CaptureImage captureImage;
    /**
     * The downloaded script and its log file, kept until the capture permission comes back.
     */
    private File scriptFile;
    private String logFileName;

    public static Intent newInstance(Context context, String pkg, String name) {
        Intent intent = new Intent(context, GameScriptActivity.class);
        intent.putExtra(PKG, pkg);
        intent.putExtra(NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pkg = getIntent().getStringExtra(PKG);
        titleTv.setText(getIntent().getStringExtra(NAME) + "脚本");
        adapter = new GameScriptAdapter(this, new ArrayList<ScriptInfo>());
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(adapter);
        refreshLv.removeFooterView(footerView);
        showLoadingDialog("加载脚本数据中...");
        httpRequest(setHttpGameScriptParams());
    }

    /**
     * Called by GameScriptAdapter's "使用" button.
     */
    public void useScript(final ScriptInfo info) {
        showLoadingDialog("下载脚本中...");
        final File file = new File(getFilesDir(), info.getSave_name());
        RequestParams params = new RequestParams(info.getDetail_url());
        params.setSaveFilePath(file.getPath());
        params.setAutoResume(false);
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                dismissLoadingDialog();
                startScript(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                dismissLoadingDialog();
                showToast("下载脚本失败，请稍后重试");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Readies the engine for this script and asks for screen capture. The picker opens once the
     * capture is granted (onActivityResult).
     */
    private void startScript(File file) {
        scriptFile = file;
        logFileName = file.getPath() + ".log";
        GameTool.LoadLibGameTool();
        GameTool.setJniEnv(this, getApplicationContext());
        GameTool.setPackageName(getPackageName(), getApplicationInfo().dataDir,
                getApplicationInfo().nativeLibraryDir);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GameTool.setScreenImgWH(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        captureImage = new CaptureImage();
        captureImage.create(this);
        captureImage.active();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // initProjection asks again by itself when the capture was refused.
        if (captureImage != null && captureImage.initProjection(requestCode, resultCode, data)) {
            ScriptWindowManager.createBigWindow(getApplicationContext(), scriptFile.getPath(),
                    logFileName, pkg, null);
        }
    }

    @Override
    protected void setOnStateClick() {
        super.setOnStateClick();
        showLoadingDialog("加载脚本数据中...");
        httpRequest(setHttpGameScriptParams());
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what) {
            case MSG_WHAT_NETWORK_ERROR: // network not available
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_REFRESH: // pull to refresh
                page = 0;// falls through to load the first page
            case MSG_WHAT_ADD: // load more
                page++;
                httpRequest(setHttpGameScriptParams());
                break;
            case MSG_WHAT_ERROR: // request failed
                refreshCompleteView();
                setErrorView(msg, R.mipmap.error_no_data_for_post);
                break;
            case MSG_WHAT_DATA: { // request complete
                String data = msg.obj.toString();
                if (page == 1) {
                    adapter.setDatas(JsonHelper.jsonScriptInfos(data));
                } else {
                    adapter.addDatas(JsonHelper.jsonScriptInfos(data));
                }
                adapter.notifyDataSetChanged();
                initPageAndTotal(data);
                refreshCompleteView();
                if (adapter.getCount() == 0) {
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_no_data_for_post);
                    stateTv.setText("该游戏暂时没有脚本");
                } else {
                    errorRl.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    private RequestParams setHttpGameScriptParams() {
        RequestParams params = new RequestParams(UrlHelper.GAME_SCRIPT_URL);
        params.addBodyParameter("pkg", pkg);
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pagenum", String.valueOf(number));
        return params;
    }
}
