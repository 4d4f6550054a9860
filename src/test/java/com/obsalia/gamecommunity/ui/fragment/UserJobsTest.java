/*
 * Robolectric tests that drive the user tab, the settings screen, profile editing and logout
 * through a real MainActivity against a local backend started before each test. setUp builds
 * MainActivity, empties the queue of started activities and taps the user tab so that UserFragment
 * is attached. Each test then acts through helpers: tap and tapRow wait out the click debounce and
 * run the main looper, waitFor polls while background HTTP replies post back, and nextStarted pops
 * started intents in order. login stands in for the login web page by posting its form over HTTP
 * and handing the user JSON from the reply to the page's JavaScript interface. Results are checked
 * on header texts, list rows, dialogs, toasts, shared preferences and the backend's own answers.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.utils.CyUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.ui.activity.CSettingsActivity;
import com.obsalia.gamecommunity.ui.activity.EditUserInfoActivity;
import com.obsalia.gamecommunity.ui.activity.KeepActivity;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.ReplyMeActivity;
import com.obsalia.gamecommunity.ui.activity.SendPostForMeActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab, settings, edit profile and logout, through MainActivity and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserJobsTest {
    /**
     * The App singleton; its shadow queues every activity the screens start, and preferences are
     * read through it.
     */
    private App app;
    private MainActivity main;
    /**
     * Left null if no UserFragment is attached after the tab tap; assertLoggedOutHeader
     * dereferences it. If several match, the loop keeps the last one.
     */
    private UserFragment tab;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else in each test, because the login helper, the waits and the
        // screens' requests all go to the backend at app.getHostUrl().
        BackendServer.start();
        app = App.getInstance();
        // x.Ext.init keeps the first Application it is given; each test has a new one
        ReflectionHelpers.setStaticField(x.Ext.class, "app", app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever MainActivity started while being set up, so nextStarted in the tests only
        // sees activities started by their own taps.
        shadowOf(app).clearNextStartedActivities();
        tap(main.findViewById(R.id.tabUserRl));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserFragment) {
                tab = (UserFragment) fragment;
            }
        }
    }

    /**
     * Runs the tasks already due on the main looper, which is where click handlers and posted UI
     * updates land.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps as a user would: xUtils drops a tap within 300 ms of the last one. */
    private static void tap(View view) throws InterruptedException {
        // 350 ms is 50 ms more than the 300 ms debounce window, so consecutive taps are each
        // handled.
        Thread.sleep(350);
        view.performClick();
        idle();
    }

    private interface Condition {
        boolean met();
    }

    /** Lets background HTTP post back to the main looper until the condition holds (10 s at most). */
    private static void waitFor(Condition condition) throws InterruptedException {
        // At most 500 rounds, each sleeping 20 ms of real time and advancing the looper clock by
        // 100 ms. The final assert turns a timeout into a test failure instead of a silent pass.
        for (int i = 0; i < 500 && !condition.met(); i++) {
            // Advancing the looper clock runs delayed posts, while the real sleep below gives
            // background threads time to deliver their replies.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.met());
    }

    private static void waitForToast(final String text) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Calling equals on the expected text means a missing toast (null) only counts as
                // not yet shown.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so tests must consume starts in the order the
        // app made them.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so its views exist on return.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View row(ListView list, int position) {
        // getChildAt indexes visible children only, so the adapter position is shifted by the
        // first visible one; with nothing scrolled, position 4 is child 4.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(ListView list, int position) throws InterruptedException {
        Thread.sleep(350);
        // Feeds the row view, position and id to the list's item-click listener the same way a tap
        // on the row would, after the same 350 ms debounce wait as tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token; an empty body would make next() throw.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String body = scanner.next();
        scanner.close();
        return body;
    }

    /**
     * Taps the logged-out avatar, which opens the login page, and does the page's part (a WebView
     * runs no script here): sends the form to the backend and hands the user JSON of the result
     * page to the page's control.setUidAndName.
     */
    private JSONObject login(String path, String form) throws Exception {
        // While logged out, tapping the avatar must open WebViewActivity on the login URL.
        tap(main.findViewById(R.id.iv_userhead));
        Intent intent = nextStarted(WebViewActivity.class);
        assertEquals(UrlHelper.LOGIN_URL, intent.getStringExtra("detailUrl"));
        WebViewActivity page = open(WebViewActivity.class, intent).get();
        // Captures the object literal the result page passes to JSON.stringify; the greedy match
        // runs to the last brace before the closing parenthesis, so nested objects stay inside the
        // group.
        Matcher matcher = Pattern.compile("control\\.setUidAndName\\(JSON\\.stringify\\((\\{.*\\})\\)\\);")
                .matcher(post(app.getHostUrl() + path, form));
        assertTrue(matcher.find());
        // The page escapes "</" as "<\/" so the literal cannot close its script element; a
        // browser's JSON.stringify would hand the interface plain "</", so the escape is undone
        // here.
        String json = matcher.group(1).replace("<\\/", "</");
        WebView webView = (WebView) page.findViewById(R.id.webView);
        ((WebViewActivity.JSInterface) shadowOf(webView).getJavascriptInterface("control")).setUidAndName(json);
        idle();
        // Receiving the user is what closes the login page.
        assertTrue(page.isFinishing());
        // Only the "content" object is returned; it carries the uid, the points count and the
        // user's page URLs that the tests compare with.
        return new JSONObject(json).getJSONObject("content");
    }

    private void assertLoggedOutHeader() {
        assertEquals("未登录，点击登录", text(R.id.id_text_list_head_user_name));
        assertEquals("收藏", text(R.id.id_btn_user_favorite_count));
        assertEquals("积分", text(R.id.id_btn_user_integral_total));
        // mResource is the ImageView field holding the resource id last set, so this checks that
        // the placeholder picture is back.
        assertEquals(R.mipmap.icon_user_photo, (int) ReflectionHelpers.getField(main.findViewById(R.id.iv_userhead), "mResource"));
        assertNull(tab.getUserInfo());
    }

    @Test
    public void userTabLoggedOutOffersLoginEverywhere() throws Exception {
        assertLoggedOutHeader();
        ListView list = (ListView) main.findViewById(R.id.id_list_user_information);
        // Positions 1 to 4 hold these four entries, so position 0 is not one of them.
        String[] rows = {"我的帖子", "回复我的", "应用同步", "设置"};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i + 1);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.id_text_list_item_user_information_detail)).getText());
        }
        // Position 2 is the replies row; its unread badge stays hidden while nobody is logged in.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.id_text_list_item_user_information_notify_count).getVisibility());

        tap(main.findViewById(R.id.id_text_list_head_user_name));
        assertEquals(UrlHelper.LOGIN_URL, nextStarted(WebViewActivity.class).getStringExtra("detailUrl"));
        tap(main.findViewById(R.id.id_btn_user_favorite_count));
        tap(main.findViewById(R.id.id_btn_user_integral_total));
        // The favourites and points taps started nothing; the name tap's login page was already
        // consumed on the previous line.
        assertNull(shadowOf(app).getNextStartedActivity());
        for (int position = 1; position <= 2; position++) {
            tapRow(list, position);
            // Both rows answer with the same HintDialogFragment on the framework FragmentManager,
            // whose noRl button leads to the login page.
            DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("HintDialogFragment");
            assertEquals("您还没有登录，是否现在登录？", ((TextView) dialog.getView().findViewById(R.id.dialogContentTv)).getText());
            assertEquals("登录", ((TextView) dialog.getView().findViewById(R.id.noTv)).getText());
            tap(dialog.getView().findViewById(R.id.noRl));
            assertEquals(UrlHelper.LOGIN_URL, nextStarted(WebViewActivity.class).getStringExtra("detailUrl"));
        }
        // Settings opens even when logged out.
        tapRow(list, 4);
        nextStarted(CSettingsActivity.class);
    }

    @Test
    public void loginFillsTheTabAndItsTapsOpenTheUsersPages() throws Exception {
        JSONObject user = login("/user/login", "username=alice&password=alice123");
        assertEquals("小艾", text(R.id.id_text_list_head_user_name));
        // The points label joins "积分" and the count with two spaces.
        assertEquals("积分  " + user.getString("points_num"), text(R.id.id_btn_user_integral_total));
        final ImageView avatar = (ImageView) main.findViewById(R.id.iv_userhead);
        // the avatar shows the picture at user_avatar (a solid colour per user), not the placeholder
        final Bitmap served = BitmapFactory.decodeStream(new URL(user.getString("user_avatar")).openStream());
        waitFor(new Condition() {
            @Override
            public boolean met() {
                Bitmap shown = ReflectionHelpers.getField(avatar.getDrawable(), "mBitmap");
                int a = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                int b = served.getPixel(80, 80);
                // Glide decodes as RGB_565: each channel within a step of 8
                return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
                        && Math.abs(Color.blue(a) - Color.blue(b)) < 8;
            }
        });
        ListView list = (ListView) main.findViewById(R.id.id_list_user_information);
        // The unread count is stored under "replayNumber" plus the uid; the listener call then
        // makes the tab redraw the badge with it.
        CyUtils.saveInt(app, "replayNumber" + user.getString("uid"), 3);
        app.notifyReplayNumberChangeListener(3);
        idle();
        TextView badge = (TextView) row(list, 2).findViewById(R.id.id_text_list_item_user_information_notify_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        tap(main.findViewById(R.id.id_btn_user_favorite_count));
        Intent favourites = nextStarted(KeepActivity.class);
        assertEquals(user.getString("collect_url"), favourites.getStringExtra("url"));
        // on this fresh device the header's count is the server's: what 收藏 lists
        final ListView kept = (ListView) open(KeepActivity.class, favourites).get().findViewById(R.id.refreshLv);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return kept.getAdapter().getCount() > 0;
            }
        });
        // The header must show the same count as the number of rows the favourites list loaded.
        assertEquals("收藏  " + kept.getAdapter().getCount(), text(R.id.id_btn_user_favorite_count));
        tap(main.findViewById(R.id.id_btn_user_integral_total));
        Intent points = nextStarted(WebViewActivity.class);
        assertEquals("我的积分", points.getStringExtra("title"));
        assertEquals(user.getString("points_url"), points.getStringExtra("detailUrl"));
        tap(main.findViewById(R.id.id_text_list_head_user_name));
        // Once logged in, tapping the name starts nothing, while the avatar opens profile editing.
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(main.findViewById(R.id.iv_userhead));
        nextStarted(EditUserInfoActivity.class);
        // Rows 1 and 2 pass the user's post_url and reply_url to their pages.
        tapRow(list, 1);
        assertEquals(user.getString("post_url"), nextStarted(SendPostForMeActivity.class).getStringExtra("url"));
        tapRow(list, 2);
        assertEquals(user.getString("reply_url"), nextStarted(ReplyMeActivity.class).getStringExtra("url"));
    }

    @Test
    public void settingsClearsCacheSavesSwitchesAndOpensItsEntries() throws Exception {
        // A 2048-byte file makes the cache size shown by settings non-zero before clearing.
        FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "cached.bin"));
        out.write(new byte[2048]);
        out.close();
        ListView list = (ListView) main.findViewById(R.id.id_list_user_information);
        tapRow(list, 4);
        ActivityController<CSettingsActivity> controller = open(CSettingsActivity.class, nextStarted(CSettingsActivity.class));
        CSettingsActivity settings = controller.get();
        ListView rows = (ListView) settings.findViewById(R.id.id_list_settings_details);
        // All 11 rows are laid out at once; the tests use 1 (cache), 2 to 4 (switches), 6
        // (update), 7 and 8 (service and feedback) and 10 (exit).
        assertEquals(11, rows.getChildCount());
        TextView cacheSize = (TextView) rows.getChildAt(1).findViewById(R.id.id_text_list_item_settings_cache_size);
        assertNotEquals("0.00B", cacheSize.getText().toString());
        tapRow(rows, 1);
        // Tapping row 1 clears the cache: the size text becomes "0.00B" and the file is deleted.
        assertEquals("0.00B", ((TextView) rows.getChildAt(1).findViewById(R.id.id_text_list_item_settings_cache_size)).getText());
        assertFalse(new File(app.getCacheDir(), "cached.bin").exists());

        // Each switch's state is read before one tap on its row, so every switch should end up
        // flipped.
        boolean[] shown = new boolean[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = ((SwitchButton) rows.getChildAt(2 + i).findViewById(R.id.id_switch_list_item_settings_detail_switch)).isChecked();
            tapRow(rows, 2 + i);
        }
        // Row 6 shows its value in the same text view id the cache row uses, here ending in "1.0".
        assertTrue(((TextView) rows.getChildAt(6).findViewById(R.id.id_text_list_item_settings_cache_size)).getText().toString()
                .endsWith("1.0"));
        // The exit button in row 10 is disabled while logged out.
        assertFalse(rows.getChildAt(10).findViewById(R.id.id_layout_btn_image_text).isEnabled());
        tapRow(rows, 7);
        Intent service = nextStarted();
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertTrue(service.getDataString().startsWith("https://static.meiqia.com/"));
        tapRow(rows, 8);
        Intent feedback = nextStarted(WebViewActivity.class);
        assertEquals(UrlHelper.FEED_BACK_URL, feedback.getStringExtra("detailUrl"));
        assertEquals("意见反馈", feedback.getStringExtra("title"));
        // The reads below happen after pause; each passes the old state as the default, so a key
        // that was never written makes its assert fail.
        controller.pause();
        assertEquals(!shown[0], SPHelper.readBoolean(app, "settingAutoInstall", shown[0]));
        assertEquals(!shown[1], SPHelper.readBoolean(app, "settingAutoClean", shown[1]));
        assertEquals(!shown[2], SPHelper.readBoolean(app, "settingPush", shown[2]));
        // Resumed again so the back button is tapped on an active activity.
        controller.resume();
        tap(settings.findViewById(R.id.id_btn_backward));
        assertTrue(settings.isFinishing());
    }

    /** Never-saved auto-install and auto-delete show as on, as their users read them, and leaving keeps them on. */
    @Test
    public void settingsLeftUntouchedKeepAutoInstallAndAutoDeleteOn() {
        // No switch is tapped in this test, so any saved value comes from the screen's own
        // handling of unsaved settings.
        ActivityController<CSettingsActivity> controller = open(CSettingsActivity.class, new Intent(app, CSettingsActivity.class));
        ListView rows = (ListView) controller.get().findViewById(R.id.id_list_settings_details);
        assertTrue(((SwitchButton) rows.getChildAt(2).findViewById(R.id.id_switch_list_item_settings_detail_switch)).isChecked());
        assertTrue(((SwitchButton) rows.getChildAt(3).findViewById(R.id.id_switch_list_item_settings_detail_switch)).isChecked());
        assertFalse(((SwitchButton) rows.getChildAt(4).findViewById(R.id.id_switch_list_item_settings_detail_switch)).isChecked());
        controller.pause();
        // The default false means only a saved true passes.
        assertTrue(SPHelper.readBoolean(app, "settingAutoInstall", false));
        assertTrue(SPHelper.readBoolean(app, "settingAutoClean", false));
    }

    @Test
    public void checkUpdateSaysLatestOrOffersTheNewerVersion() throws Exception {
        CSettingsActivity settings = open(CSettingsActivity.class, new Intent(app, CSettingsActivity.class)).get();
        ListView rows = (ListView) settings.findViewById(R.id.id_list_settings_details);
        // With the installed version, the backend reports nothing newer.
        tapRow(rows, 6);
        waitForToast("当前已是最新版本!");

        // an older version installed, on Wi-Fi
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        final android.app.FragmentManager fragments = settings.getFragmentManager();
        tapRow(rows, 6);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return fragments.findFragmentByTag("HintDialogFragment") != null;
            }
        });
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("HintDialogFragment");
        // The newer-version dialog shows the release notes served by the backend.
        assertTrue(((TextView) dialog.getView().findViewById(R.id.dialogContentTv)).getText().toString().contains("修复已知问题"));
    }

    @Test
    public void logoutFromSettingsRedrawsTheTab() throws Exception {
        login("/user/login", "username=bob&password=bob123");
        ListView list = (ListView) main.findViewById(R.id.id_list_user_information);
        tapRow(list, 4);
        CSettingsActivity settings = open(CSettingsActivity.class, nextStarted(CSettingsActivity.class)).get();
        ListView rows = (ListView) settings.findViewById(R.id.id_list_settings_details);
        // Once logged in, the exit button in row 10 is enabled.
        View exit = rows.getChildAt(10).findViewById(R.id.id_layout_btn_image_text);
        assertTrue(exit.isEnabled());
        tap(exit);
        assertTrue(settings.isFinishing());
        // Logging out removes the stored userInfo, and the tab returns to its logged-out header.
        assertFalse(SPHelper.hasString(app, "userInfo"));
        assertLoggedOutHeader();
    }

    @Test
    public void editProfileChangesTheNicknameAndLogsOut() throws Exception {
        // Registers a fresh user; the nickname is URL-encoded because it travels in a form body.
        final JSONObject user = login("/user/register", "username=issue8&password=pw8&nickname=" + URLEncoder.encode("阿八", "UTF-8"));
        tap(main.findViewById(R.id.iv_userhead));
        EditUserInfoActivity edit = open(EditUserInfoActivity.class, nextStarted(EditUserInfoActivity.class)).get();
        final TextView nick = (TextView) edit.findViewById(R.id.nickNameTv);
        assertEquals("阿八", nick.getText().toString());
        assertEquals("账号管理", ((TextView) edit.findViewById(R.id.id_text_title)).getText().toString());

        // Submits the same name, an empty one and a new one. The field is prefilled with the old
        // name every time, so the first two changed nothing, and each submit closes the dialog.
        for (String typed : new String[]{"阿八", "", "阿八新"}) {
            tap(edit.findViewById(R.id.nickNameRl));
            DialogFragment dialog = (DialogFragment) edit.getFragmentManager().findFragmentByTag("EditUserInfoDialogFragment");
            EditText field = (EditText) dialog.getView().findViewById(R.id.editUserInfoEt);
            assertEquals("阿八", field.getText().toString());
            field.setText(typed);
            tap(dialog.getView().findViewById(R.id.editUserInfoOkTv));
            assertFalse(dialog.isAdded());
        }
        waitForToast("修改昵称成功");
        assertEquals("阿八新", nick.getText().toString());
        assertEquals("阿八新", JsonHelper.jsonUserInfo(SPHelper.readString(app, "userInfo")).getNickName());
        assertEquals("阿八新", text(R.id.id_text_list_head_user_name));
        // the server got exactly the one change
        assertEquals("阿八新", new JSONObject(post(app.getHostUrl() + "/user/info", "uid=" + user.getString("uid")))
                .getJSONObject("content").getString("nickname"));

        tap(edit.findViewById(R.id.headRl));
        // The avatar row only shows a toast.
        assertEquals("暂不支持修改头像", ShadowToast.getTextOfLatestToast());
        tap(edit.findViewById(R.id.exitBtn));
        assertTrue(edit.isFinishing());
        assertFalse(SPHelper.hasString(app, "userInfo"));
        assertLoggedOutHeader();
    }

    /** A user the server does not know (a stale login) gets the server's message, and nothing changes. */
    @Test
    public void nicknameChangeRefusedShowsTheServersMessage() throws Exception {
        // Puts a uid the backend does not know into the login state directly, without the login
        // page.
        app.notifyLoginStateChangeListener(true, "{\"code\":1,\"content\":{\"uid\":\"999\",\"nickname\":\"旧名\"}}");
        EditUserInfoActivity edit = open(EditUserInfoActivity.class, EditUserInfoActivity.newInstance(app)).get();
        tap(edit.findViewById(R.id.nickNameRl));
        DialogFragment dialog = (DialogFragment) edit.getFragmentManager().findFragmentByTag("EditUserInfoDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.editUserInfoEt)).setText("新名");
        tap(dialog.getView().findViewById(R.id.editUserInfoOkTv));
        // The server's refusal message is shown as a toast, and both the edit screen and the tab
        // keep the old name.
        waitForToast("请先登录");
        assertEquals("旧名", ((TextView) edit.findViewById(R.id.nickNameTv)).getText().toString());
        assertEquals("旧名", text(R.id.id_text_list_head_user_name));
    }
}
