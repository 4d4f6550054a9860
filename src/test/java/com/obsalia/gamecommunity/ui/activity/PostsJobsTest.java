/*
 * Runs the community app's post-related screens under Robolectric against a local backend started
 * before each test, and checks what each screen loads, starts, stores and shows. Each test builds
 * an activity from its newInstance intent and calls the JavaScript interface registered as
 * "control" the way the page's scripts would. It then pumps the main looper with idle or waitFor
 * until background HTTP work posts its result back. login and pageLogin post the login form
 * straight to the backend, pull the user JSON out of the reply and hand it to the login screen,
 * which stores it under "userInfo"; later screens take their xid header and per-user URLs from
 * that stored JSON.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.hyphenate.easeui.utils.CyUtils;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obsalia.gamecommunity.ui.StrategySteps.located;
import static com.obsalia.gamecommunity.ui.StrategySteps.ownOrigin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Post screens, video post, writing a post, favourites, replies, web pages and login, sharing. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {
    /**
     * Base URL of the backend started in setUp; every expected page, file and upload URL is built
     * from it.
     */
    private String host;

    @Before
    public void setUp() {
        // Starts the backend and returns its base URL, so URLs never carry a fixed port.
        host = BackendServer.start();
        // a device's download ids start at 1, Robolectric's at 0: an earlier download takes id 0
        ((DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse(host + "/files/apk/earlier.apk")));
    }

    // ---- helpers ----

    private static void idle() throws InterruptedException {
        // Three rounds, each running main-looper tasks due within 100 ms and then sleeping 20 ms
        // of real time, so a background thread that has just finished can post its result before
        // the next round runs it.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Lets HTTP work post back until the toast (or, with null, the activity's close) arrives. */
    private static void waitFor(String toast, Activity closing) throws InterruptedException {
        // Up to 100 idle calls, which is at least six seconds of real sleeping, before the wait
        // gives up.
        for (int i = 0; i < 100; i++) {
            idle();
            // Compares only the text of the latest toast, so a matching toast shown earlier also
            // ends the wait. With toast null, closing must be a real activity and the wait ends
            // once it is finishing.
            if (toast != null ? toast.equals(ShadowToast.getTextOfLatestToast()) : closing.isFinishing()) {
                return;
            }
        }
        // The failure names what was awaited and the last toast seen, which usually shows the
        // server's error message.
        throw new AssertionError("waited for " + (toast != null ? toast : "close") + ", toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pauses 350 ms of real time first, so consecutive clicks are always at least that far apart,
     * then runs what the click posted.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(350);
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Every screen tested here keeps its page in the view with id webView.
     */
    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /**
     * Records script calls as well as page loads, since "javascript:..." strings are loaded
     * through the same view; this is how the tests see what the activity told the page.
     */
    private static String lastUrl(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * The bridge object the activity registered under the name "control"; tests cast it to the
     * screen's JSInterface and call its methods as page scripts would.
     */
    private static Object control(Activity activity) {
        return shadowOf(web(activity)).getJavascriptInterface("control");
    }

    /** A link to another site goes to the browser; one to the app's own server loads in the page once, with the headers. */
    private void linksOfOtherSitesLeave(Activity activity) {
        // Must run after the screen's own page is loaded, and works on a finished activity too,
        // since only the view and its client are used.
        WebView view = web(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Clears earlier starts, so the browser intent read below can only come from the link
        // handled here.
        shadowOf(activity).clearNextStartedActivities();
        // A link on the app's own server is handled (true) by loading it in the same view.
        assertTrue(client.shouldOverrideUrlLoading(view, host + "/sociaty/index"));
        assertEquals(host + "/sociaty/index", lastUrl(activity));
        // The reload carries the extra header os=android along with the other headers.
        assertEquals("android", shadowOf(view).getLastAdditionalHttpHeaders().get("os"));
        // A link to another site is also reported as handled, but the view keeps the previous URL
        // and the link goes out as an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/page"));
        assertEquals(host + "/sociaty/index", lastUrl(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }


    /** HintDialogFragment's button labelled with its yes text is noRl (its ids are swapped), cancel is yesRl. */
    private static View dialogView(Activity activity, String tag) {
        // Finds the dialog by the tag it was shown under; the assertion names the tag if no such
        // dialog is showing.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        // Buttons are looked up by id in the decor view, which holds the whole dialog layout.
        return fragment.getDialog().getWindow().getDecorView();
    }

    /**
     * Gives the resource id the view's background was created from, so icons can be compared with
     * mipmap ids.
     */
    private static int iconOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * POSTs the form straight to the backend, bypassing the app. Values go out as given, without
     * URL encoding, so callers pass only plain names and numbers.
     */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream; the buffer is never empty, so a
        // blocking read never returns 0 before then.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decodes once at the end, so a multi-byte character split between two reads still comes
        // out whole.
        return bytes.toString("UTF-8");
    }

    /** Does the login page's part in an open login screen: the form's result page hands the user JSON to control. */
    private void pageLogin(WebViewActivity login, String user, String password) throws Exception {
        // The backend's login form answers with a page whose script passes the user JSON to the
        // app.
        String page = http(host + "/user/login", "username=" + user + "&password=" + password);
        // Captures the object literal inside setUidAndName(JSON.stringify(...)); the greedy match
        // runs to the last "}" that is followed by "))".
        Matcher matcher = Pattern.compile("setUidAndName\\(JSON\\.stringify\\((\\{.*\\})\\)\\)").matcher(page);
        assertTrue(matcher.find());
        ((WebViewActivity.JSInterface) control(login)).setUidAndName(matcher.group(1));
        // The login screen finishes itself once it has stored the user, so waiting for its close
        // means the login is done.
        waitFor(null, login);
    }

    /** Logs in through the login screen, as the user tab's login row starts it. */
    private UserInfo login(String user, String password) throws Exception {
        // The screen is built as the user tab builds it, with the login title and LOGIN_URL.
        Context app = App.getInstance();
        pageLogin(Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.newInstance(app, "登录", UrlHelper.LOGIN_URL)).setup().get(), user, password);
        // Reads back the stored JSON, so the returned user is exactly what later screens will
        // read.
        return JsonHelper.jsonUserInfo(SPHelper.readString(app, "userInfo"));
    }

    /**
     * Opens a post screen for the given thread id with a fixed image and the content text shown as
     * preview.
     */
    private PostDetailActivity openPost(String tid, String subject) {
        return Robolectric.buildActivity(PostDetailActivity.class, PostDetailActivity.newInstance(App.getInstance(), subject,
                host + "/img/game_1.png", host + "/thread/view?tid=" + tid, tid, "预览")).setup().get();
    }

    // ---- jobs ----

    @Test
    public void postDetailLoggedIn() throws Exception {
        // Logging in first makes the post page load with the user's xid header.
        UserInfo alice = login("alice", "alice123");
        PostDetailActivity activity = openPost("2", "门派选择推荐");
        assertEquals(host + "/thread/view?tid=2", lastUrl(activity));
        assertEquals(alice.getUid(), shadowOf(web(activity)).getLastAdditionalHttpHeaders().get("xid"));
        assertEquals("门派选择推荐", ((TextView) activity.findViewById(R.id.titleTv)).getText().toString());
        // The bottom bar stays hidden until the page reports the post's details.
        assertEquals(View.GONE, activity.findViewById(R.id.postDetailBottomLl).getVisibility());

        // the page's myFunction()/gameiscollect()
        PostDetailActivity.JSInterface page = (PostDetailActivity.JSInterface) control(activity);
        // These three calls replay the page's scripts; with keep state 0 the post is not yet kept,
        // so the first collect click below adds it.
        page.setPostInfo("门派选择推荐", host + "/img/game_1.png", host + "/thread/view?tid=2", "2");
        page.setKeepState(0);
        page.setCommentNumber("1");
        idle();
        // After the page's calls have been run, the bar is visible and the count the page gave
        // appears in it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.postDetailBottomLl).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.commentNumberTv)).getText().toString());

        click(activity, R.id.collectionLl);
        waitFor("收藏成功", null);
        // A kept post shows the hover icon; the plain icon returns after the post is removed.
        assertEquals(R.mipmap.collection_hover, iconOf(activity.findViewById(R.id.collectionIv)));
        // The stored keepNumber must equal the number of kept posts the backend lists, fetched
        // with a page size of 100 to get them all.
        int kept = new JSONObject(http(alice.getCollectUrl(), "pagenum=100")).getJSONObject("content").getJSONArray("data").length();
        assertEquals(kept, SPHelper.readInt(activity, "keepNumber", -1));
        click(activity, R.id.collectionLl);
        waitFor("已取消收藏", null);
        assertEquals(R.mipmap.collection, iconOf(activity.findViewById(R.id.collectionIv)));
        // Removing the post lowers the stored count by exactly one.
        assertEquals(kept - 1, SPHelper.readInt(activity, "keepNumber", -1));

        // The scroll button only asks the page to scroll, through click_scroll.
        click(activity, R.id.slidingToCommentLl);
        assertEquals("javascript:click_scroll()", lastUrl(activity));
        // While logged in, the comment bar opens the text input dialog instead of the login
        // prompt.
        click(activity, R.id.commentsContentTv);
        View input = dialogView(activity, "InputDialogFragment");
        ((EditText) input.findViewById(R.id.inputContentEt)).setText("说得'好'");
        // Keeps this click 350 ms after the previous one, like click does.
        Thread.sleep(350);
        input.findViewById(R.id.inputSendTv).performClick();
        idle();
        // The reply reaches the page through thread_replay: the stored user JSON in single quotes,
        // the text in double quotes and an empty third argument. That way 说得'好' keeps its single
        // quotes unchanged.
        assertEquals("javascript:thread_replay('" + SPHelper.readString(activity, "userInfo") + "',\"说得'好'\",'')",
                lastUrl(activity));

        // links in the page open other posts and the game
        page.lookOtherPostDetail(1, "", host + "/files/video/video_46.mp4", "门派战", "", host + "/thread/view?tid=46", "46");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailToVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(host + "/files/video/video_46.mp4", video.getStringExtra(PostDetailToVideoActivity.VIDEO_URL));
        // Opening the game from the page starts the game screen with the game's thread-list URL.
        page.goToGameDetailActivity("1", "剑侠传说", host + "/game/threads?fid=1", "", "3", "公告", "com.obsalia.game.jianxia");
        idle();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(host + "/game/threads?fid=1", game.getStringExtra(GameDetailActivity.GAME_URL));

        // Back closes the post with RESULT_OK and messageNumber 1, the comment count the page set
        // above.
        click(activity, R.id.backIv);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("messageNumber", 0));
        // Checked after closing: the web view and its client still answer.
        linksOfOtherSitesLeave(activity);
    }

    @Test
    public void postDetailLoggedOutAsksLoginAndTellsThePage() throws Exception {
        // No login here; Robolectric gives each test fresh preferences, so no user is stored.
        PostDetailActivity activity = openPost("4", "装备强化技巧");
        // Logged out, commenting shows the login prompt instead of the input dialog.
        click(activity, R.id.commentsContentTv);
        Thread.sleep(350);
        // yesRl is the cancel button of this dialog.
        dialogView(activity, "HintDialogFragment").findViewById(R.id.yesRl).performClick();
        idle();
        // cancel: the dialog is gone, the post stays open and nothing is started
        assertNull(activity.getFragmentManager().findFragmentByTag("HintDialogFragment"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Keeping a post also asks to log in first; noRl confirms and starts the login screen for
        // result with request code 1.
        click(activity, R.id.collectionLl);
        Thread.sleep(350);
        dialogView(activity, "HintDialogFragment").findViewById(R.id.noRl).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // The login screen gets its page URL through the detailUrl extra.
        assertEquals(UrlHelper.LOGIN_URL, started.intent.getStringExtra("detailUrl"));
        // Built from the very intent the post screen started, as the system would do.
        WebViewActivity login = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        pageLogin(login, "carol", "carol123");
        // Hands the login screen's own result back to the post screen.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // After login the post tells its page through download_complete, passing the stored user
        // JSON.
        assertEquals("javascript:download_complete('" + SPHelper.readString(activity, "userInfo") + "')", lastUrl(activity));
        assertTrue(lastUrl(activity).contains("\"username\":\"carol\""));
    }

    @Test
    public void pageDownloadCalls() throws Exception {
        String pkg = "com.obsalia.game.kuangbiao";
        PostDetailActivity activity = openPost("33", "沙漠之心赛道跑法");
        PostDetailActivity.JSInterface page = (PostDetailActivity.JSInterface) control(activity);
        // With an empty name and URL the call only shows a toast, and the package stays in state
        // 0.
        page.onStartDownload("", pkg, "");
        idle();
        assertEquals("未找到相关数据，请稍候重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.getDownloadState(pkg));

        // not on Wi-Fi: asked first; yes downloads
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // On a mobile network the download first asks with the Wi-Fi hint dialog.
        page.onStartDownload("极速狂飙", pkg, host + "/files/apk/" + pkg + ".apk");
        idle();
        View dialog = dialogView(activity, "HintDialogFragment");
        assertEquals(activity.getString(R.string.dialog_hint_wifi_title),
                ((TextView) dialog.findViewById(R.id.dialogTitleTv)).getText().toString());
        Thread.sleep(350);
        // noRl is the confirm button, so the download is queued.
        dialog.findViewById(R.id.noRl).performClick();
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The task id is stored per package when the download is queued; the download manager's
        // shadow returns the queued request for it.
        long id = CCommunityApkCatcher.getDownloadTaskId(activity, pkg);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(host + "/files/apk/" + pkg + ".apk", shadowOf(request).getUri().toString());
        // the device's part: the download runs, its file arrives, DOWNLOAD_COMPLETE goes to the manifest's receiver
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // Across this test the page sees the state go 0 nothing, 1 running, 2 downloaded, 3
        // installed.
        assertEquals(1, page.getDownloadState(pkg));
        // (into the app's temp folder: its path is fixed when FileHelper loads, Robolectric's storage moves each test)
        File file = new File(CCommunityApkCatcher.generateTempApkPath(pkg));
        // The download manager's shadow writes no file, so an empty one is placed at the temp path
        // the app waits on.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Must be successful before the broadcast, as the receivers read the request's status.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Carries the download id, so the receivers can match it to the package.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Every receiver the manifest declares for DOWNLOAD_COMPLETE is created and called
        // directly with the application context.
        for (ResolveInfo receiver : activity.getPackageManager().queryBroadcastReceivers(complete, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(App.getInstance(), complete);
        }
        idle();
        // the completion reaches the page; the file is installed (auto-install), from the page too, then opened
        assertEquals("javascript:apk_isok('" + pkg + "')", lastUrl(activity));
        assertEquals(2, page.getDownloadState(pkg));
        File apk = new File(FileHelper.DOWNLOAD_APK_PATH, pkg + ".apk");
        // On completion the app starts the install itself for the file named after the package in
        // the download folder.
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
        // The page's own install call starts another ACTION_VIEW for the same file.
        page.openInstall(pkg);
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());

        // Registers the package with a launcher activity in the shadow package manager, so
        // startApp can resolve a launch intent for it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        // The same install notice the system broadcast would give; the page hears apk_isok again
        // and the state becomes 3.
        App.getInstance().notifyAppInstallStatus(Intent.ACTION_PACKAGE_ADDED, pkg);
        assertEquals("javascript:apk_isok('" + pkg + "')", lastUrl(activity));
        assertEquals(3, page.getDownloadState(pkg));
        page.startApp(pkg);
        idle();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void videoPostPlaysAndFullScreenHidesBars() throws Exception {
        String videoUrl = host + "/files/video/video_46.mp4";
        // The extras are title, an empty image, the post URL, thread id, preview text and the
        // video URL.
        ActivityController<PostDetailToVideoActivity> screen = Robolectric.buildActivity(PostDetailToVideoActivity.class,
                PostDetailToVideoActivity.newInstance(App.getInstance(), "剑侠传说门派战精彩集锦", "", host + "/thread/view?tid=46", "46", "预览", videoUrl)).setup();
        Activity activity = screen.get();
        assertEquals(host + "/thread/view?tid=46", lastUrl(activity));
        View player = activity.findViewById(R.id.view_super_player);
        // The player wraps its VideoView, which gets the video URL as its path.
        assertEquals(videoUrl, shadowOf(findVideo((android.view.ViewGroup) player)).getVideoPath());

        // Full screen hides the title bar and the bottom bar.
        click(activity, R.id.superPlayerFullScreenTv);
        assertEquals(View.GONE, activity.findViewById(R.id.id_layout_title_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.postDetailBottomLl).getVisibility());
        // The first back only leaves full screen and brings the bars back; the second closes the
        // screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_layout_title_bar).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // No comment count was set, so messageNumber is 0.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("messageNumber", -1));
        linksOfOtherSitesLeave(activity);
        // closed, the screen no longer hears of installs
        screen.destroy();
        // After destroy the screen sends nothing to its page, so the last URL stays the one
        // linksOfOtherSitesLeave loaded.
        App.getInstance().notifyAppInstallStatus(Intent.ACTION_PACKAGE_ADDED, "com.obsalia.game.jianxia");
        assertEquals(host + "/sociaty/index", lastUrl(activity));
    }

    /**
     * Depth-first in child order; gives the first VideoView found, or null when the tree holds
     * none. A subtree that holds one is searched a second time to return it.
     */
    private static VideoView findVideo(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoView) {
                return (VideoView) child;
            }
            if (child instanceof android.view.ViewGroup && findVideo((android.view.ViewGroup) child) != null) {
                return findVideo((android.view.ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void writePostFromGamePage() throws Exception {
        UserInfo bob = login("bob", "bob123");
        // Only fid, name and game URL are set, which is what the game screen needs here.
        PostInfo game = new PostInfo();
        game.setFid("2");
        game.setName("星海舰队");
        game.setGameUrl(host + "/game/threads?fid=2");
        Activity gamePage = Robolectric.buildActivity(GameDetailActivity.class,
                GameDetailActivity.newInstance(App.getInstance(), game)).setup().get();
        // The write button starts the post editor for result with request code 1.
        click(gamePage, R.id.sendPostLl);
        ShadowActivity.IntentForResult started = shadowOf(gamePage).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        SendPostActivity activity = Robolectric.buildActivity(SendPostActivity.class, started.intent).setup().get();
        // The editor's page URL is built from the game's fid: fid 2 gives /thread/creat?fid=2.
        assertEquals(host + "/thread/creat?fid=2", lastUrl(activity));
        assertEquals("发表", ((TextView) activity.findViewById(R.id.otherTv)).getText().toString());
        // The publish button asks the page to run threadcreate, which calls back sendPost.
        click(activity, R.id.otherLl);
        assertEquals("javascript:threadcreate()", lastUrl(activity));

        SendPostActivity.JSInterface page = (SendPostActivity.JSInterface) control(activity);
        // Empty title, then empty content, each stops with its own toast before anything is sent.
        page.sendPost("", "内容");
        idle();
        assertEquals("亲，标题忘写了吧", ShadowToast.getTextOfLatestToast());
        page.sendPost("标题", "");
        idle();
        assertEquals("亲，内容不能不写哦", ShadowToast.getTextOfLatestToast());

        // a picture from the gallery goes up and its answer to the page
        page.selectPic();
        // Choosing a picture opens a three-item list dialog; position 1 picks from the gallery.
        idle();
        ListView choices = (ListView) dialogView(activity, "ListDialogFragment").findViewById(R.id.listDialogLv);
        assertEquals("[拍照, 从相册选择, 取消]", "[" + choices.getItemAtPosition(0) + ", " + choices.getItemAtPosition(1)
                + ", " + choices.getItemAtPosition(2) + "]");
        // The arguments are the row view, position 1 and id 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery is opened for result with request code 3 on the external images URI.
        assertEquals(3, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The first four bytes of the PNG signature are enough for the upload to be sent as a
        // picture file.
        File picture = File.createTempFile("pic", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        // The upload runs in the background; the loop waits until its answer reaches the page
        // through uploadview.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        for (int i = 0; i < 100 && !lastUrl(activity).startsWith("javascript:uploadview("); i++) {
            idle();
        }
        Matcher escaped = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(lastUrl(activity));
        StringBuffer text = new StringBuffer();
        while (escaped.find()) {
            // quoteReplacement keeps a "$" or "\" in the decoded text literal.
            escaped.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escaped.group(1), 16))));
        }
        escaped.appendTail(text);
        // Strips the prefix javascript:uploadview(' and the trailing two characters "')", leaving
        // the JSON.
        String answer = text.substring("javascript:uploadview('".length(), text.length() - 2);
        String url = new JSONObject(answer).getString("url");
        assertTrue(url.startsWith(host + "/files/upload/"));

        // the page's threadcreate(): text with the picture mark
        page.sendPost("舰船涂装分享", "新涂装[img]" + url + "[/img]");
        // Sends the uploaded picture inside [img] marks in the content.
        waitFor("发表成功", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The user's post list puts the newest post first, so index 0 is the one just sent.
        JSONObject newest = new JSONObject(http(bob.getPostUrl(), "")).getJSONObject("content").getJSONArray("data").getJSONObject(0);
        assertEquals("舰船涂装分享", newest.getString("subject"));
        assertEquals(url, newest.getJSONArray("imgs").getString(0));
        linksOfOtherSitesLeave(activity);
        assertTrue(located(web(activity), ownOrigin()));
        assertFalse(located(web(activity), "http://other.example/"));
    }

    @Test
    public void myPostsOpenThePostOrTheVideo() throws Exception {
        UserInfo alice = login("alice", "alice123");
        // The screen loads the user's posts from the given URL.
        SendPostForMeActivity activity = Robolectric.buildActivity(SendPostForMeActivity.class,
                SendPostForMeActivity.newInstance(App.getInstance(), alice.getPostUrl())).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        // Waits, at most 100 idle calls, until the list has rows.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        // Fetched straight from the backend, to compare counts and each row.
        JSONArray mine = new JSONObject(http(alice.getPostUrl(), "")).getJSONObject("content").getJSONArray("data");
        assertEquals(mine.length(), list.getAdapter().getCount());
        for (int i = 0; i < mine.length(); i++) {
            JSONObject post = mine.getJSONObject(i);
            // A null view is passed, since the click handler here needs only the position.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // A post with video_type 1 opens the video screen; any other opens the post screen.
            // Both carry post_url in the GAME_URL extra.
            assertEquals(post.getInt("video_type") == 1 ? PostDetailToVideoActivity.class.getName()
                    : PostDetailActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(post.getString("post_url"), opened.getStringExtra(PostDetailActivity.GAME_URL));
        }
    }

    @Test
    public void favouritesEditAndDelete() throws Exception {
        UserInfo bob = login("bob", "bob123");
        // Keeps post 46, a video post, through the backend so the list has a row; the test expects
        // it at position 0.
        http(UrlHelper.COLLECT_POST_URL, "uid=" + bob.getUid() + "&tid=46&flag=1");
        KeepActivity activity = Robolectric.buildActivity(KeepActivity.class,
                KeepActivity.newInstance(App.getInstance(), bob.getCollectUrl())).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        int count = list.getAdapter().getCount();
        assertTrue(count > 0);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailToVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(host + "/files/video/video_46.mp4", opened.getStringExtra(PostDetailToVideoActivity.VIDEO_URL));

        // The edit toggle changes its label to cancel and shows the delete button on rows.
        click(activity, R.id.otherLl);
        assertEquals("取消", ((TextView) activity.findViewById(R.id.otherTv)).getText().toString());
        // Builds the row again from the adapter to read its delete button in edit mode.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delTv).getVisibility());
        Thread.sleep(350);
        // Deleting drops the row and lowers the stored keepNumber by one.
        row.findViewById(R.id.delTv).performClick();
        waitFor("已取消收藏", null);
        assertEquals(count - 1, list.getAdapter().getCount());
        assertEquals(count - 1, SPHelper.readInt(activity, "keepNumber", -1));
        // Clicking again turns edit mode off and restores the edit label.
        click(activity, R.id.otherLl);
        assertEquals("编辑", ((TextView) activity.findViewById(R.id.otherTv)).getText().toString());
    }

    @Test
    public void repliesToMeClearTheBadgeAndOpenThePost() throws Exception {
        UserInfo alice = login("alice", "alice123");
        // Sets the reply badge count, stored per user id, to 4 before the screen opens.
        CyUtils.saveInt(App.getInstance(), "replayNumber" + alice.getUid(), 4);
        ReplyMeActivity activity = Robolectric.buildActivity(ReplyMeActivity.class,
                ReplyMeActivity.newInstance(App.getInstance(), alice.getReplyUrl())).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);
        // Loading the replies resets the badge count to 0.
        assertEquals(0, CyUtils.readInt(activity, "replayNumber" + alice.getUid(), -1));
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // A reply opens its post with the fixed content text shown on reply items.
        assertTrue(opened.getStringExtra(PostDetailActivity.GAME_URL).startsWith(host + "/thread/view?tid="));
        assertEquals("查看详情", opened.getStringExtra(PostDetailActivity.POST_CONTENT));
    }

    @Test
    public void emptyListsShowTheirPanels() throws Exception {
        // This user has no kept posts, replies or posts, so each list stays empty.
        UserInfo user = login("test", "test123");
        Activity[] screens = {
                Robolectric.buildActivity(KeepActivity.class, KeepActivity.newInstance(App.getInstance(), user.getCollectUrl())).setup().get(),
                Robolectric.buildActivity(ReplyMeActivity.class, ReplyMeActivity.newInstance(App.getInstance(), user.getReplyUrl())).setup().get(),
                Robolectric.buildActivity(SendPostForMeActivity.class, SendPostForMeActivity.newInstance(App.getInstance(), user.getPostUrl())).setup().get()};
        // Texts in the same order as the screens above.
        String[] texts = {"还没有收藏内容哦", "还没有人回复哦", "还没有发布帖子哦"};
        for (int i = 0; i < screens.length; i++) {
            // Waits, at most 100 idle calls per screen, until its empty-state panel shows.
            for (int n = 0; n < 100 && screens[i].findViewById(R.id.errorRl).getVisibility() != View.VISIBLE; n++) {
                idle();
            }
            assertEquals(texts[i], ((TextView) screens[i].findViewById(R.id.stateTv)).getText().toString());
        }
    }

    @Test
    public void loginAndRegisterPagesSwitchAndLoginCloses() throws Exception {
        // The login title gives the screen a register toggle.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.newInstance(App.getInstance(), "登录", UrlHelper.LOGIN_URL)).setup().get();
        TextView other = (TextView) activity.findViewById(R.id.otherTv);
        assertEquals("注册", other.getText().toString());
        // The toggle switches the page between the register and login URLs.
        click(activity, R.id.otherLl);
        assertEquals(UrlHelper.REGISTER_URL, lastUrl(activity));
        click(activity, R.id.otherLl);
        assertEquals(UrlHelper.LOGIN_URL, lastUrl(activity));

        // Logging in closes the screen with RESULT_OK and stores bob, whose uid is 1002.
        pageLogin(activity, "bob", "bob123");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1002", JsonHelper.jsonUserInfo(SPHelper.readString(activity, "userInfo")).getUid());

        // other pages are loaded with the user's headers
        UserInfo bob = JsonHelper.jsonUserInfo(SPHelper.readString(activity, "userInfo"));
        // A logged-in user's points page loads with the xid header, and here the toggle is
        // invisible.
        WebViewActivity points = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.newInstance(App.getInstance(), "我的积分", bob.getPointsUrl())).setup().get();
        assertEquals(bob.getPointsUrl(), lastUrl(points));
        assertEquals("1002", shadowOf(web(points)).getLastAdditionalHttpHeaders().get("xid"));
        assertEquals(View.INVISIBLE, points.findViewById(R.id.otherLl).getVisibility());
        linksOfOtherSitesLeave(points);
        assertTrue(located(web(points), ownOrigin()));
        assertFalse(located(web(points), "http://other.example/"));
    }

    @Test
    public void shareBoardShowsPlatformsAndReportsTheOutsideAppMissing() throws Exception {
        PostDetailActivity activity = openPost("1", "新手入门心得");
        // The share button shows an alert dialog listing the share platforms.
        click(activity, R.id.shareLl);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = board.getListView();
        StringBuilder shown = new StringBuilder();
        // Stays -1 if no row shows the word; the assertion below fails with the shown words before
        // any click.
        int qq = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String word = ((com.umeng.socialize.shareboard.SnsPlatform) items.getAdapter().getItem(i)).mShowWord;
            shown.append(word).append(' ');
            qq = word.equals("QQ") ? i : qq;
        }
        assertTrue(shown.toString(), shown.toString().contains("QQ") && shown.toString().contains("公会"));
        // The platform's app is not installed on the test device, so sharing to it ends with a
        // failure toast.
        items.performItemClick(null, qq, qq);
        idle();
        assertEquals("QQ分享失败", ShadowToast.getTextOfLatestToast());
    }
}
