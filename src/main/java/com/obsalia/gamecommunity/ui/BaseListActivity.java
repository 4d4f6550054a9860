/*
 * An Activity base for a pull-to-refresh ListView with paged loading. A swipe clears loadFinish
 * and queues MSG_WHAT_REFRESH after 1000 ms. Reaching the last row while more pages remain adds a
 * footer and queues MSG_WHAT_ADD after 500 ms. The subclass handles those messages, loads the
 * data, then calls refreshCompleteView, which clears the spinner and footer, sets loadFinish again
 * and re-arms the scroll listener. loadFinish is the shared flag that stops a refresh and a page
 * load from overlapping.
 */
package com.obsalia.gamecommunity.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.view.VpSwipeRefreshLayout;

import java.util.HashMap;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BaseListActivity extends BaseActivity {
    @ViewInject(R.id.refresh_layout)
    protected VpSwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(R.id.titleTv)
    protected TextView titleTv;
    protected View footerView;
    @ViewInject(R.id.refreshLv)
    protected ListView refreshLv;
    @ViewInject(R.id.errorRl)
    protected RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    protected ImageView stateIv;
    @ViewInject(R.id.stateTv)
    protected TextView stateTv;

    /**
     * Defaults of 1 and 2 let the first scroll to the bottom ask for another page before
     * initPageAndTotal has run.
     */
    protected int page = 1;
    protected int pageTotal = 2;

    protected boolean loadFinish = true;

    @Event(R.id.backImgBtn)
    private void onBackClick(View view) {
        finish();
    }

    @Event(R.id.stateIv)
    private void onStateClick(View view) {
        setOnStateClick();
    }

    protected void setOnStateClick() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once with no parent, then added and removed around each page load.
        footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_view, null);
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFinish = false;
                sendEmptyMessageDelayed(MSG_WHAT_REFRESH, 1000);
            }
        });
    }

    protected void refreshCompleteView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        // The footer is removed only when one is attached, since the first refresh has none.
        if (refreshLv.getFooterViewsCount() > 0) {
            refreshLv.removeFooterView(footerView);
        }
        loadFinish = true;
        // The scroll listener is installed only here, so paging on scroll starts after the first
        // completed load.
        refreshLv.setOnScrollListener(new ScrollListener());
    }

    /**
     * An arg1 of 0 is treated as "no data": the caller's image and the message text are shown. Any
     * other code shows a toast with code and text plus the network error image. The error layout
     * is made visible in both cases.
     */
    protected void setErrorView(Message msg, int noDataMipmap) {
        if (msg.arg1 == 0) {
            stateIv.setBackgroundResource(noDataMipmap);
            stateTv.setText(msg.obj.toString());
        } else {
            showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
            stateIv.setBackgroundResource(R.mipmap.error_network);
        }
        errorRl.setVisibility(View.VISIBLE);
    }

    private final class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int lastItemId = refreshLv.getLastVisiblePosition();
            // Fires when the last visible position is the final item. For example, with 20 rows,
            // position 19 gives 19 + 1 == 20.
            if ((lastItemId + 1) == totalItemCount) {
                if (loadFinish && page < pageTotal) {
                    loadFinish = false;
                    // The footer is added as not selectable, and the selection is kept on the last
                    // data row.
                    refreshLv.addFooterView(footerView, null, false);
                    refreshLv.setSelection(lastItemId);
                    // Dropping any pending MSG_WHAT_ADD ensures only one page load is queued.
                    removeMessages(MSG_WHAT_ADD);
                    sendEmptyMessageDelayed(MSG_WHAT_ADD, 500);
                }
            }
        }
    }

    /**
     * Expects a response body in the form setPage reads and copies its page and total into the
     * paging fields.
     */
    protected void initPageAndTotal(String str) {

        HashMap<String, Integer> hashMap = setPage(str);
        page = hashMap.get("page");
        pageTotal = hashMap.get("total");
    }
}
