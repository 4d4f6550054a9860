package com.obsalia.gamecommunity.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.hyphenate.util.NetUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.ui.view.FlippingLoadingDialog;
import com.obsalia.gamecommunity.utils.Connectivities;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.MD5Helper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.io.EOFException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Failure codes placed in arg1: ERROR_CODE_JSON when the body has no code or cannot be parsed,
     * and ERROR_CODE_OTHER for transport errors that are not HTTP errors.
     */
    protected static final int ERROR_CODE_JSON = -1;
    protected static final int ERROR_CODE_OTHER = -2;
    /**
     * Message what codes. MSG_WHAT_DATA and MSG_WHAT_ERROR are the defaults of the one-argument
     * httpRequest, and MSG_WHAT_NETWORK_ERROR is sent with no payload when there is no network.
     */
    protected static final int MSG_WHAT_REFRESH = 0;
    protected static final int MSG_WHAT_ERROR = 1;
    protected static final int MSG_WHAT_DATA = 2;
    protected static final int MSG_WHAT_ADD = 3;
    protected static final int MSG_WHAT_NETWORK_ERROR = -3;
    protected static int number = 20;
    /**
     * The static handler class holds the activity only weakly, so pending messages do not keep a
     * finished activity reachable.
     */
    private final Handler mHandler = new BaseHandler(this);
    /**
     * Registered in onCreate and unregistered in onDestroy; only a disconnect is reported, as a
     * long toast.
     */
    Connectivities.ConnectivityChangeReceiver networkReceiver = new Connectivities.ConnectivityChangeReceiver() {
        @Override
        protected void onDisconnected() {
            showToast(getString(R.string.network_disconnected));
        }

        @Override
        protected void onConnected() {
        }
    };
    private FlippingLoadingDialog loadingDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // The simple class name is the page name, so each subclass is tracked separately; onPause
        // ends the same name.
        String contentName = this.getClass().getSimpleName();
        MobclickAgent.onPageStart(contentName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String contentName = this.getClass().getSimpleName();
        MobclickAgent.onPageEnd(contentName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before super.onCreate sets up the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // getSupportActionBar can return null; the resulting exception is only printed.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Injects the subclass's annotated views and handlers through xUtils.
        x.view().inject(this);
        PushAgent.getInstance(this).onAppStart();
        Connectivities.registerReceiver(this, networkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Connectivities.unregisterReceiver(this, networkReceiver);
    }

    protected void showLoadingDialog(String text) {
        // The dialog is created once and reused, and each later call only changes its text.
        if (loadingDialog == null) {
            loadingDialog = new FlippingLoadingDialog(this);
        }
        loadingDialog.setText(text);
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    protected void showToast(int text) {
        try {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    protected void showToast(String text) {
        try {
            // Text that StringHelper.isEmpty reports as empty shows no toast.
            if (!StringHelper.isEmpty(text)) {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing by default; subclasses override it and switch on msg.what to handle results and
     * errors.
     */
    protected void todo(Message msg) {
    }

    protected void sendMessageToHandler(int what, int arg1, Object obj) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.obj = obj;
        sendMessageToHandler(message);
    }

    protected void sendMessageToHandler(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        sendMessageToHandler(message);
    }

    protected void sendMessageToHandler(Message msg) {
        mHandler.sendMessage(msg);
    }

    protected void sendEmptyMessageDelayed(int what, long delayMillis) {
        // A zero delay sends at once; any other delay is scheduled.
        if (0 == delayMillis) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    protected void removeMessages(int what) {
        if (mHandler.hasMessages(what)) {
            mHandler.removeMessages(what);
        }

    }

    /**
     * Reads paging from content.page and content.total, with defaults of page 1 and total 2. Any
     * parse error, including a missing content object, leaves the defaults, so
     * {"content":{"page":3}} gives page 3 and total 2.
     */
    protected HashMap<String, Integer> setPage(String result) {
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        int page = 1, total = 2;
        try {
            JSONObject resultObject = new JSONObject(result);
            JSONObject content = resultObject.getJSONObject("content");
            if (content.has("page")) {
                page = content.getInt("page");
            }
            if (content.has("total")) {
                total = content.getInt("total");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hashMap.put("page", page);
        hashMap.put("total", total);
        return hashMap;
    }

    protected void showSoftInput(final EditText editText) {
        // The keyboard is requested after 998 ms on a Timer thread, and every call creates a new
        // Timer.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) editText.getContext().getSystemService(
                                INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 998);
    }

    protected void hideSoftInput() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void httpRequest(RequestParams params) {
        httpRequest(params, MSG_WHAT_DATA, MSG_WHAT_ERROR);
    }

    /**
     * Builds the request headers. time is the current millisecond clock and os is android. sid,
     * xid and md5 are empty strings when no userInfo is stored; otherwise they come from the
     * parsed user. md5 hashes the user name, sid, uid, a fixed suffix and the same time value sent
     * in the time header.
     */
    protected HashMap<String, String> getWebHeader() {
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis());
        extraHeaders.put("time", time);
        extraHeaders.put("os", "android");
        String userInfo = SPHelper.readString(BaseActivity.this,
                "userInfo");
        if (StringHelper.isEmpty(userInfo)) {
            extraHeaders.put("sid", "");
            extraHeaders.put("xid", "");
            extraHeaders.put("md5", "");
        } else {
            UserInfo info = JsonHelper.jsonUserInfo(userInfo);
            try {
                extraHeaders.put("sid", info != null ? info.getSid() : "");
                extraHeaders.put("xid", info != null ? info.getUid() : "");
                extraHeaders.put("md5", MD5Helper.encrypt(
                        info.getUserName() + info.getSid() + info.getUid() + "cxzc" + time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return extraHeaders;
    }

    protected void httpRequest(final RequestParams params, final int MSG_WHAT_SUCCESS, final int MSG_WHAT_FAIL) {
        httpRequest(params, MSG_WHAT_SUCCESS, MSG_WHAT_FAIL, true);
    }

    private void httpRequest(final RequestParams params, final int MSG_WHAT_SUCCESS, final int MSG_WHAT_FAIL, final boolean retryOnEOF) {
        // With no network, no request is made and only MSG_WHAT_NETWORK_ERROR is sent, not the
        // caller's fail code.
        if (!NetUtils.hasNetwork(this)) {
            sendEmptyMessageDelayed(MSG_WHAT_NETWORK_ERROR, 0);
        } else {
            // Headers are added on every call, including the EOF resend below.
            StringHelper.addHttpHeader(this, params);
            // Every outcome except cancellation ends in a message to the handler; a cancelled
            // request sends nothing.
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // HTTP failures put the exception message in obj and the HTTP status code in
                    // arg1.
                    if (ex instanceof HttpException) {
                        HttpException httpEx = (HttpException) ex;
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = httpEx.getMessage();
                        message.arg1 = httpEx.getCode();
                        sendMessageToHandler(message);
                    } else if (ex instanceof EOFException && retryOnEOF) {
                        // A first EOFException resends the same request once with the same codes.
                        httpRequest(params, MSG_WHAT_SUCCESS, MSG_WHAT_FAIL, false);
                    } else {
                        // Other errors, and a second EOFException, use the caller's fail code,
                        // with ERROR_CODE_OTHER.
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = getString(R.string.error_network_try_again);
                        message.arg1 = ERROR_CODE_OTHER;
                        sendMessageToHandler(message);
                    }
                    // Logging can throw while the params are serialised; that is ignored, so it
                    // cannot disturb the message already sent.
                    try {
                        LogUtil.d("Uri:" + params.getUri() + "\nparams:"
                                + params.toJSONString() + "\n" + "message:"
                                + ex.getMessage());
                    } catch (Exception e) {
                    }
                    ex.printStackTrace();

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String result) {
                    try {
                        LogUtil.d("start----------------\n" + params.getUri() +
                                "\n&&&&&\n" + params.toJSONString() + "\n" + "####\n" + result +
                                "\n--------------end");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        // Only a numeric code of 1 counts as success, and the whole raw response
                        // string goes into the success message.
                        if (resultObject.has("code") && resultObject.getInt("code") == 1) {
                            sendMessageToHandler(MSG_WHAT_SUCCESS, result);
                        } else {
                            LogUtil.d("errorResult:" + result);
                            Message message = new Message();
                            message.what = MSG_WHAT_FAIL;
                            // getString throws when msg is missing, which lands in the catch below
                            // with ERROR_CODE_JSON. With msg present, {"code":0,"msg":"x"} gives
                            // arg1 0 and obj "x".
                            message.obj = resultObject.getString("msg");
                            message.arg1 = (resultObject.has("code") ? resultObject.getInt("code")
                                    : ERROR_CODE_JSON);
                            sendMessageToHandler(message);
                        }
                    } catch (Exception e) {
                        // Bodies that are not JSON objects also end up here.
                        e.printStackTrace();
                        LogUtil.d("Exception:" + result);
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = getString(R.string.error_data_find_mm);
                        message.arg1 = ERROR_CODE_JSON;
                        sendMessageToHandler(message);
                    }
                }
            });
        }
    }

    private static class BaseHandler extends Handler {
        private final WeakReference<BaseActivity> mActivity;

        public BaseHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                mActivity.get().todo(msg);
            }
        }
    }
}
