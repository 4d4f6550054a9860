package com.obsalia.gamecommunity.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.obsalia.gamecommunity.chat.db.DemoDBManager;

/**
 * App-side helper around the chat SDK session.
 */
public class DemoHelper {

    private static DemoHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DemoHelper() {
    }

    public synchronized static DemoHelper getInstance() {
        if (instance == null) {
            instance = new DemoHelper();
        }
        return instance;
    }

    /**
     * Logs the chat user out and closes that user's chat database. The callback is always called
     * on the main thread.
     *
     * @param unbindDeviceToken whether the push device token is unbound from the user as well
     */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {

            @Override
            public void onSuccess() {
                DemoDBManager.getInstance().closeDB();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onProgress(final int progress, final String status) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(progress, status);
                    }
                });
            }

            @Override
            public void onError(final int code, final String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(code, error);
                    }
                });
            }
        });
    }
}
