/*
 * Keeps one process-wide App instance and six listener lists through which screens tell each other
 * about logins, group post changes, reply counts, gift claims, app installs and finished
 * downloads. Each kind of event has an add, a remove and a notify method, and notify walks a copy
 * of its list. Only the login notify writes shared preferences first and then calls its listeners
 * on the main thread. The other notifies call their listeners on whatever thread invokes them. The
 * class also resolves the backend host and a device id that stays the same across launches.
 */
package com.obsalia.gamecommunity;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.listener.IAppInstallListener;
import com.obsalia.gamecommunity.listener.IDownloadManagerComplete;
import com.obsalia.gamecommunity.listener.OnChangeGiftDataListener;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.listener.OnPostChangeFromGroupListener;
import com.obsalia.gamecommunity.listener.OnReplayNumberChangeListener;
import com.obsalia.gamecommunity.utils.Constants;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.PhoneUtil;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The application: holds the listener registries that screens use to tell each other of logins,
 * gifts, replies, installs and downloads.
 */
public class App extends Application {
    /**
     * System property that points the app at another backend, e.g. http://127.0.0.1:8080/v3.
     */
    public static final String HOST_PROPERTY = "gamecommunity.host";
    /**
     * Set in onCreate before anything else runs, so getInstance returns null only if it is called
     * before the Application has been created.
     */
    private static App instance;

