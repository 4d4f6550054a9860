/*
 * Drives the search screen through Robolectric against the backend started in setUp. It opens the
 * screen from the main screen's first page and checks the hot list shown before any keyword. It
 * then runs a keyword and checks the highlighted matches on several pager pages, runs a keyword
 * with no hits and checks the empty panel, and closes the screen through its cancel and back
 * controls. StrategySteps supplies the taps, page lookups and the polling helper until. The single
 * test runs in one fixed order, because each stage reuses the activity, pager, text box and button
 * set up by the stage before it.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.VideoInfo;
import com.obsalia.gamecommunity.ui.custom_view.CViewPagerSwipeControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static com.obsalia.gamecommunity.ui.StrategySteps.list;
import static com.obsalia.gamecommunity.ui.StrategySteps.open;
import static com.obsalia.gamecommunity.ui.StrategySteps.page;
import static com.obsalia.gamecommunity.ui.StrategySteps.showPage;
import static com.obsalia.gamecommunity.ui.StrategySteps.startMain;
import static com.obsalia.gamecommunity.ui.StrategySteps.tap;
import static com.obsalia.gamecommunity.ui.StrategySteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() {
        // Started before each test so the search pages' requests get answers; every list wait
        // below depends on it.
        BackendServer.start();
    }

    /**
     * Finds the list on the pager page at the given index and polls through until until its
     * adapter holds at least one row. Callers can then read position 0 without racing the load.
     * The page index goes into until's label, so a timeout names the page that stayed empty.
     */
    private static ListView loaded(FragmentManager manager, int index) throws Exception {
        final ListView list = list(page(manager, R.id.id_viewPager, index));
        until("search page " + index, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    /**
     * True only when the first foreground-colour span has the opaque ARGB colour 0xffff4444 and
     * covers exactly the text of key; later spans are never looked at, and text with no spans
     * gives false. For example, in "剑侠传说" a span over 0..2 with that colour matches key "剑侠",
     * while a span over 0..4 does not.
     */
    private static boolean red(SpannableStringBuilder text, String key) {
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        return spans.length > 0 && spans[0].getForegroundColor() == 0xffff4444
                && text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().equals(key);
    }

    @Test
    public void searchShowsTheHotListThenFillsEveryPageWithTheKeyword() throws Exception {
        MainActivity main = startMain();
        tap(page(main, 0).getView().findViewById(R.id.searchLl));
        final SearchActivity search = open(shadowOf(main).getNextStartedActivity());
        FragmentManager pages = search.getSupportFragmentManager();
        CViewPagerSwipeControl pager = (CViewPagerSwipeControl) search.findViewById(R.id.id_viewPager);
        // Four pages, starting on the first, and the tab strip stays hidden until a search runs.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, search.findViewById(R.id.tabLayoutLl).getVisibility());
        assertEquals("热门帖子", ((TextView) search.findViewById(R.id.id_text_hot_search)).getText().toString());
        // The pager refuses swipes: a plain down event at (10, 10) is not consumed.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Both hot rows are read below, so the list must already hold at least two entries once
        // the wait ends.
        ListView hot = loaded(pages, 0);
        // the hot list: most viewed first
        assertTrue(((PostInfo) hot.getItemAtPosition(0)).getReadNumber() >= ((PostInfo) hot.getItemAtPosition(1)).getReadNumber());

        TextView button = (TextView) search.findViewById(R.id.otherTv);
        EditText key = (EditText) search.findViewById(R.id.searchEt);
        key.setText("剑侠");
        assertEquals("搜索", button.getText().toString());
        tap(button);
        // The tab strip appears as soon as the search starts, before any result arrives.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tabLayoutLl).getVisibility());
        // A row count alone would pass at once, because page 0 still holds the hot rows. The wait
        // also needs the first row to carry a highlighted name, which only a keyword result has.
        // The page is looked up again on each poll instead of being held in a variable.
        until("recommend results", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return list(page(search.getSupportFragmentManager(), R.id.id_viewPager, 0)).getAdapter().getCount() > 0
                        && ((PostInfo) list(page(search.getSupportFragmentManager(), R.id.id_viewPager, 0))
                        .getItemAtPosition(0)).getNameSS() != null;
            }
        });
        assertTrue(red(((PostInfo) loaded(pages, 0).getItemAtPosition(0)).getNameSS(), "剑侠"));
        // The same keyword is highlighted on page 2, whose first result's full name is checked on
        // the next line.
        assertTrue(red(((PostInfo) loaded(pages, 2).getItemAtPosition(0)).getNameSS(), "剑侠"));
        assertEquals("剑侠传说", ((PostInfo) loaded(pages, 2).getItemAtPosition(0)).getName());
        // Page 1 holds video entries, and their subject text gets the highlight spans.
        assertTrue(((VideoInfo) loaded(pages, 1).getItemAtPosition(0)).getSubjectSS() != null);

        key.setText("没有这样的帖子");
        tap(button);
        // The empty panel belongs to page 0's fragment view; it is looked up once and then polled
        // until it turns visible.
        final View empty = page(pages, R.id.id_viewPager, 0).getView().findViewById(R.id.errorRl);
        until("empty panel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("没有找到相关内容", ((TextView) empty.findViewById(R.id.stateTv)).getText().toString());

        // Clearing the box switches the button to cancel, and tapping it then finishes the search
        // screen.
        key.setText("");
        assertEquals("取消", button.getText().toString());
        tap(button);
        assertTrue(search.isFinishing());
        // Opening search from the main screen's third page selects pager item 2 and the matching
        // hot title. This shows that the entry page chooses the starting tab.
        tap(showPage(main, 2).getView().findViewById(R.id.searchLl));
        SearchActivity again = open(shadowOf(main).getNextStartedActivity());
        assertEquals("热门攻略", ((TextView) again.findViewById(R.id.id_text_hot_search)).getText().toString());
        assertEquals(2, ((CViewPagerSwipeControl) again.findViewById(R.id.id_viewPager)).getCurrentItem());
        // The back control closes the screen as well.
        tap(again.findViewById(R.id.backLl));
        assertTrue(again.isFinishing());
    }
}
