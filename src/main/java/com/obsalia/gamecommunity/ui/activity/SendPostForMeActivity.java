package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.StrategyRecommendAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_send_post_for_me)
public class SendPostForMeActivity extends BaseListActivity {

    private static final String URL = "url";
    private StrategyRecommendAdapter adapter;
    /**
     * Request URL taken from the intent. If it is empty, onCreate loads nothing.
     */
    private String url;

    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context,SendPostForMeActivity.class);
        intent.putExtra(URL,url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(URL);
        titleTv.setText(getResources().getString(R.string.title_send_post_for_me));
        adapter = new StrategyRecommendAdapter(this, new ArrayList<PostInfo>(),true);
        // Adding the footer before setAdapter makes the ListView wrap the adapter, so footers can
        // be added later on older Android versions. It is removed at once, so it stays hidden
        // until it is added again.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(adapter);
        refreshLv.removeFooterView(footerView);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header rows, so those rows are subtracted first. A negative
                // result means a header was tapped, and the tap is ignored.
                int newPosition = position - refreshLv.getHeaderViewsCount();
                if (newPosition >= 0) {
                    PostInfo info = adapter.getItem(newPosition);
                    goPostDetailActivity(info);
                }
            }
        });
        if (!StringHelper.isEmpty(url)){
            httpRequest(setHttpRecommendParams(url));
        }

    }

    private void goPostDetailActivity(PostInfo info) {
        LogUtil.d(info.toString());
        // videoType 1 opens the video detail screen. Otherwise, viewType 9 gets the fixed label
        // "查看详情" where other posts pass their preview.
        if (info.getVideoType() == 1) {
            startActivity(PostDetailToVideoActivity.newInstance(SendPostForMeActivity.this, info.getSubject(), info.getIcon(), info.getPostUrl(), info.getTid(), "查看详情", info.getVideoUrl()));
        } else if (info.getViewType() == 9) {
            startActivity(PostDetailActivity.newInstance(SendPostForMeActivity.this, info.getSubject(), info.getIcon(), info.getPostUrl(), info.getTid(), "查看详情"));
        } else {
            startActivity(PostDetailActivity.newInstance(SendPostForMeActivity.this, info.getSubject(), info.getIcon(), info.getPostUrl(), info.getTid(), info.getPreview()));
        }
    }

    @Override
    protected void setOnStateClick() {
        super.setOnStateClick();
        // Retry from the error state: requests again with the current page value.
        showLoadingDialog("获取帖子数据中");
        httpRequest(setHttpRecommendParams(url));
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what){
            case MSG_WHAT_NETWORK_ERROR: // network not available
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_REFRESH: // pull to refresh
                page = 0;// falls through to load the first page
            case MSG_WHAT_ADD: // load more
                // A refresh ends up at page 1, and each load-more moves one page further, for
                // example from 1 to 2.
                page++;
                httpRequest(setHttpRecommendParams(url));

                break;
            case MSG_WHAT_ERROR: { // request failed
                refreshCompleteView();
                setErrorView(msg, R.mipmap.error_no_data_for_post);
                break;
            }
            case MSG_WHAT_DATA: { // request complete
                String data = msg.obj.toString();
                // Page 1 replaces the list, so a refresh drops the old rows. Later pages are
                // appended.
                if (page == 1)
                    adapter.setDatas(JsonHelper.jsonPostInfos(data));
                else
                    adapter.addDatas(JsonHelper.jsonPostInfos(data));
                adapter.notifyDataSetChanged();
                initPageAndTotal(data);
                refreshCompleteView();
                // When the adapter is still empty after the reply, the no-data panel shows in
                // place of the list.
                if (adapter.getCount() == 0) {
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_no_data_for_post);
                    stateTv.setText("还没有发布帖子哦");
                } else {
                    errorRl.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Sends the current page and the page size held in number as the body fields page and pagenum.
     */
    private RequestParams setHttpRecommendParams(String url) {
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pagenum", String.valueOf(number));
        return params;
    }

}
