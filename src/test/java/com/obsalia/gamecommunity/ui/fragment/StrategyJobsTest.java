/*
 * Robolectric tests for the strategy section of MainActivity, whose ViewPager tabs come from a
 * config fetched from the local BackendServer and saved under strategyConf. They cover the
 * fallback to the saved config and the error panel, paging and refresh on the recommended, video,
 * gift and script lists, and gift claiming across login changes. They also cover pages that load
 * again after the network drops and comes back. Screens are driven through StrategySteps helpers,
 * and each asynchronous result is awaited with until on a Callable before it is asserted. tearDown
 * puts the page size back to 20, the size the other row counts assume, after tests that shrink it
 * to 2.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.ScriptInfo;
import com.obsalia.gamecommunity.ui.activity.GameDetailActivity;
import com.obsalia.gamecommunity.ui.activity.GiftDetailActivity;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.PostDetailActivity;
import com.obsalia.gamecommunity.ui.activity.PostDetailToVideoActivity;
import com.obsalia.gamecommunity.ui.activity.SearchActivity;
import com.obsalia.gamecommunity.utils.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.obsalia.gamecommunity.ui.StrategySteps.backOnlineAndScrollAgain;
import static com.obsalia.gamecommunity.ui.StrategySteps.list;
import static com.obsalia.gamecommunity.ui.StrategySteps.login;
import static com.obsalia.gamecommunity.ui.StrategySteps.loginDialogShown;
import static com.obsalia.gamecommunity.ui.StrategySteps.online;
import static com.obsalia.gamecommunity.ui.StrategySteps.open;
import static com.obsalia.gamecommunity.ui.StrategySteps.page;
import static com.obsalia.gamecommunity.ui.StrategySteps.pageSize;
import static com.obsalia.gamecommunity.ui.StrategySteps.pager;
import static com.obsalia.gamecommunity.ui.StrategySteps.pull;
import static com.obsalia.gamecommunity.ui.StrategySteps.run;
import static com.obsalia.gamecommunity.ui.StrategySteps.scrollToEnd;
import static com.obsalia.gamecommunity.ui.StrategySteps.showPage;
import static com.obsalia.gamecommunity.ui.StrategySteps.startMain;
import static com.obsalia.gamecommunity.ui.StrategySteps.tap;
import static com.obsalia.gamecommunity.ui.StrategySteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StrategyJobsTest {

    @Before
    public void setUp() {
        // Starts the local backend before each test; tabs, posts, gifts, scripts and logins all
        // come from it.
        BackendServer.start();
    }

    @After
    public void tearDown() {
        pageSize(20);
    }

    /**
     * Holds once the adapter has exactly count items and no footer is attached, so a list still
     * showing its footer does not count as done.
     */
    private static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count && list.getFooterViewsCount() == 0;
            }
        };
    }

    @Test
    public void tabsComeFromTheConfigAndTheSavedCopyStandsInWhenRefused() throws Exception {
        MainActivity main = startMain();
        ViewPager pager = pager(main);
        // Five tabs come from the config, and tapping the last tab's view selects page 4.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("推荐", pager.getAdapter().getPageTitle(0));
        assertEquals("脚本", pager.getAdapter().getPageTitle(4));
        // The fetched config is saved in preferences, and its text includes infoscripts.
        assertTrue(SPHelper.readString(main, "strategyConf").contains("infoscripts"));
        tap(((TabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(4).view);
        assertEquals(4, pager.getCurrentItem());

        // While the backend withdraws the tabs, a new MainActivity falls back to the saved config
        // and toasts a notice. With the saved copy removed as well, it shows errorRl and leaves
        // the pager without an adapter.
        BackendServer.withdrawTabs(true);
        final MainActivity refused;
        try {
            final MainActivity cached = Robolectric.buildActivity(MainActivity.class).setup().get();
            until("saved tabs", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pager(cached).getAdapter() != null;
                }
            });
            assertEquals(5, pager(cached).getAdapter().getCount());
            assertEquals("配置更新中，请稍后再试", ShadowToast.getTextOfLatestToast());

            main.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE).edit().remove("strategyConf").commit();
            refused = Robolectric.buildActivity(MainActivity.class).setup().get();
            until("error panel", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return refused.findViewById(R.id.errorRl).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(null, pager(refused).getAdapter());
        } finally {
            BackendServer.withdrawTabs(false);
        }
        // Tapping the error panel retries; once the config arrives, the pager gets its adapter and
        // the panel hides.
        tap(refused.findViewById(R.id.errorRl));
        until("tabs after retry", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager(refused).getAdapter() != null;
            }
        });
        assertEquals(View.GONE, refused.findViewById(R.id.errorRl).getVisibility());
    }

    @Test
    public void postListsPageOpenRowsAndCountTheVisit() throws Exception {
        MainActivity main = startMain();
        StrategyRecommendFragment recommend = (StrategyRecommendFragment) page(main, 0);
        final ListView list = list(recommend);
        // The first page already holds 20 rows when startMain returns, since this is asserted
        // without waiting.
        assertEquals(20, list.getAdapter().getCount());
        // 43 posts and videos (or more, as posts get written): pages of 20 until page 3 of 3
        scrollToEnd(list);
        until("page 2", rows(list, 40));
        scrollToEnd(list);
        // The size of the last page depends on how many posts exist, so the wait only asks for
        // more than 40 rows and no footer.
        until("page 3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 40 && list.getFooterViewsCount() == 0;
            }
        });
        // Scrolling past the last page and running for 2 s must load nothing more and leave no
        // footer.
        int all = list.getAdapter().getCount();
        scrollToEnd(list);
        run(2000);
        assertEquals(all, list.getAdapter().getCount());
        assertEquals(0, list.getFooterViewsCount());
        // A pull drops back to page 1, which has 20 rows.
        pull(recommend.getView().findViewById(R.id.refresh_layout), list);
        until("refreshed to page 1", rows(list, 20));

        PostInfo first = (PostInfo) list.getItemAtPosition(0);
        int views = first.getReadNumber();
        int replies = first.getMessageNumber();
        // Opening a post starts PostDetailActivity for a result. Returning RESULT_OK with
        // messageNumber 2 adds one read and two replies to the row's PostInfo, so 10 reads and 3
        // replies become 11 and 5.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PostDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("messageNumber", 2));
        assertEquals(views + 1, first.getReadNumber());
        assertEquals(replies + 2, first.getMessageNumber());

        // Finds the first row with videoType 1, which opens PostDetailToVideoActivity instead; if
        // no row matches, the loop runs past the list and throws.
        int video = 0;
        while (((PostInfo) list.getItemAtPosition(video)).getVideoType() != 1) {
            video++;
        }
        list.performItemClick(null, video, 0);
        assertEquals(PostDetailToVideoActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A row's moduleRl opens the game detail for that post's fid; the page's searchLl opens
        // SearchActivity with currentTab 1.
        tap(list.getChildAt(0).findViewById(R.id.moduleRl));
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(first.getFid(), game.getStringExtra(GameDetailActivity.FID));
        tap(recommend.getView().findViewById(R.id.searchLl));
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("currentTab", 0));

        // The second page lists 4 videos, and tapping all 4 starts PostDetailToVideoActivity 3
        // times, counted by class among the started intents; the third page lists 6 rows.
        ListView videos = list(showPage(main, 1));
        assertEquals(4, videos.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            videos.performItemClick(null, i, 0);
        }
        int players = 0;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            players += started.intent.getComponent().getClassName().equals(PostDetailToVideoActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(3, players);
        assertEquals(6, list(showPage(main, 2)).getAdapter().getCount());
    }

    @Test
    public void giftTabClaimMovesAGiftToMineAndLoginChangesReload() throws Exception {
        final MainActivity main = startMain();
        StrategyGiftFragment gifts = (StrategyGiftFragment) showPage(main, 3);
        final ListView list = list(gifts);
        // header + 5 gifts
        assertEquals(6, list.getAdapter().getCount());
        // The header's myGiftTv switches to the user's own gifts; while logged out it only raises
        // the login dialog.
        TextView mine = (TextView) list.getChildAt(0).findViewById(R.id.myGiftTv);
        tap(mine);
        assertTrue(loginDialogShown(main));
        // 取消 (the dialog's yesRl)
        tap(main.getFragmentManager().findFragmentByTag("HintDialogFragment").getView().findViewById(R.id.yesRl));
        assertFalse(loginDialogShown(main));

        // Logging in as bob reloads the list; bob has no gifts of his own, so switching to them
        // shows the empty panel with gift_no_data_for_me.
        login("bob", "bob123");
        until("reloaded for bob", rows(list, 6));
        tap(mine);
        View empty = gifts.getView().findViewById(R.id.errorRl);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.gift_no_data_for_me), ((TextView) gifts.getView().findViewById(R.id.stateTv)).getText());
        // a user switches away once the empty list has settled
        run(500);
        until("my gifts settled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getFooterViewsCount() == 0;
            }
        });
        // Logging out returns to all gifts and hides the empty panel.
        App.getInstance().notifyLoginStateChangeListener(false, "");
        until("all gifts after logout", rows(list, 6));
        assertEquals(View.GONE, empty.getVisibility());
        login("bob", "bob123");
        until("reloaded for bob", rows(list, 6));
        // Claiming the first gift from its detail screen removes it from the all-gifts list,
        // leaving 5 items with the header and a different gift first.
        GiftInfo firstGift = (GiftInfo) list.getItemAtPosition(1);
        tap(list.getChildAt(1).findViewById(R.id.useTv));
        GiftDetailActivity detail = open(shadowOf(main).getNextStartedActivity());
        tap(detail.findViewById(R.id.receiveTv));
        until("claimed gift left all", rows(list, 5));
        assertFalse(((GiftInfo) list.getItemAtPosition(1)).getId() == firstGift.getId());

        tap(mine);
        // Bob's own gifts now hold the header and the claimed gift.
        until("my gifts", rows(list, 2));
        GiftInfo claimed = (GiftInfo) list.getItemAtPosition(1);
        assertEquals(firstGift.getId(), claimed.getId());
        // The short runs let the tap and the dialog fragment settle; useTv on a claimed gift shows
        // GiftDialogFragment with its code and copies the code to the clipboard.
        run(200);
        tap(list.getChildAt(1).findViewById(R.id.useTv));
        run(200);
        View dialog = main.getFragmentManager().findFragmentByTag("GiftDialogFragment").getView();
        assertTrue(((TextView) dialog.findViewById(R.id.codeTv)).getText().toString().contains(claimed.getCode()));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(claimed.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Logged out, the header and all five gifts are listed again, the claimed one included.
        App.getInstance().notifyLoginStateChangeListener(false, "");
        until("all gifts again", rows(list, 6));
    }

    @Test
    public void scriptTabLoadsRefreshesAndStopsAtTheLastPage() throws Exception {
        MainActivity main = startMain();
        StrategyScriptFragment scripts = (StrategyScriptFragment) showPage(main, 4);
        final ListView list = list(scripts);
        // The four scripts fit on one page, so reaching the end attaches no loading footer.
        assertEquals(4, list.getAdapter().getCount());
        scrollToEnd(list);
        assertEquals(0, list.getFooterViewsCount());
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) scripts.getView().findViewById(R.id.refresh_layout);
        final Object before = list.getItemAtPosition(0);
        pull(refresh, list);
        // the reload's rows are new ones, in place of the old (not added to them)
        until("refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing() && list.getItemAtPosition(0) != before;
            }
        });
        // The refresh keeps the same count of four rows.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void giftPagesSurviveALostNetworkAndAClaimAfterTheListWasDropped() throws Exception {
        MainActivity main = startMain();
        // Pages of 2 split the five gifts into pages of 2, 2 and 1.
        pageSize(2);
        StrategyGiftFragment gifts = (StrategyGiftFragment) showPage(main, 3);
        ListView list = list(gifts);
        // page 1 of 3 is in; the network drops as the list asks for page 2, which is asked for
        // once, and again when it is back and the user scrolls
        ShadowToast.reset();
        // While offline, exactly one toast appears; backOnlineAndScrollAgain then lets the
        // remaining pages load until the header and five gifts are in.
        online(false);
        run(1500);
        assertEquals(1, ShadowToast.shownToastCount());
        backOnlineAndScrollAgain(list);
        until("all 5 gifts", rows(list, 6));

        // a login change whose reload finds no network empties the cache; the rows stay
        login("test", "test123");
        tap(list.getChildAt(1).findViewById(R.id.useTv));
        GiftDetailActivity detail = open(shadowOf(main).getNextStartedActivity());
        online(false);
        // Sending the stored user again while offline makes the gift reload fail; the claim made
        // after the network returns must still succeed and toast 领取成功.
        App.getInstance().notifyLoginStateChangeListener(true, SPHelper.readString(main, "userInfo"));
        run(200);
        online(true);
        tap(detail.findViewById(R.id.receiveTv));
        until("claimed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "领取成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void scriptPagesSurviveALostNetwork() throws Exception {
        MainActivity main = startMain();
        // With pages of 2, the four scripts take two pages.
        pageSize(2);
        TabLayout strip = (TabLayout) main.findViewById(R.id.viewpagertab);
        // the first load finds no network; back on, the user leaves the tab and comes back
        online(false);
        tap(strip.getTabAt(4).view);
        online(true);
        run(1500);
        tap(strip.getTabAt(3).view);
        ListView list = list(showPage(main, 4));
        assertEquals(1, ((ScriptInfo) list.getItemAtPosition(0)).getId());
        // page 1 of 2 is in; the network drops as the list asks for page 2, then comes back
        online(false);
        run(1500);
        backOnlineAndScrollAgain(list);
        until("all 4 scripts", rows(list, 4));
    }
}
