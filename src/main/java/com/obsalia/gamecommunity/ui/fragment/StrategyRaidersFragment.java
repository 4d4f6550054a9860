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
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 文件名：StrategyRaidersFragment
 * 描    述：攻略特辑列表页面
 */
public class StrategyRaidersFragment extends BaseListFragment {
    private StrategyRecommendAdapter recommendAdapter;
    @ViewInject(R.id.errorRl)
    protected RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    protected ImageView stateIv;
    @ViewInject(R.id.stateTv)
    protected TextView stateTv;

    /**
     * @Title:
     * @Description: (重新加载数据)
     * @Param: [v]
     * @return: void
     * @Throws
     * @Precondition
     */
    @Event(value = R.id.stateRl)
    private void onStateClick(View v){
        // Sends the stored request parameters again unchanged.
        showLoadingDialog("加载数据中...");
        httpRequest(m_requestParams);
    }

    public StrategyRaidersFragment() {
        m_iFragmentType = 3;
    }

    public static StrategyRaidersFragment newInstance(String param1) {
        StrategyRaidersFragment fragment = new StrategyRaidersFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        // Same key that onCreate reads back into m_strUrl.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_strategy_raiders, container, false);
        x.view().inject(this,view);
        footerView = inflater.inflate(R.layout.listview_footer_view,null);
        initHeaderView(view);
        recommendAdapter = new StrategyRecommendAdapter(getContext(),new ArrayList<PostInfo>(),true);
        // The footer is added before setAdapter and removed right after, which lets it be added
        // again later on older Android versions that do not accept footers after an adapter is
        // set.
        refreshLv.addFooterView(footerView,null,false);
        refreshLv.setAdapter(recommendAdapter);
        refreshLv.removeFooterView(footerView);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Subtracts the header count so that a tap on a header gives a negative index and
                // is ignored. The remembered seePosition lets onActivityResult find the row again.
                i -= refreshLv.getHeaderViewsCount();
                if(i >=0) {
                    seePosition = i;
                    PostInfo postInfo = recommendAdapter.getItem(i);
                    goPostDetailActivity(postInfo);
                }
            }
        });
        initRefreshView();
        loadUrl(m_strUrl, m_requestParams);
        return view;
    }

    /**
     * @Title:
     * @Description: (跳转到帖子详情页)
     * @Param: [postInfo]
     * @return: void
     * @Throws
     * @Precondition
     */
    private void goPostDetailActivity(PostInfo postInfo){
        LogUtil.d(postInfo.toString());
        // Posts with video type 1 open the video screen; view type 9 opens the normal detail
        // screen with the fixed text "查看详情", and any other post passes its preview text. All use
        // request code 100.
        if(postInfo.getVideoType() == 1){
            startActivityForResult(PostDetailToVideoActivity.newInstance(getContext(), postInfo.getSubject(), postInfo.getIcon(), postInfo.getPostUrl(),postInfo.getTid(),"查看详情",postInfo.getVideoUrl()),100);
        }else if(postInfo.getViewType() == 9) {
            startActivityForResult(PostDetailActivity.newInstance(getContext(), postInfo.getSubject(), postInfo.getIcon(),postInfo.getPostUrl(),postInfo.getTid(),"查看详情"),100);
        }else{
            startActivityForResult(PostDetailActivity.newInstance(getContext(), postInfo.getSubject(), postInfo.getIcon(), postInfo.getPostUrl(),postInfo.getTid(), postInfo.getPreview()),100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a row with 10 reads and 3 messages, returning with messageNumber 2, becomes 11
        // reads and 5 messages. A missing extra adds 0.
        if(requestCode == 100 && data != null && seePosition != -1){//根据返回的浏览数，修改适配器数据
            int position = seePosition;
            if(position >=0) {
                PostInfo postInfo = recommendAdapter.getItem(position);
                postInfo.setReadNumber(postInfo.getReadNumber() + 1);
                postInfo.setMessageNumber(postInfo.getMessageNumber() + data.getIntExtra("messageNumber", 0));
                recommendAdapter.changeItem(postInfo, position);
            }
        }
    }

    @Override
    public void loadUrl(String url, RequestParams requestParams) {
        if(recommendAdapter != null) {
            // Empties the list before the base load, so rows from the previous URL do not stay on
            // screen.
            recommendAdapter.setDatas(new ArrayList<PostInfo>());
        }
        super.loadUrl(url, requestParams);
    }

    @Override
    protected void setLazyLoad() {
        super.setLazyLoad();
        if(isPrepared && isVisible) {
            // Starts a refresh only while the list is empty and a URL was given.
            if(recommendAdapter != null && recommendAdapter.getCount() <= 0) {
                if (!StringHelper.isEmpty(m_strUrl)) {
                    autoRefreshing();
                }
            }
        }
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what){
            case MSG_WHAT_NETWORK_ERROR://请求失败
                refreshCompleteView();
                setStateView(true,getString(R.string.network_isnot_available),R.mipmap.error_network);
                break;
            case MSG_WHAT_ADD://加载下一页
                // The page grows first, and the request is sent only if nextPage() returns true.
                page++;
                if(nextPage()){
                    httpRequest(m_requestParams);
                }
                break;
            case MSG_WHAT_REFRESH://刷新
                // Page 1 makes the next MSG_WHAT_DATA replace the rows instead of appending them.
                page = 1;
                firstPage();
                httpRequest(m_requestParams);
                break;
            case MSG_WHAT_ERROR:
                refreshCompleteView();
                if(msg.arg1 == 0){
                    setStateView(true,msg.obj.toString(),R.mipmap.error_no_data_for_post);
                }else{
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                    // A nonzero arg1 shows a toast and the state panel with its default text,
                    // since the message passed is empty.
                    setStateView(true,"",R.mipmap.error_no_data_for_post);
                }
                break;
            case MSG_WHAT_DATA:
                String data = msg.obj.toString();
                // Page and total are read from the reply before the rows are parsed.
                initPageAndTotal(data);
                List<PostInfo> postInfos = JsonHelper.jsonPostInfos(data,getSearchKey());
                if(page == 1) {
                    recommendAdapter.setDatas(postInfos);
                }else {
                    recommendAdapter.addDatas(postInfos);
                }
                recommendAdapter.notifyDataSetChanged();
                // An empty list shows the no-content state and a list with rows hides it.
                setStateView(recommendAdapter.getCount()>0?false:true,"",R.mipmap.error_no_data_for_post);
                refreshCompleteView();
                break;
        }
    }

    private void setStateView(boolean isShowError,String msg,int imgRes){
        if(isShowError){
            // An empty message falls back to the default no-content text.
            if(StringHelper.isEmpty(msg)){
                stateTv.setText("没有找到相关内容");
            }else
                stateTv.setText(msg);
            errorRl.setVisibility(View.VISIBLE);
            stateIv.setBackgroundResource(imgRes);
        }else{
            errorRl.setVisibility(View.GONE);
        }
    }

}
