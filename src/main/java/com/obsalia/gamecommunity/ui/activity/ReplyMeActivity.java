package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.hyphenate.easeui.utils.CyUtils;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ReplyMeInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.ReplyMeAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_reply_me)
public class ReplyMeActivity extends BaseListActivity{

    private ReplyMeAdapter adapter;
    private String url;
    private static final String URL = "url";

    /**
     * The URL is carried as an Intent extra; if it is empty, onCreate skips the first request.
     */
    public static Intent newInstance(Context context,String url){
        Intent intent = new Intent(context,ReplyMeActivity.class);
        intent.putExtra(URL,url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(URL);
        titleTv.setText(getResources().getString(R.string.title_reply_me));
        adapter = new ReplyMeAdapter(this,new ArrayList<ReplyMeInfo>());
        //设置adapter前先添加footerView，设置后再移除
        refreshLv.addFooterView(footerView,null,false);
        refreshLv.setAdapter(adapter);
        refreshLv.removeFooterView(footerView);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows count toward position, so subtracting them gives the adapter index.
                // With one header, tapping position 3 opens item 2, and tapping the header gives
                // -1, which is ignored.
                position = position - refreshLv.getHeaderViewsCount();
                if(position>=0){
                    ReplyMeInfo replyMeInfo = adapter.getItem(position);
                    goPostDetailActivity(replyMeInfo);
                }
            }
        });
        //初始化请求回复我的数据
        if(!StringHelper.isEmpty(url)){
            httpRequest(setHttpReplyMeParams(url));
        }
    }

    private void goPostDetailActivity(ReplyMeInfo replyMeInfo){
        LogUtil.d(replyMeInfo.toString());
        // videoType 0 opens PostDetailActivity, and 1 opens PostDetailToVideoActivity with the
        // reply's video URL; any other value opens nothing.
        if(replyMeInfo.getVideoType() == 0){
            startActivity(PostDetailActivity.newInstance(ReplyMeActivity.this,replyMeInfo.getSubject(),replyMeInfo.getAuthor_img(),replyMeInfo.getPost_url(),replyMeInfo.getSubject_id(),"查看详情"));
        }else if(replyMeInfo.getVideoType() == 1){
            startActivity(PostDetailToVideoActivity.newInstance(ReplyMeActivity.this,replyMeInfo.getSubject(),replyMeInfo.getAuthor_img(),replyMeInfo.getPost_url(),replyMeInfo.getSubject_id(),"查看详情",replyMeInfo.getVideoUrl()));
        }
    }

    @Override
    protected void setOnStateClick() {
        // Tapping the error state shows a loading dialog and requests the current page again.
        super.setOnStateClick();
        showLoadingDialog("获取回复数据中");
        httpRequest(setHttpReplyMeParams(url));
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what){
            case MSG_WHAT_NETWORK_ERROR:
                //刷新失败
                refreshCompleteView();
                // A failed request calls refreshCompleteView and keeps the list as it is.
                showToast(getString(R.string.network_isnot_available));
                break;
            // No break: page is set to 0 and falls into MSG_WHAT_ADD, so a reload requests page 1.
            case MSG_WHAT_REFRESH:
                page = 0;
            // Load-more messages enter here directly, so with page at 1 the next request asks for
            // page 2.
            case MSG_WHAT_ADD:
                //刷新
                page++;
                httpRequest(setHttpReplyMeParams(url));
                break;
            case MSG_WHAT_ERROR:
                refreshCompleteView();
                setErrorView(msg, R.mipmap.error_no_data_for_post);
                break;
            case MSG_WHAT_DATA:
                // Every data response zeroes the count saved under "replayNumber" plus the user's
                // uid and tells the app's listeners the count is 0.
                UserInfo userInfo = JsonHelper.jsonUserInfo(SPHelper.readString(this,"userInfo"));
                CyUtils.saveInt(this,"replayNumber"+userInfo.getUid(),0);
                //当前回复消息数为0
                App.getInstance().notifyReplayNumberChangeListener(0);
                String responseStr = msg.obj.toString();
                // Page 1 replaces the adapter's data, while later pages are appended; the raw
                // response then goes to initPageAndTotal.
                if(page==1){
                    adapter.setDatas(JsonHelper.jsonReplyMeInfo(responseStr));
                }else {
                    adapter.addDatas(JsonHelper.jsonReplyMeInfo(responseStr));
                }
                adapter.notifyDataSetChanged();
                initPageAndTotal(responseStr);
                refreshCompleteView();
                // If the list is still empty after merging, the no-reply state is shown instead.
                if(adapter.getCount()==0){
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_no_data_for_post);
                    stateTv.setText("还没有人回复哦");
                }else {
                    errorRl.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

    }

    private RequestParams setHttpReplyMeParams(String url){
        RequestParams params = new RequestParams(url);

        params.addBodyParameter("page",String.valueOf(page));
        params.addBodyParameter("pagenum",String.valueOf(number));
        return params;

    }

}