    /**
     * Plain ArrayLists with no locking. Every notify method iterates a fresh copy, so a listener
     * may add or remove itself during a callback without causing a
     * ConcurrentModificationException.
     */
    private final List<OnLoginStateChangeListener> loginStateChangeListeners = new ArrayList<>();
    private final List<OnPostChangeFromGroupListener> postChangeFromGroupListeners = new ArrayList<>();
    private final List<OnReplayNumberChangeListener> replayNumberChangeListeners = new ArrayList<>();
    private final List<OnChangeGiftDataListener> giftDataChangeListeners = new ArrayList<>();
    private final List<IAppInstallListener> appInstallListeners = new ArrayList<>();
    private final List<IDownloadManagerComplete> downloadManagerListeners = new ArrayList<>();
    /**
     * Created in onCreate and used only by runOnMainThread to post work from background threads.
     */
    private Handler mainHandler;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that code triggered during start-up can already reach
        // the instance.
        instance = this;
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // Initialises xUtils, which the chat database manager later needs for x.getDb, so it must
        // run before any screen opens a database.
        x.Ext.init(this);
        x.Ext.setDebug(false);
    }

    public String getHostUrl() {
        // Read on every call rather than cached. Setting the system property therefore redirects
        // later requests, and without it the built-in UrlHelper.HOST_URL is used.
        return System.getProperty(HOST_PROPERTY, UrlHelper.HOST_URL);
    }

    /**
     * Tries the sources in order: a non-empty IMEI, then ANDROID_ID, then an id stored under
     * "customDeviceId". A random UUID is generated and saved on the first launch that reaches the
     * third step, so later launches return the same id.
     */
    public String getCustomDeviceId() {
        try {
            String imei = PhoneUtil.getPhoneImei(this);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            }
        } catch (Exception e) {
            // the IMEI is refused to apps on current Android
        }
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = SPHelper.readString(this, "customDeviceId");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                SPHelper.saveString(this, "customDeviceId", id);
            }
        }
        return id;
    }

    public String getDeviceToken() {
        return SPHelper.readString(this, Constants.UMENG_DEVICE_TOKEN);
    }

    /**
     * Runs the task inline when already on the main looper, so listeners finish before notify
     * returns. From any other thread it only queues the task, and the caller returns before the
     * listeners run.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void addLoginStateChangeListener(OnLoginStateChangeListener listener) {
        loginStateChangeListeners.add(listener);
    }

    public void removeLoginStateChangeListener(OnLoginStateChangeListener listener) {
        loginStateChangeListeners.remove(listener);
    }

    /**
     * Stores the user JSON as "userInfo" (the key every screen reads as "logged in"), with its
     * favourites count as "keepNumber", or clears it, then tells the listeners on the main thread.
     */
    public void notifyLoginStateChangeListener(final boolean isLogin, final String json) {
        if (isLogin) {
            SPHelper.saveString(this, "userInfo", json);
            String collectNum = JsonHelper.jsonUserInfo(json).getCollectNum();
            if (!StringHelper.isEmpty(collectNum)) {
                SPHelper.saveInt(this, Constants.KEEP_NUMBER, Integer.parseInt(collectNum));
            }
        } else {
            SPHelper.removeKey(this, "userInfo");
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot, so a listener that unregisters itself inside the callback
                // does not break the loop.
                for (OnLoginStateChangeListener listener : new ArrayList<>(loginStateChangeListeners)) {
                    // The JSON is parsed again for each listener, so every listener receives its
                    // own UserInfo object.
                    listener.onLoginStateChanger(isLogin, JsonHelper.jsonUserInfo(json));
                }
            }
        });
    }

    public void addPostChangeFromGroupListener(OnPostChangeFromGroupListener listener) {
        postChangeFromGroupListeners.add(listener);
    }

    public void removePostChangeFromGroupListener(OnPostChangeFromGroupListener listener) {
        postChangeFromGroupListeners.remove(listener);
    }

    /**
     * Calls listeners on the caller's thread, unlike the login notify, so a caller off the main
     * thread must not let listeners touch views.
     */
    public void notifyPostChangeFromGroupListener(String groupId, String postId, boolean needMoreGroup) {
        for (OnPostChangeFromGroupListener listener : new ArrayList<>(postChangeFromGroupListeners)) {
            listener.onPostChangeFromGroup(groupId, postId, needMoreGroup);
        }
    }

    public void addReplayNumberChangeListener(OnReplayNumberChangeListener listener) {
        replayNumberChangeListeners.add(listener);
    }

    public void removeReplayNumberChangeListener(OnReplayNumberChangeListener listener) {
        replayNumberChangeListeners.remove(listener);
    }

    /**
     * Same pattern: the count is passed through unchanged on the calling thread.
     */
    public void notifyReplayNumberChangeListener(int replayNumber) {
        for (OnReplayNumberChangeListener listener : new ArrayList<>(replayNumberChangeListeners)) {
            listener.onReplayNumberChange(replayNumber);
        }
    }

    public void addGiftDataChangeListener(OnChangeGiftDataListener listener) {
        giftDataChangeListeners.add(listener);
    }

    public void removeGiftDataChangeListener(OnChangeGiftDataListener listener) {
        giftDataChangeListeners.remove(listener);
    }

    /**
     * Passes the claimed gift's values straight to every listener on the calling thread.
     */
    public void notifyGiftDataChangeListener(int curGift, int position, int giftId) {
        for (OnChangeGiftDataListener listener : new ArrayList<>(giftDataChangeListeners)) {
            listener.onChangeGiftData(curGift, position, giftId);
        }
    }

    public void addAppInstallListener(IAppInstallListener listener) {
        appInstallListeners.add(listener);
    }

    public void removeAppInstallListener(IAppInstallListener listener) {
        appInstallListeners.remove(listener);
    }

    /**
     * action and packageName are forwarded as received, with no filtering by action.
     */
    public void notifyAppInstallStatus(String action, String packageName) {
        for (IAppInstallListener listener : new ArrayList<>(appInstallListeners)) {
            listener.onAppInstalled(action, packageName);
        }
    }

    public void addDownloadManagerListener(IDownloadManagerComplete listener) {
        downloadManagerListeners.add(listener);
    }

    public void removeDownloadManagerListener(IDownloadManagerComplete listener) {
        downloadManagerListeners.remove(listener);
    }

    /**
     * The same task info object is handed to every listener.
     */
    public void notifyDownloadManagerReceiver(CDownloadTaskInfo downloadTaskInfo) {
        for (IDownloadManagerComplete listener : new ArrayList<>(downloadManagerListeners)) {
            listener.onDownloadComplete(downloadTaskInfo);
        }
    }
}
