/*
 * Tests the phone side of PC sync through Robolectric in four jobs. The first job covers the User
 * tab row and the notice screens that lead to the QR scanner, and the second covers how the
 * scanner treats different codes. The third runs the sync screen over TCP against a PcSyncServer
 * built in a temporary folder or against a bare ServerSocket, and the fourth covers the phone's
 * HTTP file server obsaliaWebService. Background threads post their results to the main looper, so
 * waitFor alternates idling that looper with short real sleeps until a condition holds or 10 s
 * pass. Views wired through xUtils are tapped through tap, which first sleeps past that library's
 * repeat-tap window.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.pcsync.PcSyncServer;
import com.obsalia.gamecommunity.pcsync.SampleGames;
import com.obsalia.gamecommunity.receiver.AppInstallReceiver;
import com.obsalia.gamecommunity.service.CSyncMonitor;
import com.obsalia.gamecommunity.utils.IpV4Util;
import com.obsalia.gamecommunity.utils.SPHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import httpServer.obsaliaWebServer;
import httpServer.obsaliaWebService;
import scanner.CaptureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * App sync with a PC: the notice screens, the QR scanner, the sync screen against the PC
 * stand-in (stubs/pcsync) and the phone's file server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Index lines in the form name|package|icon file|apk file, one game per line. The last package
     * is installed on the phone in the download test, and that test expects only the first four as
     * rows.
     */
    private static final String GAMES = "星际远征|com.example.star|star.png|star.apk\n"
            + "龙之谷|com.example.dragon|dragon.png|dragon.apk\n"
            + "极速赛车|com.example.race|race.png|race.apk\n"
            + "开心农场|com.example.farm|farm.png|farm.apk\n"
            + "已装游戏|com.example.installed|installed.png|installed.apk\n";

    /**
     * Each test gets a fresh folder that is deleted afterwards, so every test can create its own
     * "pc" folder without a clash.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        BackendServer.start();
        // Each test runs on a new Application, so the context is taken again here, not kept across
        // tests.
        context = RuntimeEnvironment.getApplication();
        // x.Ext.init keeps the first Application it is given; each test has a new one
        ReflectionHelpers.setStaticField(x.Ext.class, "app", context);
    }

    /** Runs the main looper until the condition holds (background threads post back to it), at most 10 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms of real time. Each round advances the main looper's clock by
        // 100 ms and runs what falls due, then checks the condition. It then sleeps 20 ms so
        // socket and download threads can make progress. On timeout the message names what was
        // awaited.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without moving the clock; delayed posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a view wired with xUtils @Event, which drops taps within 300 ms of the last one. */
    private static void tap(View view) throws InterruptedException {
        // 350 ms is longer than the 300 ms window, so successive taps in one test are never
        // dropped, at a cost of 350 ms per tap.
        Thread.sleep(350);
        view.performClick();
        idle();
    }

    private static Intent nextStarted() {
        // Takes the next intent off the application's queue of started activities, which removes
        // it. Null means nothing further was started, so each call sees the start that came after
        // the one the previous call returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        // Looks the dialog up by tag in the framework fragment manager; the result is null when no
        // dialog with that tag is showing.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static PackageInfo installedPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This sourceDir path is what the phone reports to the PC as the APK location, and the
        // download test checks that the advertised URL ends with it.
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        return info;
    }

    // ---- job 1: the User tab's row and the notice screens ----

    @Test
    public void userRowLeadsThroughTheNoticesToTheScanner() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards whatever the main screen started on launch, so the next nextStarted returns
        // only the intent from the row tap.
        nextStarted();
        tap(main.findViewById(R.id.tabUserRl));
        final ListView rows = (ListView) main.findViewById(R.id.id_list_user_information);
        // Position 3 is the sync row of the User list; a null view is enough for the click handler
        // here.
        rows.performItemClick(null, 3, 3);
        Intent intent = nextStarted();
        assertEquals(CSyncAppNoticeActivity.class.getName(), className(intent));

        CSyncAppNoticeActivity notice = Robolectric.buildActivity(CSyncAppNoticeActivity.class, intent).setup().get();
        assertEquals("应用同步", ((TextView) notice.findViewById(R.id.id_text_title)).getText().toString());
        ((CheckBox) notice.findViewById(R.id.id_checkbox_skip_notice)).setChecked(true);
        // Continuing with the box ticked stores qrNotice as true, closes this screen and starts
        // the detail notice.
        notice.findViewById(R.id.id_layout_btn_image_text_sync_app_notice_detail).performClick();
        assertTrue(SPHelper.readBoolean(context, "qrNotice", false));
        assertTrue(notice.isFinishing());
        intent = nextStarted();
        assertEquals(CSyncAppNoticeDetailActivity.class.getName(), className(intent));

        // The detail screen's checkbox is restored from the stored flag, and unticking it before
        // continuing stores false.
        CSyncAppNoticeDetailActivity detail = Robolectric.buildActivity(CSyncAppNoticeDetailActivity.class, intent).setup().get();
        CheckBox skip = (CheckBox) detail.findViewById(R.id.id_checkbox_skip_notice);
        assertTrue(skip.isChecked());
        skip.setChecked(false);
        detail.findViewById(R.id.id_layout_btn_image_text_sync_app_notice_detail_start_connect).performClick();
        // Reading with a default of true means this passes only when false was actually written.
        assertFalse(SPHelper.readBoolean(context, "qrNotice", true));
        assertTrue(detail.isFinishing());
        assertEquals(CaptureActivity.class.getName(), className(nextStarted()));

        // back on a notice screen closes it
        CSyncAppNoticeDetailActivity again = Robolectric.buildActivity(CSyncAppNoticeDetailActivity.class).setup().get();
        // Built without an intent here, since only the back button is exercised.
        again.findViewById(R.id.id_btn_backward).performClick();
        assertTrue(again.isFinishing());

        // "don't show again" set: the row opens the scanner directly
        SPHelper.saveBoolean(context, "qrNotice", true);
        // The flag was set straight through SPHelper just above, so this tap skips both notices
        // and opens the scanner.
        rows.performItemClick(null, 3, 3);
        assertEquals(CaptureActivity.class.getName(), className(nextStarted()));

        // a sync running (the sync screen is bound to CSyncMonitor): the row brings that screen back
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, CSyncMonitor.class);
        // Robolectric's ActivityManager lists only the services set here, so this makes
        // CSyncMonitor look running to the row's handler.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        rows.performItemClick(null, 3, 3);
        intent = nextStarted();
        assertEquals(CSyncAppDetailActivity.class.getName(), className(intent));
        // No ip extra is sent, so the intent brings back the sync screen rather than opening a new
        // connection. The singleTask launch mode checked next lets the running instance be reused.
        assertNull(intent.getStringExtra(CSyncAppDetailActivity.STR_ARG_PARAM_IP));
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    // ---- job 2: the scanner ----

    /** The QR code of the text as the camera's NV21 preview frame of the given size. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // Encodes the text to a width×height module matrix and lays it out as an NV21 frame. The
        // frame has width*height luma bytes, with dark modules at 0 and light ones at 255,
        // followed by width*height/2 interleaved chroma bytes. All chroma bytes are set to 128,
        // the neutral value, so the frame is pure grey. For example, 640×480 gives 307200 luma
        // bytes plus 153600 chroma bytes, 460800 in all.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    private static void showFrame(CaptureActivity scanner, String text) throws Exception {
        // Reads the scanner's private camera field. The frame is built at that camera's preview
        // size so the decoder gets the dimensions it expects.
        Camera camera = ReflectionHelpers.getField(scanner, "m_camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Hands the frame to the preview callback the scanner registered; idle then runs whatever
        // the decode posts to the main thread.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
        idle();
    }

    private static CaptureActivity openScanner() {
        // Robolectric's fake surface holder never announces a surface on its own, so
        // surfaceCreated is called here for each registered callback. Copying the list first keeps
        // the loop intact if a callback adds or removes callbacks.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.id_surface_capture_preview);
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
                shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        return scanner;
    }

    @Test
    public void scannerReadsTheQrCodeAndStartsTheSyncOnTheSameNetwork() throws Exception {
        // a text that is no sync code (no ip parameter, or an address that is no number): the error
        // dialog, and scanning goes on
        CaptureActivity scanner = openScanner();
        for (String text : new String[] {"http://example.org/hello", "http://example.org/?zip=1&port=80",
                "http://pc.sync/?ip=1.2.3.4_255.0.0.0&port=9527"}) {
            showFrame(scanner, text);
            DialogFragment error = dialog(scanner, "HintDialogFragmentVertical");
            assertNotNull(error);
            assertFalse(scanner.isFinishing());
            // After each error dialog is dismissed, focus is handed back by hand, since the same
            // scanner takes the next frame.
            tap(error.getView().findViewById(R.id.yesRl));
            scanner.onWindowFocusChanged(true);
        }

        // the phone's own segment: the sync screen opens with the PC's address and port
        Map<String, String> own = obsaliaWebServer.getIpMask();
        long ip = IpV4Util.getIpV4Value(own.get("ip")) & 0xffffffffL;
        long mask = IpV4Util.getIpV4Value(own.get("mask")) & 0xffffffffL;
        // The ip parameter carries two address_mask pairs joined by '-'. The second pair is the
        // phone's own address and mask as unsigned decimals, and the screen must get the phone's
        // dotted address and the port 9527.
        showFrame(scanner, "http://pc.sync/?ip=1_0-" + ip + "_" + mask + "&port=9527");
        Intent intent = nextStarted();
        assertEquals(CSyncAppDetailActivity.class.getName(), className(intent));
        assertEquals(own.get("ip"), intent.getStringExtra("ip"));
        assertEquals("9527", intent.getStringExtra("port"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerOnAnotherNetworkOffersTheSettingsOrCancels() throws Exception {
        // the PC stand-in's code names 127.0.0.1/8, which is not the phone's network
        File folder = temp.newFolder("pc");
        Files.write(new File(folder, PcSyncServer.INDEX_FILE).toPath(), GAMES.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port. Only the server's QR text is needed, so it is
        // stopped straight away.
        PcSyncServer pc = new PcSyncServer(folder, 0);
        String qr = pc.getQrText();
        pc.stop();

        CaptureActivity scanner = openScanner();
        showFrame(scanner, qr);
        // The code names another network, so nothing is started and a prompt dialog shows instead.
        assertNull(nextStarted());
        DialogFragment prompt = dialog(scanner, "HintDialogFragment");
        TextView content = (TextView) prompt.getView().findViewById(R.id.dialogContentTv);
        assertEquals(context.getString(R.string.sync_app_notice_wifi_content), content.getText().toString());
        // "修改网络" asks once more, then opens the wireless settings
        tap(prompt.getView().findViewById(R.id.noRl));
        // The confirmation is a support AlertDialog, and its positive button leads to the wireless
        // settings.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        assertFalse(scanner.isFinishing());

        // "取消同步" closes the scanner
        scanner.onWindowFocusChanged(true);
        // The same code again brings the prompt back, and its other button ends the scan.
        showFrame(scanner, qr);
        tap(dialog(scanner, "HintDialogFragment").getView().findViewById(R.id.yesRl));
        assertTrue(scanner.isFinishing());
    }

    // ---- job 3: the sync screen against the PC stand-in ----

    private static ListView rowsOf(Activity sync) {
        return (ListView) sync.findViewById(R.id.id_list_view_sync_app);
    }

    private static String rowText(Activity sync, int position, int id) {
        // getChildAt counts laid-out children, not adapter positions. These match here only
        // because the list shows at most four rows starting from the first.
        View row = rowsOf(sync).getChildAt(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String status(Activity sync, int position) {
        return rowText(sync, position, R.id.id_text_list_item_sync_app_status);
    }

    /** A tap on a row; the screen's answers from other threads wait until the main looper runs. */
    private static void tapRow(Activity sync, int position) {
        ListView rows = rowsOf(sync);
        // Passes the laid-out row view, so the click handler can update that row's widgets.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    @Test
    public void syncScreenListsThePcGamesDownloadsAndInstallsThem() throws Exception {
        File folder = temp.newFolder("pc");
        Files.write(new File(folder, PcSyncServer.INDEX_FILE).toPath(), GAMES.getBytes("UTF-8"));
        // 16 MiB games, so the first three downloads still run when the fourth row is tapped
        String[] packages = {"star", "dragon", "race", "farm"};
        for (String name : packages) {
            // 16 << 20 is 16,777,216 bytes per APK.
            SampleGames.write(new File(folder, name + ".apk"), SampleGames.apk("com.example." + name, name, 16 << 20));
        }
        // Port 0 picks a free port, which the intent below reads back through getPort.
        PcSyncServer pc = new PcSyncServer(folder, 0).start();
        // one of the PC's games is on the phone already (its icon is the platform's default one)
        shadowOf(context.getPackageManager()).installPackage(installedPackage("com.example.installed"));

        Intent intent = new Intent(context, CSyncAppDetailActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(pc.getPort()));
        final CSyncAppDetailActivity sync = Robolectric.buildActivity(CSyncAppDetailActivity.class, intent).setup().get();
        // Creating the sync screen starts the phone's file server service.
        assertEquals(obsaliaWebService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // the list comes in on the connection's thread; the rows change only on the main thread, so
        // the list view is never out of step with them
        for (int i = 0; i < 500 && pc.getPhoneApps().isEmpty(); i++) {
            // Waits in real time, without idling the looper, until the phone has sent its app
            // list: at most 500 × 20 ms = 10 s, then 500 ms more. The row-count check that follows
            // would show any adapter change made off the main thread as a mismatch between the
            // list view and its adapter.
            Thread.sleep(20);
        }
        Thread.sleep(500);
        assertEquals(rowsOf(sync).getCount(), rowsOf(sync).getAdapter().getCount());
        waitFor("the PC's games", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four rows, not five: the game already on the phone is left out.
                return rowsOf(sync).getChildCount() == 4;
            }
        });
        assertEquals(View.VISIBLE, sync.findViewById(R.id.id_layout_sync_detail).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.id_layout_empty).getVisibility());
        String[] names = {"星际远征", "龙之谷", "极速赛车", "开心农场"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], rowText(sync, i, R.id.id_text_list_item_sync_app_name));
            assertEquals("下载", status(sync, i));
            assertEquals("0%", rowText(sync, i, R.id.id_text_list_item_sync_app_percent));
        }
        // the icons come over the PNG socket
        waitFor("the icons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < 4; i++) {
                    // An icon counts as loaded only once its drawable is a BitmapDrawable built
                    // from the PNG that came over the socket.
                    ImageView icon = (ImageView) rowsOf(sync).getChildAt(i).findViewById(R.id.id_image_list_item_sync_app_icon);
                    if (!(icon.getDrawable() instanceof BitmapDrawable)) {
                        return false;
                    }
                }
                return true;
            }
        });
        File pcPng = new File(Environment.getExternalStorageDirectory(), "obsaliaGameCommunity/pcPng/star.png");
        // Icons are cached under external storage in pcPng under the PC's file name, byte for byte
        // the same as the PC's file.
        assertArrayEquals(Files.readAllBytes(new File(folder, "star.png").toPath()), Files.readAllBytes(pcPng.toPath()));
        // the phone told the PC its own apps, as links into its file server
        boolean listed = false;
        for (PcSyncServer.PhoneApp app : pc.getPhoneApps()) {
            if (app.packageName.equals("com.example.installed")) {
                // The phone's apps are advertised as http URLs that end with port 43721 followed
                // by the package's sourceDir path.
                listed = app.apkUrl.startsWith("http://") && app.apkUrl.endsWith(":43721/data/app/com.example.installed/base.apk");
            }
        }
        assertTrue(listed);

        // three downloads at once, the fourth waits
        for (int i = 0; i < 4; i++) {
            // tapRow does not idle the looper, so the statuses read next show the state right
            // after the four taps: the first three syncing and the fourth waiting.
            tapRow(sync, i);
        }
        assertEquals("同步中", status(sync, 0));
        assertEquals("同步中", status(sync, 2));
        assertEquals("等待中", status(sync, 3));
        waitFor("the downloads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < 4; i++) {
                    // Every row must reach the install state; a row still downloading keeps the
                    // wait going.
                    if (!status(sync, i).equals("安装")) {
                        return false;
                    }
                }
                return true;
            }
        });
        String[] apks = {"star.apk", "dragon.apk", "race.apk", "farm.apk"};
        File pcApk = new File(Environment.getExternalStorageDirectory(), "obsaliaGameCommunity/pcApk");
        for (int i = 0; i < 4; i++) {
            assertEquals("100%", rowText(sync, i, R.id.id_text_list_item_sync_app_percent));
            // Each downloaded APK in pcApk must match the PC's file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(folder, apks[i]).toPath()),
                    Files.readAllBytes(new File(pcApk, apks[i]).toPath()));
        }

        // "安装" opens the installer with the downloaded APK
        tapRow(sync, 0);
        // Tapping a finished row fires an ACTION_VIEW intent for the saved file with the APK MIME
        // type.
        idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(pcApk, "star.apk")), install.getData());
        // the system installs it and tells the app: the row reads "打开", and a tap starts the game
        shadowOf(context.getPackageManager()).installPackage(installedPackage("com.example.star"));
        // Registers a launcher activity for the game so the screen can resolve and start it once
        // it shows as installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.star");
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.star";
        game.activityInfo.name = "com.example.star.MainActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, game);
        // (Robolectric does not hand this system broadcast to the manifest's receiver; done as the system does)
        new AppInstallReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.star")));
        // Moves the looper clock by 100 ms so that any update the receiver posts, even one briefly
        // delayed, reaches the row before its status is read.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals("打开", status(sync, 0));
        tapRow(sync, 0);
        idle();
        assertEquals("com.example.star.MainActivity", className(nextStarted()));

        // back keeps the sync in the background while rows exist
        sync.findViewById(R.id.id_btn_backward).performClick();
        // Back does not finish the screen while rows exist.
        assertFalse(sync.isFinishing());

        // cancel: confirm, disconnect, delete the sync folder, close
        sync.findViewById(R.id.id_layout_btn_image_text).performClick();
        idle();
        // In this dialog the confirm label sits in noTv, so tapping noRl confirms the cancel.
        DialogFragment confirm = dialog(sync, "HintDialogFragment");
        TextView yes = (TextView) confirm.getView().findViewById(R.id.noTv);
        assertEquals("确定", yes.getText().toString());
        tap(confirm.getView().findViewById(R.id.noRl));
        assertTrue(sync.isFinishing());
        // The whole app folder on external storage goes, including pcPng and pcApk.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "obsaliaGameCommunity").exists());
        pc.stop();
    }

    @Test
    public void syncScreenWithoutAPcSaysTheConnectionFailedAndBackCloses() throws Exception {
        // Binding port 0 and then closing leaves a port with nothing listening, so the screen's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Intent intent = new Intent(context, CSyncAppDetailActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(port));
        ActivityController<CSyncAppDetailActivity> controller = Robolectric.buildActivity(CSyncAppDetailActivity.class, intent).setup();
        CSyncAppDetailActivity sync = controller.get();
        final String failed = context.getString(R.string.sync_app_connect_err);
        waitFor("the connection error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so the wait ends when the connection-error
                // text is the newest toast.
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure, the empty-state layout is the one shown.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.id_layout_empty).getVisibility());
        sync.onBackPressed();
        assertTrue(sync.isFinishing());
        // the phone's file server the screen started (now running) stops with the screen
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, obsaliaWebService.class);
        // The service is declared running, because the screen stops it on destroy only when the
        // ActivityManager reports it.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.destroy();
        assertEquals(obsaliaWebService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void syncScreenPassesOverOtherPacketsAndSaysWhenThePcResetsTheConnection() throws Exception {
        File folder = temp.newFolder("pc");
        // Keeps only the first game line, so a single row is expected.
        Files.write(new File(folder, PcSyncServer.INDEX_FILE).toPath(), GAMES.split("\n")[0].getBytes("UTF-8"));
        PcSyncServer games = new PcSyncServer(folder, 0);
        // gameListPacket is private and static, so it is called by reflection. It gives the exact
        // bytes the server would send for this list, and the server is stopped afterwards.
        byte[] list = ReflectionHelpers.callStaticMethod(PcSyncServer.class, "gameListPacket",
                ReflectionHelpers.ClassParameter.from(List.class, games.readGames()));
        games.stop();
        // a PC that answers the game list request with a heartbeat reply (108) first, then the list
        ServerSocket pc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Bounds accept to 10 s so a screen that never connects fails the test instead of hanging
        // it.
        pc.setSoTimeout(10000);
        Intent intent = new Intent(context, CSyncAppDetailActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(pc.getLocalPort()));
        final CSyncAppDetailActivity sync = Robolectric.buildActivity(CSyncAppDetailActivity.class, intent).setup().get();
        Socket phone = pc.accept();
        // Reads the 16-byte request the screen sends first; its contents are not checked.
        new DataInputStream(phone.getInputStream()).readFully(new byte[16]);
        // A 16-byte little-endian packet: a 4-byte start marker, the total length 16 as an int,
        // the shorts 1 and 108, and a 4-byte end marker, which makes 4+4+2+2+4 bytes.
        phone.getOutputStream().write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("<XIN".getBytes("UTF-8"))
                .putInt(16).putShort((short) 1).putShort((short) 108).put("TIA>".getBytes("UTF-8")).array());
        phone.getOutputStream().write(list);
        waitFor("the PC's game", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row means the screen skipped the earlier packet and still read the list
                // after it.
                return rowsOf(sync).getChildCount() == 1;
            }
        });
        // the PC resets the connection: the screen says the connection failed
        phone.setSoLinger(true, 0);
        // With linger set to zero just above, close resets the connection instead of ending it
        // normally, and that reset is the case under test.
        phone.close();
        final String failed = context.getString(R.string.sync_app_connect_err);
        waitFor("the connection error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        pc.close();
    }

    // ---- job 4: the phone's file server ----

    @Test
    public void fileServerAnswersFilesAndDirectories() throws Exception {
        // create, then startCommand with flags 0 and start id 1; the second start below uses id 2.
        ServiceController<obsaliaWebService> service = Robolectric.buildService(obsaliaWebService.class).create().startCommand(0, 1);
        // started once more while it runs: it goes on serving
        service.startCommand(0, 2);
        // The space and the non-ASCII characters in the name exercise the path encoding done in
        // open.
        File file = temp.newFile("图标 1.png");
        byte[] bytes = SampleGames.solidPng(8, 8, 0x3366cc);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();

        HttpURLConnection get = open(file.getAbsolutePath());
        assertEquals(200, get.getResponseCode());
        // The content type carries a UTF-8 charset even for PNG data.
        assertEquals("image/png; charset=UTF-8", get.getContentType());
        assertArrayEquals(bytes, readAll(get.getInputStream()));

        HttpURLConnection dir = open(file.getParent());
        assertEquals(200, dir.getResponseCode());
        // A directory answers 200 with an empty body.
        assertEquals(0, readAll(dir.getInputStream()).length);

        assertEquals(404, open(file.getAbsolutePath() + ".missing").getResponseCode());

        // destroyed: its thread lets go of the port, free for the next start
        service.destroy();
        // Tries to bind the port up to 50 times, 100 ms apart, so the server thread has about 5 s
        // to release it after destroy.
        for (int i = 0; ; i++) {
            try {
                new ServerSocket(obsaliaWebService.PORT).close();
                break;
            } catch (BindException stillBound) {
                assertTrue("the port stays bound", i < 50);
                Thread.sleep(100);
            }
        }
    }

    private static HttpURLConnection open(String path) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                // Encodes each non-empty path segment and turns '+' into %20, because URLEncoder
                // writes spaces in the form style while a path needs %20; for example, /tmp/a
                // b.png becomes /tmp/a%20b.png.
                encoded.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        }
        URL url = new URL("http://127.0.0.1:" + obsaliaWebService.PORT + encoded);
        HttpURLConnection connection = null;
        // the server thread may still be binding its port
        for (int i = 0; i < 50; i++) {
            // A fresh connection object is made for each try. After 50 refusals the last,
            // unconnected one is returned, and the caller's request then reports the failure.
            connection = (HttpURLConnection) url.openConnection();
            try {
                connection.connect();
                return connection;
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns -1 (or 0), then closes the stream, so every connection read
        // here is released.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
