/*
 * Stand-in for the Hyphenate chat SDK's EMClient (cloud IM service, not available here): the
 * session of the chat user. The chat user is the app's uid; group membership is held by the
 * backend replacement (see EMGroupManager), messages stay local (see EMChatManager).
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class EMClient {
    private static EMClient instance;

    private final App app = App.getInstance();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatManager chatManager = new EMChatManager();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<>();
    /** null: no login in this process yet, the stored session counts; "": logged out. */
    private String currentUser;

    /** One client per application: a new App (a new process, or a new test) gets a new client. */
    public static synchronized EMClient getInstance() {
        if (instance == null || instance.app != App.getInstance()) {
            instance = new EMClient();
        }
        return instance;
    }

    /**
     * Opens the session of user; the callback and the connection listeners are called on the main
     * thread.
     */
    public void login(final String user, String password, final EMCallBack callback) {
        currentUser = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : new ArrayList<>(connectionListeners)) {
                    listener.onConnected();
                }
                callback.onSuccess();
            }
        });
    }

    /** Ends the session; the user's conversations are dropped. No push token is bound here. */
    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = "";
        chatManager.loadAllConversations();
        callback.onSuccess();
    }

    /**
     * The user of this session. Before any login in this process it is the uid of the stored
     * login ("userInfo"), as the SDK restores its last session on start; "" when logged out.
     */
    public String getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }
        String userInfo = SPHelper.readString(app, "userInfo");
        if (StringHelper.isEmpty(userInfo)) {
            return "";
        }
        return JsonHelper.jsonUserInfo(userInfo).getUid();
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }
}
