/*
 * Drives the app's start-up paths under Robolectric against a local BackendServer whose base
 * address setUp keeps in host. Most tests build MainActivity, take the SplashActivity intent it
 * started for a result and build that screen from it, then advance the main looper with idle or
 * waitFor while the app's background HTTP work posts back. Download tests do DownloadManager's
 * part themselves: they write the APK file to the temp path, mark the request successful and
 * deliver the broadcast to the receiver the manifest names. tearDown resets the served version and
 * a static URL field so one test's state does not reach the next.
 */
package com.obsalia.gamecommunity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.listener.IAppInstallListener;
import com.obsalia.gamecommunity.listener.IDownloadManagerComplete;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.SelectTagActivity;
import com.obsalia.gamecommunity.ui.activity.SplashActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.virtual_adapter.CSplashContentCatcher;
import com.obsalia.gamecommunity.ui.virtual_adapter.CSplashInfo;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.DownloadApkForPCHelper;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.MD5Helper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up jobs: splash, splash images, tags, update at start, APK downloads and installs, PC channel. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    /**
     * Package name used for the download and install tests; its APK is fetched from host +
     * "/files/apk/" + GAME + ".apk".
     */
    private static final String GAME = "com.obsalia.game.jianxia";
    private App app;
    /**
     * Base URL returned by BackendServer.start, used to build the expected download and page URLs.
     */
    private String host;

    @Before
    public void setUp() {
        host = BackendServer.start();
        app = App.getInstance();
        // a device's download ids start at 1, Robolectric's at 0: an earlier download takes id 0
        downloads().enqueue(new DownloadManager.Request(Uri.parse(host + "/files/apk/earlier.apk")));
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // Puts the served app version back to 1 so a test that raised it to 2 does not offer an
        // update in later tests.
        BackendServer.setAppVersion(1);
        // mUrl is static and outlives the test instance; setting it to null by reflection keeps a
        // value found in the PC-channel test from reaching other tests.
        Field url = DownloadApkForPCHelper.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        url.set(null, null);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within millis of simulated time; no real time passes, so
        // replies from other threads need waitFor's sleeps as well.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets background work post back until the condition holds (at most 10 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each of at most 400 rounds advances the looper by 100 ms and sleeps 20 ms of real time,
        // so both queued main-thread work and background threads get a chance to finish and post.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // the test instead of returning quietly.
        assertTrue(condition.call());
    }

    private static void click(View view) throws InterruptedException {
        // Waits 350 ms of real time before every click, so two clicks in a row are never closer
        // together than that.
        Thread.sleep(350);
        view.performClick();
    }

    /** Starts the app as the launcher does; returns the splash screen MainActivity started for a result. */
    private SplashActivity startSplash() {
        // MainActivity starts the splash for a result on start-up; its intent is taken from main's
        // for-result queue.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Also takes the next entry off main's plain started-activity queue so it does not linger
        // there.
        shadowOf(main).getNextStartedActivity();
        // The splash is built from the exact intent MainActivity sent, so it sees the extras the
        // app chose.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Waits until the splash counts down from "跳过 3". */
    private static TextView countdown(final SplashActivity splash) throws Exception {
        // skipTv turns visible only once the countdown runs; its first text must be "跳过 3", and
        // each later second of looper time lowers the number by one.
        final TextView skipTv = (TextView) splash.findViewById(R.id.skipTv);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return skipTv.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("跳过 3", skipTv.getText().toString());
        return skipTv;
    }

    private static DialogFragment updateDialog(final SplashActivity splash) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The update prompt is a fragment added under the tag "HintDialogFragment";
                // waiting for it covers the version check's round trip to the backend.
                return splash.getFragmentManager().findFragmentByTag("HintDialogFragment") != null;
            }
        });
        return (DialogFragment) splash.getFragmentManager().findFragmentByTag("HintDialogFragment");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Passing null makes the device look offline; tests that never call this keep the shadow's
     * default network, which is connected but not Wi-Fi, as the off-Wi-Fi test relies on.
     */
    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openConnection().getInputStream();
        // Reads the body into a 1 << 16 = 65536-byte buffer; the loop ends when read returns -1 at
        // end of stream, or 0 once no room is left, and copyOf trims the result to the bytes read.
        byte[] data = new byte[1 << 16];
        int length = 0;
        for (int n; (n = in.read(data, length, data.length - length)) > 0; ) {
            length += n;
        }
        in.close();
        return java.util.Arrays.copyOf(data, length);
    }

    private static void write(String path, byte[] data) throws Exception {
        // Creates missing parent folders first so files can be written under the app's APK folders
        // before anything else has made them.
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(data);
        out.close();
    }

    /** Delivers a broadcast as the platform does to the receivers the manifest names for it. */
    private void broadcast(Intent intent) throws Exception {
        // The receiver is looked up from the manifest's filters for this intent, exactly one must
        // match, and it is created by class name and called directly on the app context.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void splashImagesAreFetchedAtStartAndShownNextTimeWhereATapSelectsTheTab() throws Exception {
        // The first start fetches splash images in the background; waitFor polls until the catcher
        // reports a stored splash.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new CSplashContentCatcher(App.getInstance()).getCurrentSplash().isEmpty();
            }
        });
        CSplashInfo stored = new CSplashContentCatcher(app).getCurrentSplash().get(0);
        String path = stored.getM_strSaveFolder() + File.separator + stored.getM_strSaveName();
        // The first image is saved as splashSrc/0 under the app's external files folder, and its
        // MD5 must match the value getM_strScreenParam returns, compared without regard to case.
        assertEquals(app.getExternalFilesDir(null) + "/splashSrc/0", path);
        assertTrue(MD5Helper.md5sum(path).equalsIgnoreCase(stored.getM_strScreenParam()));

        // the next start shows the stored image; a tap hands its tab back to the main screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        View splashIv = splash.findViewById(R.id.splashIv);
        // the image decoded from the stored file, not the layout's splash_background
        assertNotNull(shadowOf(((BitmapDrawable) ((ImageView) splashIv).getDrawable()).getBitmap()).getCreatedFromStream());
        // Tapping the stored image finishes the splash with RESULT_OK and a result intent naming a
        // tab.
        click(splashIv);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        // The two activities were built separately, so the splash's result is handed to main here;
        // the follow tab then ends up selected.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(splash).getResultIntent());
        assertTrue(main.findViewById(R.id.tabFollowRl).isSelected());
    }

    @Test
    public void splashCountsDownThenOpensTheTagChoiceWhichSavesTheChoice() throws Exception {
        SplashActivity splash = startSplash();
        TextView skipTv = countdown(splash);
        // Each idle(1000) is one second of looper time: "跳过 3" becomes "跳过 2", then "跳过 1", and
        // the third second finishes the splash.
        idle(1000);
        assertEquals("跳过 2", skipTv.getText().toString());
        idle(1000);
        assertEquals("跳过 1", skipTv.getText().toString());
        assertFalse(splash.isFinishing());
        idle(1000);
        assertTrue(splash.isFinishing());

        // With no tags chosen yet, closing the splash starts SelectTagActivity.
        Intent tagIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectTagActivity.class.getName(), tagIntent.getComponent().getClassName());
        SelectTagActivity tags = Robolectric.buildActivity(SelectTagActivity.class, tagIntent).setup().get();
        GridView grid = (GridView) tags.findViewById(R.id.id_grid_mark_selection);
        // The grid shows the 6 tags the backend offers.
        assertEquals(6, grid.getAdapter().getCount());
        // Item 0 is tapped once and item 2 twice; each tap flips "tag_select" between "1" and "0",
        // so item 0 ends chosen and item 2 does not.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 2, 2);
        assertEquals("1", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("tag_select"));
        assertEquals("0", ((HashMap<?, ?>) grid.getAdapter().getItem(2)).get("tag_select"));
        click(tags.findViewById(R.id.select_tag_bt_ok));
        assertTrue(tags.isFinishing());

        // once saved (the server then offers this device no tags), the next start offers none
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                HttpURLConnection asked = (HttpURLConnection) new URL(UrlHelper.SPLASH_TAG_URL).openConnection();
                // The tag endpoint is asked as this device through the imei header; an empty
                // content array means the saved choice has reached the server.
                asked.setRequestProperty("imei", app.getCustomDeviceId());
                // The "\\A" delimiter makes next() return the whole body as one token.
                Scanner body = new Scanner(asked.getInputStream(), "UTF-8").useDelimiter("\\A");
                boolean saved = new JSONObject(body.next()).getJSONArray("content").length() == 0;
                body.close();
                return saved;
            }
        });
        final SplashActivity next = startSplash();
        countdown(next);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.isFinishing();
            }
        });
        // The next start still counts down, but the splash finishes without starting the tag
        // screen.
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void keysAreSwallowedAndSkipClosesAtOnce() throws Exception {
        SplashActivity splash = startSplash();
        TextView skipTv = countdown(splash);
        // A full back-key press, down then up, must leave the splash running.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
        click(skipTv);
        assertTrue(splash.isFinishing());
        // Skipping closes the splash at once and nothing is started after it.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void newerVersionOnWifiShowsItsDescriptionAndYesDownloadsIt() throws Exception {
        // The backend now reports version 2, above the running app's version, and the network is
        // set to connected Wi-Fi.
        BackendServer.setAppVersion(2);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SplashActivity splash = startSplash();
        View dialog = updateDialog(splash).getView();
        assertEquals("1. 新增礼包一键领取\n2. 修复已知问题", text(dialog, R.id.dialogContentTv));
        // On Wi-Fi the dialog shows the release notes, and the button behind noTv and noRl reads
        // "下载更新" and starts the download.
        assertEquals("下载更新", text(dialog, R.id.noTv));
        click(dialog.findViewById(R.id.noRl));
        countdown(splash);

        ShadowDownloadManager downloads = shadowOf(downloads());
        // Two requests: the one setUp enqueued, which took id 0, and the update APK.
        assertEquals(2, downloads.getRequestCount());
        long id = CCommunityApkCatcher.getDownloadTaskId(app, app.getPackageName());
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("游戏社区", shadowOf(request).getTitle());
        assertEquals(host + "/files/apk/com.obsalia.gamecommunity.apk", shadowOf(request).getUri().toString());
        // downloadingTasks holds one "id,package;" entry per running task; with the update at id 1
        // it reads "1,com.obsalia.gamecommunity;".
        assertEquals(id + ",com.obsalia.gamecommunity;", SPHelper.readString(app, "downloadingTasks"));
    }

    @Test
    public void offWifiTheDialogWarnsOfDataUseAndNoGoesOnToTheCountdown() throws Exception {
        BackendServer.setAppVersion(2);
        SplashActivity splash = startSplash();
        View dialog = updateDialog(splash).getView();
        // Off Wi-Fi the dialog first warns about mobile data use before any download starts.
        assertEquals("当前不是WiFi网络，下载将消耗手机流量，是否继续？", text(dialog, R.id.dialogContentTv));
        assertEquals("取消", text(dialog, R.id.yesTv));
        // The button behind yesTv and yesRl reads "取消"; tapping it goes on to the countdown
        // without a download, leaving only setUp's request.
        click(dialog.findViewById(R.id.yesRl));
        countdown(splash);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void withoutNetworkTheSplashToastsAndCountsDown() throws Exception {
        setNetwork(null);
        SplashActivity splash = startSplash();
        countdown(splash);
        // With no active network a toast tells the user, yet the countdown still starts.
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    /** Downloads the game's APK as the download pages do; returns the task id, its file still in the temp folder. */
    private long finishedDownload() throws Exception {
        String url = host + "/files/apk/" + GAME + ".apk";
        // startApkCatcher enqueues the download and records its task id under GAME, which
        // getDownloadTaskId reads back.
        CCommunityApkCatcher.startApkCatcher(app, "剑侠传说", GAME, url);
        long id = CCommunityApkCatcher.getDownloadTaskId(app, GAME);
        // Puts the APK bytes at the temp path and marks the request successful, so the completion
        // receiver finds a finished download there.
        write(CCommunityApkCatcher.generateTempApkPath(GAME), get(url));
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    @Test
    public void finishedDownloadIsHeardThenMovedInstalledAndQueuedForCleaning() throws Exception {
        long id = finishedDownload();
        final List<String> heard = new ArrayList<>();
        app.addDownloadManagerListener(new IDownloadManagerComplete() {
            @Override
            public void onDownloadComplete(CDownloadTaskInfo info) {
                heard.add(CCommunityApkCatcher.getDownloadTaskPackage(App.getInstance(), info.id));
            }
        });
        // DownloadManager announces completion with the download id as an extra, and broadcast
        // hands it to the app's manifest receiver.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(100);

        assertEquals("[" + GAME + "]", heard.toString());
        // After completion the task record is gone, so the lookup returns -1, and the file has
        // moved from the temp path to the APK path.
        assertEquals(-1, CCommunityApkCatcher.getDownloadTaskId(app, GAME));
        assertFalse(new File(CCommunityApkCatcher.generateTempApkPath(GAME)).exists());
        // With auto-install left on, an installer is started with an ACTION_VIEW intent for the
        // moved file and the APK MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(CCommunityApkCatcher.generateApkPath(GAME)), new File(install.getData().getPath()));
        assertTrue(new File(CCommunityApkCatcher.generateApkPath(GAME)).exists());
        // The package is queued in autoDeleteApk, one name followed by ";" per entry, so its APK
        // can be deleted once the package is installed.
        assertEquals(GAME + ";", SPHelper.readString(app, "autoDeleteApk"));
    }

    @Test
    public void withoutAutoInstallTheApkStaysAndANotificationTapOpensTheDownloads() throws Exception {
        // With auto-install off the task record is still dropped, but no installer starts and the
        // file stays at its temp path.
        SPHelper.saveBoolean(app, "settingAutoInstall", false);
        long id = finishedDownload();
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(100);
        assertEquals(-1, CCommunityApkCatcher.getDownloadTaskId(app, GAME));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new File(CCommunityApkCatcher.generateTempApkPath(GAME)).exists());

        ResolveInfo downloadsApp = new ResolveInfo();
        downloadsApp.activityInfo = new android.content.pm.ActivityInfo();
        downloadsApp.activityInfo.packageName = "com.android.providers.downloads.ui";
        downloadsApp.activityInfo.name = "DownloadList";
        // Registers an activity for ACTION_VIEW_DOWNLOADS so the intent the notification receiver
        // starts can resolve to the downloads screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), downloadsApp);
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle(100);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, opened.getAction());
        // The receiver starts this from the application context, outside any activity, so
        // FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void packageBroadcastsAreHeardAndDeleteAQueuedApkOnlyOnce() throws Exception {
        final List<String> heard = new ArrayList<>();
        app.addAppInstallListener(new IAppInstallListener() {
            @Override
            public void onAppInstalled(String action, String packageName) {
                heard.add(action + " " + packageName);
            }
        });
        String apk = CCommunityApkCatcher.generateApkPath(GAME);
        write(apk, new byte[]{1});
        // Two queued names: GAME's entry is removed once its package is added, and "com.other;"
        // stays in the list.
        SPHelper.saveString(app, "autoDeleteApk", "com.other;" + GAME + ";");
        // A package broadcast carries the name as a "package:" URI; the listener hears action and
        // name, and the queued APK file is deleted.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        idle(100);
        assertEquals("[" + Intent.ACTION_PACKAGE_ADDED + " " + GAME + "]", heard.toString());
        assertFalse(new File(apk).exists());
        assertEquals("com.other;", SPHelper.readString(app, "autoDeleteApk"));

        // an APK downloaded again is kept on later package changes
        write(apk, new byte[]{1});
        // GAME is no longer queued, so a replace broadcast is still heard, making two entries, but
        // the newly written file is kept.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + GAME)));
        idle(100);
        assertEquals(2, heard.size());
        assertTrue(new File(apk).exists());
    }

    @Test
    public void pcChannelOpensTheGameDownloadPageOnceInsteadOfTheCountdown() throws Exception {
        File apk = new File(app.getCacheDir(), "pc.apk");
        // Builds a zip whose META-INF/apk_url.json names channel pc and id 1.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("META-INF/apk_url.json"));
        zip.write("{\"ch\":\"pc\",\"id\":\"1\"}".getBytes("UTF-8"));
        zip.close();
        // Points the app's sourceDir at that zip, so the app reads the channel data from it as
        // from its own package file.
        app.getApplicationInfo().sourceDir = apk.getPath();

        SplashActivity splash = startSplash();
        // The PC channel finishes the splash at once and opens WebViewActivity on host +
        // "/page/gamedown?ch=pc&id=1", built from the ch and id values.
        assertTrue(splash.isFinishing());
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getExtras().toString().contains(host + "/page/gamedown?ch=pc&id=1"));

        SplashActivity next = startSplash();
        countdown(next);
        // A second start counts down as usual and starts nothing, so the download page opens only
        // once.
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
