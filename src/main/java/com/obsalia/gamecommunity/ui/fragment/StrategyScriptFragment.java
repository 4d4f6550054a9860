package com.obsalia.gamecommunity.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.adapter.StrategyScriptAdapter;
import com.obsalia.gamecommunity.ui.view.VpSwipeRefreshLayout;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 脚本列表--fragment
 */
public class StrategyScriptFragment extends BaseFragment {

    /**
     * Argument key for the data URL; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_PARAM1 = "param1";

    private String mUrl;

    @ViewInject(R.id.refresh_layout)
    private VpSwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(R.id.refreshLv)
    private ListView refreshLv;

    private View footerView;

    private StrategyScriptAdapter scriptAdapter;
    /**
     * 数据当前页数
     */
    private int page = 1;
    /**
     * Starts above page so the first load-more check can pass; a successful load replaces it with
     * the server's total.
     */
    private int pageTotal = 2;

    /**
     * 加载更多数据是否完成
     */
    private boolean loadFinish = true;
    /**
     * 下一页失败，等用户再次滑动
     */
    private boolean loadFailed = false;
    /**
     * 视图初始化完成
     */
    private boolean isPrepared;

    /**
     * @param url 数据url.
     * @return A new instance of fragment StrategyScriptFragment.
     */
    public static StrategyScriptFragment newInstance(String url) {
        StrategyScriptFragment fragment = new StrategyScriptFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }

    public StrategyScriptFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //layout create
        View view = inflater.inflate(R.layout.fragment_strategy_script, container, false);
        //inject views
        x.view().inject(this, view);
        footerView = inflater.inflate(R.layout.listview_footer_view, null);
        scriptAdapter = new StrategyScriptAdapter(getContext(), new ArrayList<>());
        // Adding the footer before setAdapter lets the ListView accept footers later; it is
        // removed at once and added back by ScrollListener while the next page loads.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(scriptAdapter);
        refreshLv.removeFooterView(footerView);

        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int position1 = position - refreshLv.getHeaderViewsCount();
                if (position1 >= 0) {
                    scriptAdapter.getItem(position1);
                }
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        // 加载监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Blocks ScrollListener from starting a load-more while the refresh is in flight.
                loadFinish = false;
                // MSG_WHAT_REFRESH falls into MSG_WHAT_ADD after a one-second delay, which resets
                // paging to 1.
                sendEmptyMessageDelayed(MSG_WHAT_REFRESH, 1000);
            }
        });

        // Must be set before setLazyLoad, which loads nothing until the view is prepared.
        isPrepared = true;

        setLazyLoad();

        return view;
    }

    @Override
    protected void setLazyLoad() {
        super.setLazyLoad();
        if (isPrepared && isVisible && scriptAdapter != null
                && scriptAdapter.getCount() <= 0 && !StringHelper.isEmpty(mUrl)) {
            showLoadingDialog("加载脚本数据中...");
            // The first load uses page 1, the field's starting value.
            httpRequest(setHttpScriptParams(mUrl));
        }
    }

    /**
     * 消息处理-每个Fragment自己的逻辑处理
     *
     * @param msg
     */
    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        //消息处理
        switch (msg.what) {
            // Script errors are only toasted; this fragment has no state panel.
            case MSG_WHAT_NETWORK_ERROR://网络连接失败
                giveBackPage();
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_REFRESH://刷新数据
                // No break on purpose: page goes to 0, then MSG_WHAT_ADD raises it to 1, so a
                // refresh always asks for page 1.
                page = 0;
            case MSG_WHAT_ADD://page++
                page++;
                // setHttpScriptParams reads page now, so it must already be raised.
                httpRequest(setHttpScriptParams(mUrl));
                break;
            case MSG_WHAT_ERROR://出错了
                giveBackPage();
                refreshCompleteView();
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                break;
            case MSG_WHAT_DATA://获取成功
                String data = msg.obj.toString();
                // Checked before initPageAndTotal overwrites page: page 1 replaces the rows, later
                // pages are appended.
                if (page == 1) {
                    scriptAdapter.setDatas(JsonHelper.jsonScriptInfos(data));
                } else {
                    scriptAdapter.addDatas(JsonHelper.jsonScriptInfos(data));
                }
                scriptAdapter.notifyDataSetChanged();
                // Takes the server's page and total, which ScrollListener compares to decide
                // whether more pages exist.
                initPageAndTotal(data);
                refreshCompleteView();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化数据总页数...
     *
     * @param data
     */
    private void initPageAndTotal(String data) {
        HashMap<String, Integer> hashMap = setPage(data);
        // Both keys must be present; auto-unboxing a missing value throws NullPointerException.
        page = hashMap.get("page");
        pageTotal = hashMap.get("total");
    }

    /**
     * A failed next page gives back the page it took; the list then waits for the user's next
     * scroll to ask for it again. Page 1 (a first load or a refresh) stays.
     */
    private void giveBackPage() {
        if (page > 1) {
            page--;
            loadFailed = true;
        }
    }

    /**
     * 数据加载成功后界面处理
     */
    private void refreshCompleteView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        // The footer is only present while a load-more is running.
        if (refreshLv.getFooterViewsCount() > 0) {
            refreshLv.removeFooterView(footerView);
        }
        // Reopens load-more for ScrollListener.
        loadFinish = true;
        // Installed only after the first response, so no load-more can start before page 1
        // arrives. Each call replaces the previous listener.
        refreshLv.setOnScrollListener(new ScrollListener());
    }

    /**
     * 设置url 参数
     *
     * @param url
     */
    private RequestParams setHttpScriptParams(String url) {
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("page", String.valueOf(page));
        requestParams.addBodyParameter("pagenum", String.valueOf(number));
        return requestParams;
    }

    //滚动监听
    private final class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The user's own scroll asks again for a page that failed, at the list's end too.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loadFailed) {
                loadFailed = false;
                onScroll(view, 0, 0, view.getCount());
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            int lastItemId = refreshLv.getLastVisiblePosition();
            // Fires once the last row is visible: with 20 rows the last visible position is 19,
            // and 19 + 1 equals 20. An empty list (a failed first load) asks for no next page,
            // nor does a failed page before the user scrolls again (loadFailed).
            if (!loadFailed && scriptAdapter.getCount() > 0 && (lastItemId + 1) == totalItemCount) {
                // loadFinish stops repeated scroll events from queuing duplicate loads; page <
                // pageTotal stops at the last page.
                if (loadFinish && page < pageTotal) {
                    loadFinish = false;
                    refreshLv.addFooterView(footerView, null, false);
                    refreshLv.setSelection(lastItemId);
                    // Drops any load-more still pending so only one delayed MSG_WHAT_ADD is
                    // queued.
                    removeMessages(MSG_WHAT_ADD);
                    sendEmptyMessageDelayed(MSG_WHAT_ADD, 500);
                }
            }
        }
    }
}
