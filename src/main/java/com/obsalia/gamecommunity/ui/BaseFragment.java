package com.obsalia.gamecommunity.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.hyphenate.util.NetUtils;
import com.umeng.analytics.MobclickAgent;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.view.FlippingLoadingDialog;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.io.EOFException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BaseFragment extends Fragment {
    private static class BaseHandler extends Handler {
        private final WeakReference<BaseFragment> mFragment;

        public BaseHandler(BaseFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                mFragment.get().todo(msg);
            }
        }
    }

    private FlippingLoadingDialog loadingDialog;
    private final Handler mHandler = new BaseHandler(this);

    /**
     * Error codes put in arg1 of failure messages. ERROR_CODE_JSON covers a body that cannot be
     * parsed or has no code. ERROR_CODE_OTHER covers any non-HTTP failure of the request.
     */
    protected static final int ERROR_CODE_JSON = -1;
    protected static final int ERROR_CODE_OTHER = -2;

    protected static final int MSG_WHAT_REFRESH = 0;
    protected static final int MSG_WHAT_ERROR = 1;
    protected static final int MSG_WHAT_DATA = 2;
    protected static final int MSG_WHAT_ADD = 3;
    protected static final int MSG_WHAT_NEXT = 4;
    protected static final int MSG_WHAT_DATA_READY = 5;
    protected static final int MSG_WHAT_NETWORK_ERROR = -3;

    /**
     * Page size that BaseListFragment.setHttpListParams sends as pagenum. It is static and not
     * final, so changing it affects every instance.
     */
    protected static int number = 20;

    /**
     * 当前Fragment是否处于可见状态标志
     **/
    protected boolean isVisible;
    protected InputMethodManager inputMethodManager;

    /**
     * The dialog is built on the first call and reused after that. Only its text changes on later
     * calls.
     */
    protected void showLoadingDialog(String text) {
        if (loadingDialog == null) {
            loadingDialog = new FlippingLoadingDialog(getContext());
        }
        loadingDialog.setText(text);
        loadingDialog.show();
    }

    /**
     * Any exception from dismiss is swallowed, so this can be called whether or not the dialog was
     * ever shown.
     */
    protected void dismissLoadingDialog() {
        try {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    protected void showToast(int text) {
        try {
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Text that StringHelper.isEmpty reports as empty shows no toast.
     */
    protected void showToast(String text) {
        try {
            if (!StringHelper.isEmpty(text)) {
                Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hook that receives every message queued through this class. The default ignores them all.
     */
    protected void todo(Message msg) {

    }

    protected void sendMessageToHandler(int what, int arg1, Object object) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.obj = object;
        sendMessageToHandler(message);
    }

    protected void sendMessageToHandler(int what, Object object) {
        Message message = new Message();
        message.what = what;
        message.obj = object;
        sendMessageToHandler(message);
    }

    protected void sendMessageToHandler(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * A delay of 0 queues the message for immediate delivery. Any other value delays it by that
     * many milliseconds.
     */
    protected void sendEmptyMessageDelayed(int what, long millis) {
        if (0 == millis) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, millis);
        }
    }

    protected boolean hasMessages(int what) {
        return mHandler.hasMessages(what);
    }

    protected void removeMessages(int what) {
        if (mHandler.hasMessages(what)) {
            mHandler.removeMessages(what);
        }
    }

    /**
     * Reads content.page and content.total from a response such as
     * {"content":{"page":3,"total":5}} and returns page=3, total=5. A missing key keeps its
     * default, page 1 or total 2. A parse error or a missing content object keeps both defaults.
     * With those defaults page < total still holds.
     */
    protected HashMap<String, Integer> setPage(String json) {
        HashMap<String, Integer> hashMap = new HashMap<>();
        int page = 1, total = 2;
        try {
            JSONObject result = new JSONObject(json);
            JSONObject content = result.getJSONObject("content");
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

    /**
     * Uses MSG_WHAT_DATA for success and MSG_WHAT_ERROR for failure, with a retry on EOF.
     */
    protected void httpRequest(final RequestParams params) {
        httpRequest(params, MSG_WHAT_DATA, MSG_WHAT_ERROR);
    }

    protected void httpRequest(final RequestParams params, final int MSG_WHAT_SUCCESS, final int MSG_WHAT_FAIL) {
        httpRequest(params, MSG_WHAT_SUCCESS, MSG_WHAT_FAIL, true);
    }

    /**
     * The application context is used, as the callbacks may run after the fragment is detached. An
     * EOFException resends the request once, when retryOnEOF is set; a second one is reported as
     * a network error.
     */
    private void httpRequest(final RequestParams params, final int MSG_WHAT_SUCCESS, final int MSG_WHAT_FAIL, final boolean retryOnEOF) {
        // With no network the request is not sent. Instead an immediate MSG_WHAT_NETWORK_ERROR is
        // queued, with no arg1 or obj.
        if (!NetUtils.hasNetwork(App.getInstance())) {
            sendEmptyMessageDelayed(MSG_WHAT_NETWORK_ERROR, 0);
        } else {
            // Headers are added to the caller's params object itself, before each post, the retry
            // included.
            StringHelper.addHttpHeader(App.getInstance(), params);
            x.http().post(params, new Callback.CommonCallback<String>() {
                // A cancelled request sends no message, so subclasses are never told about it.
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // HTTP failures carry the status code in arg1 and the exception message in
                    // obj.
                    if (ex instanceof HttpException) {
                        HttpException httpEx = (HttpException) ex;
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = httpEx.getMessage();
                        message.arg1 = httpEx.getCode();
                        sendMessageToHandler(message);
                    } else if (ex instanceof EOFException && retryOnEOF) {
                        httpRequest(params, MSG_WHAT_SUCCESS, MSG_WHAT_FAIL, false);
                    } else {
                        // Any other failure, including a second EOF, carries a generic localized
                        // string and ERROR_CODE_OTHER.
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = App.getInstance().getString(R.string.error_network_try_again);
                        message.arg1 = ERROR_CODE_OTHER;
                        sendMessageToHandler(message);
                    }
                    // Logging is wrapped so that an error while building the log text cannot stop
                    // the failure message, which was already queued above.
                    try {
                        LogUtil.d("Uri:" + params.getUri() + "\nparams:"
                                + params.toJSONString() + "\nmessage:" + ex.getMessage());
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
                        LogUtil.d("start----------------\n" + params.getUri() + "\n&&&&&\n"
                                + params.toJSONString() + "\n####\n" + result + "\n--------------end");
                    } catch (Exception e) {
                    }
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        // Only a code of exactly 1 counts as success, and the raw body string is
                        // passed as obj for the subclass to parse. For example,
                        // {"code":0,"msg":"x"} becomes a failure with arg1 0 and obj "x". A body
                        // without "msg" makes getString throw, which falls through to the JSON
                        // error below.
                        if (resultObject.has("code") && 1 == resultObject.getInt("code")) {
                            sendMessageToHandler(MSG_WHAT_SUCCESS, result);
                        } else {
                            LogUtil.d("errorResult:" + result);
                            Message message = new Message();
                            message.what = MSG_WHAT_FAIL;
                            message.obj = resultObject.getString("msg");
                            message.arg1 = resultObject.has("code") ? resultObject.getInt("code") : ERROR_CODE_JSON;
                            sendMessageToHandler(message);
                        }
                    } catch (Exception e) {
                        // An unparseable body, or a missing msg field, gives a localized data
                        // error with ERROR_CODE_JSON.
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_WHAT_FAIL;
                        message.obj = App.getInstance().getString(R.string.error_data_find_mm);
                        message.arg1 = ERROR_CODE_JSON;
                        sendMessageToHandler(message);
                    }
                }
            });
        }
    }

    /**
     * Keeps isVisible in step with the visibility hint and calls onVisible or onInvisible each
     * time the hint is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (this.getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    /**
     * Every time the fragment becomes visible, setLazyLoad runs again, so subclasses must guard
     * against loading twice.
     */
    protected void onVisible() {
        setLazyLoad();
    }

    protected void onInvisible() {
    }

    protected void setLazyLoad() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // inputMethodManager is set only here, so hideSoftKeyboard must not be called before
        // onActivityCreated.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void hideSoftKeyboard() {
        // Hiding is skipped when the window's soft input state is already hidden. It also needs a
        // focused view to supply the window token.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity()
                        .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String strClassName = this.getClass().getSimpleName();
        // Page names come from the runtime subclass's simple name, so each subclass is counted as
        // its own page and start and end calls pair up.
        MobclickAgent.onPageEnd(strClassName);
    }

    @Override
    public void onResume() {
        super.onResume();
        String strClassName = this.getClass().getSimpleName();
        MobclickAgent.onPageStart(strClassName);
    }
}
