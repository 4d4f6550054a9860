/*
 * Robolectric tests that drive the game screens against a local backend that setUp starts before
 * each test. They check the game detail page's post list, tabs, follow button, write, gift and
 * script entries, and the gift detail page's claim, saved code, WebView bridge and link handling.
 * The rows and more helpers build conditions that the steps helper until waits on. firstGame walks
 * from the main screen's first recommended post to the game it belongs to. Tests share the App
 * singleton, SPHelper storage, the chat client's group list and ShadowToast's record, so order
 * inside a test matters, for example logging in before following or claiming.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.listener.OnChangeGiftDataListener;
import com.obsalia.gamecommunity.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.obsalia.gamecommunity.ui.StrategySteps.backOnlineAndScrollAgain;
import static com.obsalia.gamecommunity.ui.StrategySteps.list;
import static com.obsalia.gamecommunity.ui.StrategySteps.located;
import static com.obsalia.gamecommunity.ui.StrategySteps.login;
import static com.obsalia.gamecommunity.ui.StrategySteps.loginDialogShown;
import static com.obsalia.gamecommunity.ui.StrategySteps.online;
import static com.obsalia.gamecommunity.ui.StrategySteps.open;
import static com.obsalia.gamecommunity.ui.StrategySteps.ownOrigin;
import static com.obsalia.gamecommunity.ui.StrategySteps.page;
import static com.obsalia.gamecommunity.ui.StrategySteps.pull;
import static com.obsalia.gamecommunity.ui.StrategySteps.run;
import static com.obsalia.gamecommunity.ui.StrategySteps.scrollToEnd;
import static com.obsalia.gamecommunity.ui.StrategySteps.startMain;
import static com.obsalia.gamecommunity.ui.StrategySteps.tap;
import static com.obsalia.gamecommunity.ui.StrategySteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * Each test starts the backend so that list, follow and claim requests get answers; the host
     * it returns is read later through App where a test needs it.
     */
    @Before
    public void setUp() {
        BackendServer.start();
    }

    /**
     * Holds only when the adapter count is exactly count and no footer is attached. The footer
     * check keeps a count that is reached while a load footer still hangs below the list from
     * passing.
     */
    private static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count && list.getFooterViewsCount() == 0;
            }
        };
    }

    /**
     * Strictly greater, so more(list, 21) holds once the adapter reaches 22 or more rows with no
     * footer. It detects that a next page was appended after a scroll.
     */
    private static Callable<Boolean> more(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > count && list.getFooterViewsCount() == 0;
            }
        };
    }

    /**
     * A null root searches the whole activity, while a given root, such as the list header or a
     * dialog's view, limits the lookup to that subtree so ids repeated elsewhere are not picked
     * up. The cast fails if the id is not a TextView.
     */
    private static String text(Activity activity, View root, int id) {
        return ((TextView) (root == null ? activity.findViewById(id) : root.findViewById(id))).getText().toString();
    }

    /**
     * Linear scan of every group the chat client currently knows, compared by id with equals; it
     * returns false on an empty list.
     */
    private static boolean inGroup(String groupId) {
        for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
            if (group.getGroupId().equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    /** The game entry of the first recommended post: 剑侠传说 (fid 1, 28 posts or more, 2 top posts). */
    private static Intent firstGame(MainActivity main) throws Exception {
        // Page 0 of the main screen holds the recommended posts; the fid check makes the test fail
        // here if the first post belongs to another game, instead of opening the wrong one.
        ListView posts = list(page(main, 0));
        assertEquals("1", ((PostInfo) posts.getItemAtPosition(0)).getFid());
        tap(posts.getChildAt(0).findViewById(R.id.moduleRl));
        // Pops the intent that the tap on the post's game area started, so callers can open it
        // themselves or reopen it after logging in.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void gameDetailListsFollowsWritesAndOpensItsGiftsAndScripts() throws Exception {
        MainActivity main = startMain();
        Intent intent = firstGame(main);
        GameDetailActivity game = open(intent);
        ListView list = (ListView) game.findViewById(R.id.refreshLv);
        // The game detail's first page must settle at 21 adapter rows before the header and tabs
        // are read.
        until("posts", rows(list, 21));
        // Child 0 is the list header holding the follow count, announcement, follow button, tabs
        // and the gift and script entries.
        View header = list.getChildAt(0);
        assertEquals("剑侠传说", text(game, null, R.id.titleTv));
        assertTrue(text(game, header, R.id.followTv).endsWith("人关注"));
        assertEquals("新版本「江湖再起」已上线，新增门派副本。", text(game, header, R.id.announcementTv));
        assertEquals("+关注", text(game, header, R.id.followedTv));
        // Scrolling to the end asks for page 2; all records the combined count so switching tabs
        // can be checked against it.
        scrollToEnd(list);
        until("page 2", more(list, 21));
        int all = list.getAdapter().getCount();
        tap(header.findViewById(R.id.digestPostTv));
        until("top posts", rows(list, 3));
        tap(header.findViewById(R.id.allPostTv));
        // Back on all posts, the earlier rows, page 2 included, are there at once with no reload,
        // because the check runs without waiting.
        assertEquals(all, list.getAdapter().getCount());

        tap(header.findViewById(R.id.followedTv));
        // Following needs an account, so a logged-out tap only shows the login dialog.
        assertTrue(loginDialogShown(game));
        login("test", "test123");
        // The activity is reopened after login so it loads the logged-in follow state; the header
        // is fetched again because the old one belongs to the previous activity.
        game = open(intent);
        header = ((ListView) game.findViewById(R.id.refreshLv)).getChildAt(0);
        final TextView followed = (TextView) header.findViewById(R.id.followedTv);
        // Gives the follow state time to load before its label is read.
        run(1500);
        boolean was = "已关注".equals(followed.getText().toString());
        // Toggles twice, starting from whatever the account shows, so the account ends as it
        // began. With was false, the first pass follows and the second unfollows.
        for (final boolean follow : new boolean[]{!was, was}) {
            tap(followed);
            until(follow ? "followed" : "unfollowed and left the group", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // An unfollow also requires g1001 to be gone from the client's groups, so the
                    // assertion below sees a settled membership and not just the new label.
                    return followed.getText().toString().equals(follow ? "已关注" : "+关注")
                            && (follow || !inGroup("g1001"));
                }
            });
            // Following joins the game's group g1001 and unfollowing leaves it.
            assertEquals(follow, inGroup("g1001"));
        }

        tap(game.findViewById(R.id.sendPostLl));
        ShadowActivity.IntentForResult write = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(SendPostActivity.class.getName(), write.intent.getComponent().getClassName());
        // A RESULT_OK with no data from the write screen stands for a sent post. The screen must
        // then start a refresh, which is seen 100 ms later and then waited out.
        shadowOf(game).receiveResult(write.intent, Activity.RESULT_OK, null);
        run(100);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) game.findViewById(R.id.refresh_layout);
        assertTrue(refresh.isRefreshing());
        until("refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });

        tap(header.findViewById(R.id.giftLl));
        Intent gifts = shadowOf(game).getNextStartedActivity();
        assertEquals(GameGiftActivity.class.getName(), gifts.getComponent().getClassName());
        tap(header.findViewById(R.id.scriptLl));
        Intent scripts = shadowOf(game).getNextStartedActivity();
        assertEquals(GameScriptActivity.class.getName(), scripts.getComponent().getClassName());

        // a game's gifts and scripts (job 7)
        GameGiftActivity giftList = open(gifts);
        ListView giftRows = (ListView) giftList.findViewById(R.id.refreshLv);
        until("the game's 2 gifts", rows(giftRows, 2));
        // Row 0 holds the first gift.
        giftRows.performItemClick(giftRows.getChildAt(0), 0, 0);
        Intent detail = shadowOf(giftList).getNextStartedActivity();
        assertEquals(GiftDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so the assertion proves the list put
        // position -1 in the extra itself.
        assertEquals(-1, detail.getIntExtra("position", 0));
        GameScriptActivity scriptList = open(scripts);
        until("the game's 2 scripts", rows((ListView) scriptList.findViewById(R.id.refreshLv), 2));
    }

    @Test
    public void gameDetailTabsKeepTheirOwnPages() throws Exception {
        GameDetailActivity game = open(firstGame(startMain()));
        ListView list = (ListView) game.findViewById(R.id.refreshLv);
        until("posts", rows(list, 21));
        View header = list.getChildAt(0);
        // the empty tab starts no next-page load beside its first page
        tap(header.findViewById(R.id.digestPostTv));
        // Right after the switch to the empty top-posts tab, no footer may be attached, meaning no
        // next-page load started alongside its first page.
        assertEquals(0, list.getFooterViewsCount());
        until("top posts", rows(list, 3));
        tap(header.findViewById(R.id.allPostTv));

        // a refresh of all posts that answers after the switch to top posts stays with all posts
        pull(game.findViewById(R.id.refresh_layout), list);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        tap(header.findViewById(R.id.digestPostTv));
        run(500);
        assertEquals(3, list.getAdapter().getCount());
        tap(header.findViewById(R.id.allPostTv));
        assertEquals(21, list.getAdapter().getCount());

        // a next page that found no network is asked for once, and again on the user's next scroll
        online(false);
        // Resetting the toast record makes the count below cover only this scroll. Exactly one
        // toast after two seconds offline means the failed page was asked for once and not retried
        // in a loop.
        ShadowToast.reset();
        scrollToEnd(list);
        run(2000);
        assertEquals(1, ShadowToast.shownToastCount());
        // After the network returns, only a new scroll asks for page 2 again.
        backOnlineAndScrollAgain(list);
        until("page 2", more(list, 21));
    }

    @Test
    public void giftDetailClaimsOnceSavesTheCodeAndServesThePage() throws Exception {
        String base = App.getInstance().getHostUrl();
        // A three-slot array lets the anonymous listener record curGift, position and giftId for
        // the asserts after the claim.
        final int[] notified = new int[3];
        App.getInstance().addGiftDataChangeListener(new OnChangeGiftDataListener() {
            @Override
            public void onChangeGiftData(int curGift, int position, int giftId) {
                notified[0] = curGift;
                notified[1] = position;
                notified[2] = giftId;
            }
        });
        // Gift 4 is opened with position 3; the claim later reports that 3 as the listener's
        // position and 4 as the gift id.
        final GiftDetailActivity gift = open(GiftDetailActivity.newInstance(App.getInstance(), "4", "萌宠消消乐",
                "萌宠消消乐体力礼包", base + "/img/game_3.png", base + "/gift/view?id=4", "进入游戏领取", 3, ""));
        WebView page = (WebView) gift.findViewById(R.id.webView);
        assertEquals(base + "/gift/view?id=4", shadowOf(page).getLastLoadedUrl());
        // The page request carries an os header set to android alongside the URL.
        assertEquals("android", shadowOf(page).getLastAdditionalHttpHeaders().get("os"));
        tap(gift.findViewById(R.id.receiveTv));
        assertTrue(loginDialogShown(gift));

        login("carol", "carol123");
        tap(gift.findViewById(R.id.receiveTv));
        // A claimed code is stored in SPHelper under the gift id key "4", so the wait ends once
        // that key exists.
        until("claimed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SPHelper.hasString(App.getInstance(), "4");
            }
        });
        String code = SPHelper.readString(gift, "4");
        run(200);
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // Worked values: curGift 0, position 3 as passed to newInstance, and giftId 4 parsed from
        // the id "4".
        assertEquals(0, notified[0]);
        assertEquals(3, notified[1]);
        assertEquals(4, notified[2]);
        View dialog = gift.getFragmentManager().findFragmentByTag("GiftDialogFragment").getView();
        // The dialog shows the saved code with a copied notice, and the clipboard's first item
        // holds the same code.
        assertEquals("礼包码：" + code + "（已复制）", text(gift, dialog, R.id.codeTv));
        ClipboardManager clipboard = (ClipboardManager) gift.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(dialog.findViewById(R.id.okBtn));
        // OK removes the dialog fragment, so a later lookup by its tag returns null.
        assertNull(gift.getFragmentManager().findFragmentByTag("GiftDialogFragment"));

        // claimed: the saved code's dialog again, without asking the server (whose answer would toast)
        ShadowToast.reset();
        tap(gift.findViewById(R.id.receiveTv));
        until("the saved code shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gift.getFragmentManager().findFragmentByTag("GiftDialogFragment") != null;
            }
        });
        // No toast shows that the second tap used the saved code instead of asking the server
        // again.
        assertEquals(0, ShadowToast.shownToastCount());

        // Gift 5 has position -1 and empty image and button text; the server refuses the claim,
        // and the activity shows that refusal as a toast.
        GiftDetailActivity empty = open(GiftDetailActivity.newInstance(App.getInstance(), "5", "三国战魂",
                "三国战魂限量礼包", "", base + "/gift/view?id=5", "", -1, ""));
        tap(empty.findViewById(R.id.receiveTv));
        until("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "礼包已领完".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // The page bridge registered as "control" is reached by reflection because its class is
        // not referenced here; setActivityTitle updates the activity title once the main looper
        // runs.
        Object control = shadowOf(page).getJavascriptInterface("control");
        control.getClass().getMethod("setActivityTitle", String.class).invoke(control, "礼包详情");
        run(100);
        assertEquals("礼包详情", text(gift, null, R.id.titleTv));
        // the WebView reports each page it starts (Robolectric's does not load pages)
        shadowOf(page).getWebViewClient().onPageStarted(page, base + "/gift/view?id=4", null);
        assertTrue(control.getClass().getMethod("getUserMD5").invoke(control) != null);
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://other.example/page", null);
        assertNull(control.getClass().getMethod("getUserMD5").invoke(control));

        // location and links: only the app's own server; another site's page goes to the browser
        assertFalse(located(page, "http://other.example/"));
        assertTrue(located(page, ownOrigin()));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Clearing started activities ensures the browser intent read below comes from the foreign
        // link only.
        shadowOf(gift).clearNextStartedActivities();
        // A link on the app's own server is loaded in the WebView, and the last loaded URL becomes
        // that link.
        assertTrue(client.shouldOverrideUrlLoading(page, base + "/gift/view?id=5"));
        assertEquals(base + "/gift/view?id=5", shadowOf(page).getLastLoadedUrl());
        // A foreign link is also consumed, but the WebView keeps its last URL and the link goes
        // out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://other.example/page"));
        assertEquals(base + "/gift/view?id=5", shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(gift).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }
}
