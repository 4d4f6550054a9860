/*
 * A fragment base for a searchable pull-to-refresh ListView with paged loading. initRefreshView
 * wires the swipe listener and, when m_strUrl is set, builds m_requestParams and marks the
 * fragment prepared. A swipe, or autoRefreshing, clears loadFinish and queues MSG_WHAT_REFRESH
 * after 1000 ms. Reaching the last row while page < pageTotal adds a footer and queues
 * MSG_WHAT_ADD after 1500 ms. The subclass handles those messages and then calls
 * refreshCompleteView, which clears the spinner and footer and sets loadFinish again.
 */
package com.obsalia.gamecommunity.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.fragment.GlobalSearchBarUtil;
import com.obsalia.gamecommunity.ui.view.VpSwipeRefreshLayout;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;

public class BaseListFragment extends GlobalSearchBarUtil {
    @ViewInject(R.id.refresh_layout)
    protected VpSwipeRefreshLayout swipeRefreshLayout;

    @ViewInject(R.id.refreshLv)
    protected ListView refreshLv;

    protected View footerView;

    protected boolean loadFinish = true;
    protected boolean isPrepared;
    protected int seePosition = -1;

    /**
     * Must run after view injection, since swipeRefreshLayout is used directly. isPrepared stays
     * false when m_strUrl is empty.
     */
    protected void initRefreshView() {
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        if (!StringHelper.isEmpty(m_strUrl)) {
            // The params capture page and the search key at this moment, so a later page or
            // keyword needs setHttpListParams called again.
            m_requestParams = setHttpListParams(m_strUrl);
            isPrepared = true;
        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadFinish = false;
            sendEmptyMessageDelayed(MSG_WHAT_REFRESH, 1000);
        }
    };

    /**
     * setRefreshing(true) only shows the spinner, so the listener is called directly to queue the
     * refresh. The isRefreshing check stops a second refresh from being queued.
     */
    public void autoRefreshing() {
        if (!swipeRefreshLayout.isRefreshing()) {
            LogUtil.d("==================startRefreshing:" + m_strUrl);
            swipeRefreshLayout.setRefreshing(true);
            refreshListener.onRefresh();
        }
    }

    protected void initPageAndTotal(String str) {

        HashMap<String, Integer> hashMap = setPage(str);
        page = hashMap.get("page");
        pageTotal = hashMap.get("total");
        // Logs the values just set, for tracing paging.
        LogUtil.d("page:" + page + "\ttotal:" + pageTotal);
    }

    /**
     * The scroll listener is installed only here, so paging on scroll starts after the first
     * completed load.
     */
    protected void refreshCompleteView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        if (refreshLv.getFooterViewsCount() > 0) {
            refreshLv.removeFooterView(footerView);
        }
        refreshLv.setOnScrollListener(new ScrollListener());
        loadFinish = true;
    }

    protected final class ScrollListener implements AbsListView.OnScrollListener {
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
                    // Unlike the activity version, this footer is added as selectable, and the
                    // selection moves one row above the last visible item.
                    refreshLv.addFooterView(footerView);
                    refreshLv.setSelection(lastItemId - 1);
                    LogUtil.d("lastItem:" + lastItemId + ";\ttotalItemCount:" + totalItemCount
                            + ";\tpage:" + page + ";\tpageTotal:" + pageTotal);
                    // Dropping any pending MSG_WHAT_ADD ensures only one page load is queued.
                    removeMessages(MSG_WHAT_ADD);
                    sendEmptyMessageDelayed(MSG_WHAT_ADD, 1500);
                }
            }
        }
    }

    /**
     * For page 2 with number 20, the body gets page=2 and pagenum=20. A keyword is added only when
     * the search key is not empty.
     */
    protected RequestParams setHttpListParams(String strUrl) {
        RequestParams requestParams = new RequestParams(strUrl);
        requestParams.addBodyParameter("page", String.valueOf(page));
        requestParams.addBodyParameter("pagenum", String.valueOf(number));
        if (!StringHelper.isEmpty(getSearchKey())) {
            requestParams.addBodyParameter("keyword", getSearchKey());
        }
        return requestParams;
    }
}
