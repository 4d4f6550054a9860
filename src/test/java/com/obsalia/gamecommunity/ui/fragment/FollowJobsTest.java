/*
 * Robolectric tests that drive the Follow tab, the follow search, the guild web tab and sharing a
 * post to a game's chat group against a local BackendServer started before each test. Users are
 * made over plain HTTP by newUser, which registers, scrapes the user JSON from the returned page
 * and follows games. They are logged in either through the login page's JavaScript interface via
 * loginOnPage, or by notifying App's login listeners directly before a screen is built. Replies
 * from background work post back to the main looper, so every check that depends on them goes
 * through waitUntil, which advances that looper while polling a Condition. The static users
 * counter carries across tests and keeps each new user's name and nickname distinct.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.activity.ChatActivity;
import com.obsalia.gamecommunity.ui.activity.GameDetailActivity;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.PickContactNoCheckboxActivity;
import com.obsalia.gamecommunity.ui.activity.PostDetailActivity;
import com.obsalia.gamecommunity.ui.activity.SearchActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.virtual_adapter.CDataBuilderFollowSearch;
import com.obsalia.gamecommunity.utils.IViewDataBuilderCallBack;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.obsalia.gamecommunity.ui.StrategySteps.list;
import static com.obsalia.gamecommunity.ui.StrategySteps.located;
import static com.obsalia.gamecommunity.ui.StrategySteps.open;
import static com.obsalia.gamecommunity.ui.StrategySteps.page;
import static com.obsalia.gamecommunity.ui.StrategySteps.pull;
import static com.obsalia.gamecommunity.ui.StrategySteps.scrollToEnd;
import static org.robolectric.Shadows.shadowOf;

/** The Follow tab, the follow search, the guild tab and sharing to a game's chat group. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest {
    /**
     * Counts the users newUser has made in this JVM; each new user takes the next number, which
     * goes into both the username and the nickname.
     */
    private static int users;

    /**
     * A check that waitUntil evaluates again on every round; an exception thrown from it ends the
     * wait at once instead of being retried.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void setUp() {
        // Starts the local backend before each test; the accounts, follows, games and groups
        // checked below come from it.
        BackendServer.start();
    }

    /** Runs the main looper until the condition holds (background threads post back to it), at most 10 s. */
    private static void waitUntil(String what, Condition condition) throws Exception {
        // The deadline is wall-clock time, while idleFor advances the main looper by 100 ms of
        // Robolectric's own clock each round; with the 20 ms real sleep, a condition that never
        // holds fails after about 10 s with the given message.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.holds()) {
                return;
            }
            // The real sleep gives background threads time to finish and post their results, which
            // the next idle round then runs.
            Thread.sleep(20);
        }
        fail(what);
    }

    private static String post(String path, String form) throws Exception {
        // Setting doOutput makes HttpURLConnection send a POST; the form is written as given, so
        // callers URL-encode values themselves, as newUser does for the nickname.
        HttpURLConnection connection = (HttpURLConnection) new URL(App.getInstance().getHostUrl() + path).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // The delimiter \A matches only at the start of input, so next() returns the whole body as
        // one token; an empty body makes next() throw, and an error status makes getInputStream
        // throw.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String body = scanner.next();
        scanner.close();
        return body;
    }

    /** A new user who follows the games given (fids); answers the user JSON the login page hands the app. */
    private static String newUser(String... fids) throws Exception {
        // The counter restarts in every new JVM, so nanoTime is appended to keep names apart from
        // users registered earlier; the third call, for example, yields follow3_ plus the clock
        // value and the nickname 玩家3.
        String name = "follow" + (++users) + "_" + System.nanoTime();
        String page = post("/user/register", "username=" + name + "&password=pw&nickname=" + URLEncoder.encode("玩家" + users, "UTF-8"));
        // The register reply embeds the user as an object literal passed to setUidAndName; DOTALL
        // lets the greedy group span line breaks, running from the first { to the last } that is
        // followed by ));.
        Matcher matcher = Pattern.compile("setUidAndName\\(JSON\\.stringify\\((\\{.*\\})\\)\\);", Pattern.DOTALL).matcher(page);
        assertTrue(matcher.find());
        // Turns the script-safe <\/ sequences back into </, so the JSON matches what the page's
        // script would hand over.
        String json = matcher.group(1).replace("<\\/", "</");
        for (String fid : fids) {
            // Sends flag=1 for each given game id; newUser("2", "4"), for example, yields a user
            // whose Follow tab later lists two games.
            post("/obsalia/folgame", "uid=" + JsonHelper.jsonUserInfo(json).getUid() + "&fid=" + fid + "&flag=1");
        }
        return json;
    }

    /** Does the login page's part: calls control.setUidAndName on the WebViewActivity's page. */
    private static void loginOnPage(Activity webViewActivity, String json) throws Exception {
        WebView webView = (WebView) webViewActivity.findViewById(R.id.webView);
        // The shadow returns the object the WebViewActivity registered under the name control.
        Object control = shadowOf(webView).getJavascriptInterface("control");
        // Reflection ties the call only to the method name and its single String parameter, just
        // as page script would call it.
        Method method = control.getClass().getMethod("setUidAndName", String.class);
        method.invoke(control, json);
    }

    private static void click(View view) throws InterruptedException {
        // Waits 350 ms of real time before each click, so successive clicks are spaced apart in
        // wall-clock time.
        Thread.sleep(350);
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails the test; the idle afterwards runs what the listener posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Returns the first support fragment of the requested type from the activity's manager; if
        // none is found, it throws AssertionError naming the class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

    /** The Follow tab's view (the tabs share view ids, so they are looked up in it). */
    private static View followView(MainActivity activity) {
        return fragment(activity, FollowFragment.class).getView();
    }

    private static ActivityController<MainActivity> followTab() throws Exception {
        // setup() takes MainActivity through create, start, resume and visible, so the tab buttons
        // exist before the Follow tab's button is clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get().findViewById(R.id.tabFollowRl));
        return main;
    }

    /** The followed games' names as the Follow tab's rows show them. */
    private static List<String> rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.refreshLv);
        List<String> names = new ArrayList<>();
        // Counts only data rows, since footers come after them. Each row view is built fresh from
        // the adapter with no recycled view, so rows off screen are read too.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.nameTv)).getText().toString());
        }
        return names;
    }

    /**
     * Builds a poll for waitUntil that recounts the rows each time it runs, so rows arriving later
     * are seen.
     */
    private static Condition rowCount(final View activity, final int count) {
        return new Condition() {
            @Override
            public boolean holds() {
                return rows(activity).size() == count;
            }
        };
    }

    private static Condition shown(final View view) {
        return new Condition() {
            @Override
            public boolean holds() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }

    private static String text(View activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity started of that type; the splash MainActivity starts first is passed over. */
    private static Intent nextStarted(Activity activity, Class<?> type) {
        // Each call pops intents off the activity's started queue, so an intent examined here is
        // gone for later checks; any started type other than the splash fails the assertion
        // instead of being skipped.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent().getClassName().endsWith(".SplashActivity")) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the button of a HintDialogFragment that says yes (the layout's noRl holds it). */
    private static void confirmHintDialog(Activity activity) throws Exception {
        // Idling first lets the pending transaction that shows the dialog commit, so the dialog is
        // among getFragments.
        shadowOf(Looper.getMainLooper()).idle();
        // Searches framework fragments, not support ones, and confirms the first DialogFragment
        // found.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                click(fragment.getView().findViewById(R.id.noRl));
                return;
            }
        }
        fail("no dialog");
    }

    @Test
    public void followTabStatesFollowLoginAndConnection() throws Exception {
        // Starts logged out: the login prompt panel shows and no rows are listed.
        ActivityController<MainActivity> main = followTab();
        final MainActivity activity = main.get();
        final View tab = followView(activity);
        assertEquals("我的关注", text(tab, R.id.titleTv));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.unLoginRl).getVisibility());
        assertEquals(0, rows(tab).size());

        // Tapping the prompt starts WebViewActivity on the login page; the main activity is paused
        // while that page is in front.
        click(tab.findViewById(R.id.unLoginRl));
        Intent login = nextStarted(activity, WebViewActivity.class);
        assertEquals(UrlHelper.LOGIN_URL, login.getStringExtra("detailUrl"));
        main.pause();
        Activity page = Robolectric.buildActivity(WebViewActivity.class, login).setup().get();
        // The new user follows games 2 and 4, which the tab lists by name once the login is
        // delivered.
        loginOnPage(page, newUser("2", "4"));
        // the login reaches the tab while the main screen waits behind the login page
        waitUntil("two followed games", rowCount(tab, 2));
        // Delivering the login also finishes the login page.
        assertTrue(page.isFinishing());
        main.resume();
        assertEquals("[星海舰队, 王者征途]", rows(tab).toString());
        assertEquals(View.GONE, tab.findViewById(R.id.unLoginRl).getVisibility());

        // Calls the fragment's connection listener directly. A disconnect with code 206 empties
        // the list and brings the login prompt back, and onConnected reloads the same two games.
        FollowFragment follow = fragment(activity, FollowFragment.class);
        follow.connectionListener.onDisconnected(206);
        waitUntil("login prompt", shown(tab.findViewById(R.id.unLoginRl)));
        assertEquals(0, rows(tab).size());
        follow.connectionListener.onConnected();
        waitUntil("list back", rowCount(tab, 2));

        // With no active network reported, a disconnect with code 2 shows the error panel and the
        // network message instead of the login prompt.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        follow.connectionListener.onDisconnected(2);
        waitUntil("network panel", shown(tab.findViewById(R.id.followErrorRl)));
        assertEquals("网断了,查查去吧", text(tab, R.id.stateTv));
        assertEquals(0, rows(tab).size());
        // A pause and resume must leave the network message in place.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网断了,查查去吧", text(tab, R.id.stateTv));
    }

    @Test
    public void openAndUnfollowFollowedGames() throws Exception {
        // Logs in through App's listeners before MainActivity is built, so the Follow tab starts
        // logged in with games 1 and 3.
        App.getInstance().notifyLoginStateChangeListener(true, newUser("1", "3"));
        final MainActivity activity = followTab().get();
        final View tab = followView(activity);
        waitUntil("two rows", rowCount(tab, 2));
        ListView list = (ListView) tab.findViewById(R.id.refreshLv);

        list.performItemClick(null, 0, 0);
        // Started intents are polled because the detail screen may start after background work;
        // intents of other types are dropped as they are popped.
        final List<Intent> started = new ArrayList<>();
        waitUntil("game detail", new Condition() {
            @Override
            public boolean holds() {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent().getClassName().equals(GameDetailActivity.class.getName())) {
                    started.add(intent);
                }
                return !started.isEmpty();
            }
        });
        Intent game = started.get(0);
        assertEquals("1", game.getStringExtra(GameDetailActivity.FID));
        assertEquals("剑侠传说", game.getStringExtra("name"));

        // A long press on the second row asks for confirmation; confirming unfollows that game,
        // leaving only 剑侠传说 listed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        confirmHintDialog(activity);
        waitUntil("row gone", rowCount(tab, 1));
        assertEquals("[剑侠传说]", rows(tab).toString());
        assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
        // After the unfollow, the chat client's group list also holds one group.
        assertEquals(1, EMClient.getInstance().groupManager().getAllGroups().size());
    }

    @Test
    public void recommendedGamesPageFollowAndOpen() throws Exception {
        // Logged out, the tab still shows recommendation cards; the wait needs the first card's
        // name filled and the second card visible.
        final MainActivity loggedOut = followTab().get();
        final View outTab = followView(loggedOut);
        final TextView name1 = (TextView) outTab.findViewById(R.id.nameTv1);
        waitUntil("two recommendations", new Condition() {
            @Override
            public boolean holds() {
                return name1.getText().length() > 0 && outTab.findViewById(R.id.focusRl2).getVisibility() == View.VISIBLE;
            }
        });
        final String first = name1.getText().toString();
        // changeTv swaps in the next pair of recommendations; the wait only checks that the first
        // name changed.
        click(outTab.findViewById(R.id.changeTv));
        waitUntil("next pair", new Condition() {
            @Override
            public boolean holds() {
                return !name1.getText().toString().equals(first);
            }
        });
        // Following while logged out shows the hint dialog, and confirming it starts the login
        // page.
        click(outTab.findViewById(R.id.focusTv1));
        confirmHintDialog(loggedOut);
        assertEquals(UrlHelper.LOGIN_URL, nextStarted(loggedOut, WebViewActivity.class).getStringExtra("detailUrl"));

        // A user who follows nothing gets the error panel with the empty-state message, with the
        // recommendations shown alongside it.
        App.getInstance().notifyLoginStateChangeListener(true, newUser());
        final MainActivity activity = followTab().get();
        final View tab = followView(activity);
        waitUntil("nothing followed", shown(tab.findViewById(R.id.followErrorRl)));
        assertEquals("还没有关注感兴趣的内容", text(tab, R.id.stateTv));
        final TextView name = (TextView) tab.findViewById(R.id.nameTv1);
        waitUntil("recommendation", new Condition() {
            @Override
            public boolean holds() {
                return name.getText().length() > 0;
            }
        });
        String game = name.getText().toString();
        // Tapping the card body opens that game's detail. The card's follow button then follows it
        // in place, so it becomes the only row and the panel hides.
        click(tab.findViewById(R.id.focusRl1));
        assertEquals(game, nextStarted(activity, GameDetailActivity.class).getStringExtra("name"));
        click(tab.findViewById(R.id.focusTv1));
        waitUntil("followed game listed", rowCount(tab, 1));
        assertEquals("[" + game + "]", rows(tab).toString());
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tab.findViewById(R.id.followErrorRl).getVisibility());
    }

    /** The follow search's rows: the games' names (its loading footer aside). */
    private static List<String> games(ListView list) {
        // Reads the adapter's data objects rather than row views, so rows off screen count too; an
        // item that is not a PostInfo throws ClassCastException.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((PostInfo) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static Condition games(final ListView list, final int count) {
        return new Condition() {
            @Override
            public boolean holds() {
                return games(list).size() == count;
            }
        };
    }

    /**
     * otherTv runs the search with the typed key; click drains the looper, but the reply still
     * needs a waitUntil.
     */
    private static void search(Activity search, String key) throws Exception {
        ((EditText) search.findViewById(R.id.searchEt)).setText(key);
        click(search.findViewById(R.id.otherTv));
    }

    @Test
    public void followSearchHotListPagingSearchFollowAndOpen() throws Exception {
        // Adds 20 games named with the 新游 prefix; the search for 新游2 below matches exactly 新游2 and
        // 新游20 among them.
        BackendServer.addGames("新游", 20);
        ActivityController<MainActivity> main = followTab();
        // otherRl opens SearchActivity with currentTab 6; the main activity stays paused behind it
        // until the end.
        click(followView(main.get()).findViewById(R.id.otherRl));
        main.pause();
        Intent opened = nextStarted(main.get(), SearchActivity.class);
        assertEquals(6, opened.getIntExtra("currentTab", -1));
        final SearchActivity search = open(opened);
        assertEquals("热门关注", text(search.getWindow().getDecorView(), R.id.id_text_hot_search));
        ViewPager pager = (ViewPager) search.findViewById(R.id.id_viewPager);
        // The follow search is the ViewPager's current page in the search activity.
        fragmentFollowSearch follow = (fragmentFollowSearch) page(search.getSupportFragmentManager(),
                R.id.id_viewPager, pager.getCurrentItem());
        final ListView list = list(follow);
        // the hot games, most followed first, 20 a page; the list's end loads the next page; a pull page 1
        waitUntil("hot games", games(list, 20));
        assertEquals("萌宠消消乐", ((PostInfo) list.getItemAtPosition(0)).getName());
        scrollToEnd(list);
        // Reaching 27 rows after the second page means it added 7, so the hot list holds 27 games
        // here.
        waitUntil("next page", games(list, 27));
        pull(follow.getView().findViewById(R.id.refresh_layout), list);
        waitUntil("first page again", games(list, 20));

        search(search, "三国");
        waitUntil("one hit", games(list, 1));
        assertEquals("[三国战魂]", games(list).toString());
        // The first result's title colours the matched key: its first ForegroundColorSpan is ARGB
        // 0xffff4444 and covers exactly 三国.
        Spanned title = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.id_text_title)).getText();
        ForegroundColorSpan red = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffff4444, red.getForegroundColor());
        assertEquals("三国", title.subSequence(title.getSpanStart(red), title.getSpanEnd(red)).toString());
        // logged out, 关注 asks to log in; the login reloads the results
        final Object before = list.getItemAtPosition(0);
        click(list.getChildAt(0).findViewById(R.id.id_text_follow));
        confirmHintDialog(search);
        loginOnPage(Robolectric.buildActivity(WebViewActivity.class, nextStarted(search, WebViewActivity.class)).setup().get(),
                newUser());
        // Comparing by identity shows the reload replaced the item object rather than keeping the
        // old one.
        waitUntil("results reloaded", new Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 1 && list.getItemAtPosition(0) != before;
            }
        });
        // Now logged in, following the hit removes it from the results, leaving the list empty.
        click(list.getChildAt(0).findViewById(R.id.id_text_follow));
        waitUntil("row gone", games(list, 0));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

        // A key with no match shows the empty layout instead of rows.
        search(search, "没有这个游戏");
        waitUntil("nothing found", shown(follow.getView().findViewById(R.id.id_layout_empty)));
        search(search, "新游2");
        waitUntil("two hits", games(list, 2));
        assertEquals("[新游2, 新游20]", games(list).toString());
        // Opening a result starts its game detail and finishes the search; the resumed Follow tab
        // then lists the game followed from the search.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("新游2", nextStarted(search, GameDetailActivity.class).getStringExtra("name"));
        assertTrue(search.isFinishing());
        main.resume();
        waitUntil("followed game listed", rowCount(followView(main.get()), 1));
        assertEquals("[三国战魂]", rows(followView(main.get())).toString());
    }

    @Test
    public void followSearchErrorReplyReachesTheListOnlyAsError() throws Exception {
        final List<String> replies = new ArrayList<>();
        // The builder is used on its own, with a callback that records each reply as its code and
        // message.
        CDataBuilderFollowSearch builder = new CDataBuilderFollowSearch();
        builder.setDataCallBack(new IViewDataBuilderCallBack() {
            @Override
            public void OnDataReady(int code, String msg, List<PostInfo> items) {
                replies.add(code + " " + msg);
            }
        });
        // an address that answers a logged-out user with an error (code 0)
        builder.setUrl(UrlHelper.ADD_FOLLOWED_URL);
        builder.startBuildSearchData(App.getInstance(), "三国");
        waitUntil("reply", new Condition() {
            @Override
            public boolean holds() {
                return !replies.isEmpty();
            }
        });
        // Exactly one reply arrives, carrying the backend's error code and message.
        assertEquals("[0 请先登录]", replies.toString());
    }

    @Test
    public void guildPageProgressControlAndHistory() throws Exception {
        App.getInstance().notifyLoginStateChangeListener(true, newUser());
        // The user is logged in through App before MainActivity exists; the guild tab then loads
        // GUILD_URL under the title 公会.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.findViewById(R.id.tabGuildRl));
        GuildFragment guild = fragment(activity, GuildFragment.class);
        WebView webView = (WebView) guild.getView().findViewById(R.id.webView);
        ProgressBar progress = (ProgressBar) guild.getView().findViewById(R.id.webViewPb);
        TextView title = (TextView) guild.getView().findViewById(R.id.titleTv);
        assertEquals(UrlHelper.GUILD_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("公会", title.getText().toString());

        // the page's part: WebView progress and page start, and its calls on control
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        // Progress below 100 shows the bar with that value; 100 hides it.
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // Reports a page start on GUILD_URL; the same call with another URL further down makes
        // getUserMD5 and getCustomDeviceIdForAndroid answer empty strings.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, UrlHelper.GUILD_URL, null);
        Object control = shadowOf(webView).getJavascriptInterface("control");
        Class<?> type = control.getClass();
        type.getMethod("setActivityTitle", String.class).invoke(control, "公会大厅");
        type.getMethod("setToastContent", String.class).invoke(control, "欢迎");
        // Title and toast are checked only after the main looper runs, because setActivityTitle
        // and setToastContent take effect there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("公会大厅", title.getText().toString());
        assertEquals("欢迎", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                type.getMethod("getCurrentVersionName").invoke(control));
        assertEquals(App.getInstance().getCustomDeviceId(), type.getMethod("getCustomDeviceIdForAndroid").invoke(control));
        // getUserMD5 answers JSON with the chat client's current user under xid and a 32-character
        // md5 value, the length of a hex MD5 digest.
        JSONObject md5 = new JSONObject((String) type.getMethod("getUserMD5").invoke(control));
        assertEquals(EMClient.getInstance().getCurrentUser(), md5.getString("xid"));
        assertEquals(32, md5.getString("md5").length());

        // Builds a two-entry history, the guild page then the other URL, so that going back has a
        // target.
        String other = "http://127.0.0.2/elsewhere";
        webView.loadUrl(other);
        shadowOf(webView).pushEntryToHistory(UrlHelper.GUILD_URL);
        shadowOf(webView).pushEntryToHistory(other);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, other, null);
        assertEquals("", type.getMethod("getUserMD5").invoke(control));
        assertEquals("", type.getMethod("getCustomDeviceIdForAndroid").invoke(control));
        // setGoBack takes effect once the main looper runs, returning the WebView to the guild
        // page.
        type.getMethod("setGoBack").invoke(control);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UrlHelper.GUILD_URL, webView.getOriginalUrl());

        // another site gets no location and opens in the browser
        assertFalse(located(webView, "http://other.example/"));
        shadowOf(activity).clearNextStartedActivities();
        // For another site, shouldOverrideUrlLoading returns true and starts an activity that
        // carries the URL as its data.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/page"));
        assertEquals("http://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareToGroupSendsMessageAndOpensChat() throws Exception {
        // The user follows games 1 and 3; the group picker later lists one group for each, named
        // after the game.
        String user = newUser("1", "3");
        App.getInstance().notifyLoginStateChangeListener(true, user);
        Activity post = Robolectric.buildActivity(PostDetailActivity.class, PostDetailActivity.newInstance(
                App.getInstance(), "剑侠传说", "", "http://127.0.0.1/game", "1", "新手入门心得[img]a.png[/img]")).setup().get();
        click(post.findViewById(R.id.shareLl));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The share board's last entry is 公会; picking it starts the contact picker without
        // checkboxes.
        int last = board.getListView().getAdapter().getCount() - 1;
        assertEquals("公会", ((TextView) board.getListView().getAdapter().getView(last, null, board.getListView())).getText().toString());
        shadowOf(board).clickOnItem(last);
        Intent pick = nextStarted(post, PickContactNoCheckboxActivity.class);

        Activity picker = Robolectric.buildActivity(PickContactNoCheckboxActivity.class, pick).setup().get();
        assertEquals("分享到群组", text(picker.getWindow().getDecorView(), R.id.titleTv));
        // rows() works here because the picker's list uses the same refreshLv and nameTv ids as
        // the Follow tab.
        assertEquals("[剑侠传说, 萌宠消消乐]", rows(picker.getWindow().getDecorView()).toString());
        ((ListView) picker.findViewById(R.id.refreshLv)).performItemClick(null, 1, 0);
        // Picking the second group starts ChatActivity with chatType 2 and userId g1003, and
        // finishes the picker.
        Intent chat = nextStarted(picker, ChatActivity.class);
        assertEquals(2, chat.getIntExtra("chatType", 0));
        assertEquals("g1003", chat.getStringExtra("userId"));
        assertTrue(picker.isFinishing());

        final Activity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ListView messages = (ListView) chatActivity.findViewById(R.id.messageLv);
        // The chat opens with the share already in it as the one message, prefixed by the sender's
        // nickname; the title turns into the group name only later, hence the wait.
        assertEquals(1, messages.getCount());
        assertEquals(JsonHelper.jsonUserInfo(user).getNickName() + "：[分享信息] 剑侠传说", messages.getItemAtPosition(0));
        waitUntil("group name as title", new Condition() {
            @Override
            public boolean holds() {
                return text(chatActivity.getWindow().getDecorView(), R.id.titleTv).equals("萌宠消消乐");
            }
        });
    }
}
