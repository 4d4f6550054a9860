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
import com.obsalia.gamecommunity.entity.VideoInfo;
import com.obsalia.gamecommunity.ui.BaseListFragment;
import com.obsalia.gamecommunity.ui.activity.PostDetailActivity;
import com.obsalia.gamecommunity.ui.activity.PostDetailToVideoActivity;
import com.obsalia.gamecommunity.ui.adapter.StrategyVideoAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 视频页
 */
public class StrategyVideoFragment extends BaseListFragment {
    /**
     * Injected in onCreateView; only setStateView changes their visibility, text and image.
     */
    @ViewInject(R.id.errorRl)
    protected RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    protected ImageView stateIv;
    @ViewInject(R.id.stateTv)
    protected TextView stateTv;

    private StrategyVideoAdapter videoAdapter;

    public StrategyVideoFragment() {
        // Sets the inherited fragment type to 2 at construction.
        m_iFragmentType = 2;
    }

    /**
     * @param strUrl
     * @return A new instance of fragment StrategyVideoFragment.
     */
    public static StrategyVideoFragment newInstance(String strUrl) {
        // Only the URL is passed, under "param1"; this fragment never calls setSearchKey itself.
        StrategyVideoFragment fragment = new StrategyVideoFragment();
        Bundle args = new Bundle();
        args.putString("param1", strUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_strUrl = getArguments().getString("param1");
        }
    }

    /**
     * 状态点击
     *
     * @param view
     */
    @Event(R.id.stateIv)
    private void onStateClick(View view) {
        showLoadingDialog("加载数据中...");
        // Retry from the state image: resends the stored m_requestParams without changing the page
        // or the rows.
        httpRequest(m_requestParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //layout create
        View view = inflater.inflate(R.layout.fragment_strategy_video, container, false);
        //inject views
        x.view().inject(this, view);
        footerView = inflater.inflate(R.layout.listview_footer_view, null);

        initHeaderView(view);

        videoAdapter = new StrategyVideoAdapter(getContext(), new ArrayList<VideoInfo>());
        // The footer is added before setAdapter and removed at once so the list can take it later
        // for paging; older ListView versions accept footers only before an adapter is set.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(videoAdapter);
        refreshLv.removeFooterView(footerView);

        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header rows: with one header, position 1 maps to row 0. Header
                // taps give a negative index and are ignored.
                int position1 = position - refreshLv.getHeaderViewsCount();
                if (position1 >= 0) {
                    VideoInfo videoInfo = videoAdapter.getItem(position1);
                    // Stored before the detail opens so that onActivityResult updates this row. It
                    // is stored even when the video type opens no screen.
                    seePosition = position1;
                    goPostDetailActivity(videoInfo);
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
    private void goPostDetailActivity(VideoInfo videoInfo) {
        LogUtil.d(videoInfo.toString());
        // Type 0 opens the HTML detail and type 1 the video player, both with request code 100;
        // any other type starts nothing.
        if (videoInfo.getVideoType() == 0) {//html展示方式
            startActivityForResult(PostDetailActivity.newInstance(getContext(), videoInfo.getSubject(),
                    videoInfo.getAuthor_img(), videoInfo.getDetailUrl(), videoInfo.getTid(), "查看详情"), 100);
        } else if (videoInfo.getVideoType() == 1) {//视频播放
            startActivityForResult(PostDetailToVideoActivity.newInstance(getContext(),
                    videoInfo.getSubject(), videoInfo.getAuthor_img(), videoInfo.getDetailUrl(), videoInfo.getTid(), "查看详情", videoInfo.getVideoUrl()), 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs request 100, a result intent and a stored row. Each return adds one read and adds
        // the "messageNumber" extra (default 0) to the reply count, so 3 replies with an extra of
        // 1 become 4.
        if (requestCode == 100 && data != null && seePosition != -1) {
            int position = seePosition;
            if (position >= 0) {
                VideoInfo videoInfo = videoAdapter.getItem(position);
                videoInfo.setReadNumber(videoInfo.getReadNumber() + 1);
                videoInfo.setMessageNumber(videoInfo.getMessageNumber()
                        + data.getIntExtra("messageNumber", 0));
                videoAdapter.changeItem(videoInfo, position);
            }
        }
    }

    @Override
    public void loadUrl(String strUrl, RequestParams requestParams) {
        // Clears the rows before the base load; the adapter is null until onCreateView.
        if (videoAdapter != null) {
            videoAdapter.setDatas(new ArrayList<VideoInfo>());
        }
        super.loadUrl(strUrl, requestParams);
    }

    @Override
    protected void setLazyLoad() {
        super.setLazyLoad();
        // Auto-refreshes only when the view is ready and visible, the list is empty and a URL is
        // set, so a list that already has rows is not reloaded on each visit.
        if (isPrepared && isVisible && videoAdapter != null
                && videoAdapter.getCount() <= 0 && !StringHelper.isEmpty(m_strUrl)) {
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
                setStateView(true, getString(R.string.network_isnot_available), R.mipmap.error_network);
                break;
            case MSG_WHAT_REFRESH://刷新数据
                // Refresh resets page to 1 first, so the data handler replaces the list.
                page = 1;
                firstPage();
                httpRequest(m_requestParams);
                break;
            case MSG_WHAT_ERROR://出错了
                refreshCompleteView();
                // With arg1 of 0 the message text fills the panel. Otherwise the code and text are
                // toasted, and the panel shows the default text.
                if (msg.arg1 == 0) {
                    setStateView(true, msg.obj.toString(), R.mipmap.error_no_data_for_post);
                    break;
                }
                showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                setStateView(true, "", R.mipmap.error_no_data_for_post);
                break;
            case MSG_WHAT_DATA://获取成功
                String data = msg.obj.toString();
                // initPageAndTotal runs before the page check below, so that check sees whatever
                // page value it leaves.
                initPageAndTotal(data);
                List<VideoInfo> videoInfoList = JsonHelper.jsonVideoInfos(data, getSearchKey());
                // Page 1 replaces the rows; later pages append.
                if (page == 1) {
                    videoAdapter.setDatas(videoInfoList);
                } else {
                    videoAdapter.addDatas(videoInfoList);
                }
                videoAdapter.notifyDataSetChanged();
                // An empty list shows the "no content" panel; a list with rows hides it.
                setStateView(videoAdapter.getCount() > 0 ? false : true, "", R.mipmap.error_no_data_for_post);
                refreshCompleteView();
                break;
            case MSG_WHAT_ADD://page++
                // Load more raises the page, then sends the request only if nextPage returns true.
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
            // background.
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
