package com.obsalia.gamecommunity.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.BaseListFragment;
import com.obsalia.gamecommunity.ui.activity.PostDetailActivity;
import com.obsalia.gamecommunity.ui.activity.PostDetailToVideoActivity;
import com.obsalia.gamecommunity.ui.adapter.StrategyRecommendAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StatisticsUtil;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 推荐列表Fragment
 */
public class StrategyRecommendFragment extends BaseListFragment {
    /**
     * The error panel, its image and its text are injected in onCreateView; setStateView is the
     * only code here that toggles them.
     */
    @ViewInject(R.id.errorRl)
    protected RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    protected ImageView stateIv;
    @ViewInject(R.id.stateTv)
    protected TextView stateTv;

    private StrategyRecommendAdapter recommendAdapter;

    public StrategyRecommendFragment() {
        // Sets the inherited fragment type to 1 at construction; the video list fragment uses 2.
        m_iFragmentType = 1;
    }

    /**
     * @param strUrl
     * @return A new instance of fragment StrategyRecommendFragment.
     */
    public static StrategyRecommendFragment newInstance(String strUrl) {
        // The URL is stored in the arguments under "param1" so that onCreate can read it back,
        // including after the fragment is recreated.
        StrategyRecommendFragment fragment = new StrategyRecommendFragment();
        Bundle args = new Bundle();
        args.putString("param1", strUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 用于搜索-传递搜索关键字
     *
     * @param strUrl url
     * @param searchKey 搜索关键字
     * @return A new instance of fragment StrategyRecommendFragment.
     */
    public static StrategyRecommendFragment newInstance(String strUrl, String searchKey) {
        // Adds the search key under "param2". onCreate hands it to setSearchKey, and the data
        // handler passes getSearchKey to the JSON parser.
        StrategyRecommendFragment fragment = new StrategyRecommendFragment();
        Bundle args = new Bundle();
        args.putString("param1", strUrl);
        args.putString("param2", searchKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 状态点击
     *
     * @param view
     */
    @Event(R.id.stateIv)
    private void onStateClick(View view) {
        // Retry from the state image: resends the stored m_requestParams without resetting the
        // page or clearing the rows.
        showLoadingDialog("加载数据中...");
        httpRequest(m_requestParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_strUrl = getArguments().getString("param1");
            // With the one-argument factory there is no "param2", so setSearchKey receives null.
            setSearchKey(getArguments().getString("param2"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //layout create
        View view = inflater.inflate(R.layout.fragment_strategy_recommend, container, false);
        //inject views
        x.view().inject(this, view);
        footerView = inflater.inflate(R.layout.listview_footer_view, null);

        initHeaderView(view);

        recommendAdapter = new StrategyRecommendAdapter(getContext(), new ArrayList<PostInfo>(), true);
        // Adding the footer before setAdapter and removing it at once lets the list take the
        // footer later; older ListView versions accept footers only before an adapter is set.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(recommendAdapter);
        refreshLv.removeFooterView(footerView);

        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tap positions count header rows: with one header, position 3 is adapter row 2,
                // and a tap on a header gives a negative index that is ignored.
                int position1 = position - refreshLv.getHeaderViewsCount();
                if (position1 >= 0) {
                    // Remembered so that onActivityResult knows which row to update when the
                    // detail screen returns.
                    seePosition = position1;
                    PostInfo info = recommendAdapter.getItem(position1);
                    LogUtil.d(info.toString());
                    goPostDetailActivity(info);
                }
            }
        });

        initRefreshView();

        loadUrl(m_strUrl, m_requestParams);

        return view;
    }

    /**
     * 跳转到详情
     */
    private void goPostDetailActivity(PostInfo info) {
        Map<String, String> mapInfo = new HashMap<>();
        mapInfo.put("threadTitle", info.getSubject());
        StatisticsUtil.staticsMapInfo(getContext(), StatisticsUtil.EVENT_ID_CLICKTHREADDETAIL, mapInfo);
        // The video check comes first, so a post with video type 1 opens the video screen even if
        // its view type is 9. Gallery and video screens get the fixed text "查看详情", and other posts
        // get their preview. All three use request code 100, which onActivityResult expects.
        if (info.getVideoType() == 1) {//视频类型
            startActivityForResult(PostDetailToVideoActivity.newInstance(getContext(),
                    info.getSubject(), info.getIcon(), info.getPostUrl(), info.getTid(), "查看详情", info.getVideoUrl()), 100);
        } else if (info.getViewType() == 9) {//图集显示方式
            startActivityForResult(PostDetailActivity.newInstance(getContext(), info.getSubject(),
                    info.getIcon(), info.getPostUrl(), info.getTid(), "查看详情"), 100);
        } else {
            startActivityForResult(PostDetailActivity.newInstance(getContext(), info.getSubject(),
                    info.getIcon(), info.getPostUrl(), info.getTid(), info.getPreview()), 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for request 100 with a result intent and a remembered row. Each return adds
        // one read, and the reply count grows by the "messageNumber" extra (default 0): 10 reads
        // and 5 replies with an extra of 2 become 11 and 7.
        if (requestCode == 100 && data != null && seePosition != -1) {
            int position = seePosition;
            if (position >= 0) {
                PostInfo postInfo = recommendAdapter.getItem(position);
                postInfo.setReadNumber(postInfo.getReadNumber() + 1);
                postInfo.setMessageNumber(postInfo.getMessageNumber()
                        + data.getIntExtra("messageNumber", 0));
                recommendAdapter.changeItem(postInfo, position);
            }
       }
    }

    @Override
    public void loadUrl(String strUrl, RequestParams requestParams) {
        // Clears the rows so a new URL does not show the old list. Before onCreateView the adapter
        // is null, and only the base load runs.
        if (recommendAdapter != null) {
            recommendAdapter.setDatas(new ArrayList<PostInfo>());
        }
        super.loadUrl(strUrl, requestParams);
    }

    @Override
    protected void setLazyLoad() {
        super.setLazyLoad();
        // Auto-refreshes only once the view is ready and visible, the list is empty and a URL is
        // set, so a page that already has rows is not reloaded.
        if (isPrepared && isVisible && recommendAdapter != null
                && recommendAdapter.getCount() <= 0 && !StringHelper.isEmpty(m_strUrl)) {
            autoRefreshing();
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
            case MSG_WHAT_NETWORK_ERROR://网络连接失败
                refreshCompleteView();
                // Network failure: ends the refresh UI and shows the panel with the network image.
                setStateView(true, getString(R.string.network_isnot_available), R.mipmap.error_network);
                break;
            case MSG_WHAT_REFRESH://刷新数据
                // Refresh sets page to 1 before firstPage and the request, so the data handler
                // below replaces the list rather than appending to it.
                page = 1;
                firstPage();
                httpRequest(m_requestParams);
                break;
            case MSG_WHAT_ERROR://出错了
                refreshCompleteView();
                // With arg1 of 0 the message text goes into the panel. Any other arg1 is toasted
                // as a code with its text, and the panel shows the default text.
                if (msg.arg1 == 0) {
                    setStateView(true, msg.obj.toString(), R.mipmap.error_no_data_for_post);
                    break;
                }
                showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                setStateView(true, "", R.mipmap.error_no_data_for_post);
                break;
            case MSG_WHAT_DATA://获取成功
                // Inside the task passed to run, initPageAndTotal runs before parsing. The rows
                // are applied in a second task posted with a 500 ms delay, and that task reads
                // page only when it runs.
                final String data = msg.obj.toString();
                x.task().run(new Runnable() {
                    @Override
                    public void run() {
                        initPageAndTotal(data);
                        final List<PostInfo> postInfoList = JsonHelper.jsonPostInfos(data, getSearchKey());
                        x.task().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Page 1 replaces the list (first load or refresh); later pages
                                // append.
                                if (page == 1) {
                                    recommendAdapter.setDatas(postInfoList);
                                } else {
                                    recommendAdapter.addDatas(postInfoList);
                                }
                                recommendAdapter.notifyDataSetChanged();
                                // An empty list shows the "no content" panel; a list with rows
                                // hides it.
                                setStateView(recommendAdapter.getCount() > 0 ? false : true, "", R.mipmap.error_no_data_for_post);
                                refreshCompleteView();
                            }
                        }, 500);
                    }
                });
                break;
            case MSG_WHAT_ADD://page++
                // Load more raises the page first, and the request goes out only when nextPage
                // returns true.
                page++;
                if (nextPage()) {
                    httpRequest(m_requestParams);
                }
                break;
            default:
                break;
        }
    }

    //设置状态
    private void setStateView(boolean isShowError, String errorTips, int imgId) {
        if (isShowError) {
            // An empty tip falls back to the default text; the image is applied as the view's
            // background, not its source.
            if (StringHelper.isEmpty(errorTips)) {
                stateTv.setText("没有找到相关内容");
            } else {
                stateTv.setText(errorTips);
            }
            errorRl.setVisibility(View.VISIBLE);
            stateIv.setBackgroundResource(imgId);
        } else {
            errorRl.setVisibility(View.GONE);
        }
    }

}
