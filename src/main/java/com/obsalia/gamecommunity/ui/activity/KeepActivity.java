/*
 * Shows the user's saved posts, paged from the URL passed in the launch intent. MSG_WHAT_REFRESH
 * resets page to 0 and falls through to the next-page step, so a refresh always requests page 1;
 * page 1 replaces the list and later pages append. An edit toggle switches the adapter's edit
 * mode, and tapping a row opens the post's detail screen by its video type.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.KeepInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.KeepAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 收藏
 */
@ContentView(R.layout.activity_keep)
public class KeepActivity extends BaseListActivity {

    private static final String URL = "url";

    private KeepAdapter adapter;

    private String url;

    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    @ViewInject(R.id.otherTv)
    private TextView otherTv;
    @ViewInject(R.id.otherLl)
    private LinearLayout otherLl;

    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context, KeepActivity.class);
        intent.putExtra(URL, url);
        return intent;
    }

    /**
     * In edit mode the button reads as the dialog's "no" label to leave it, otherwise as "edit";
     * each toggle redraws every row.
     */
    @Event(R.id.otherLl)
    private void onOtherClick(View view) {
        if (!adapter.isEdit()) {
            otherTv.setText(getResources().getString(R.string.dialog_no));
            adapter.setEdit(true);
            adapter.notifyDataSetChanged();
        } else if (adapter.isEdit()) {
            otherTv.setText(getResources().getString(R.string.edit));
            adapter.setEdit(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(URL);
        // An empty URL closes the activity, and the request further down is skipped by its own
        // check.
        if (StringHelper.isEmpty(url)) {
            finish();
        }
        otherLl.setVisibility(View.VISIBLE);
        titleTv.setText(getResources().getString(R.string.title_keep));
        otherTv.setText(getResources().getString(R.string.edit));

        adapter = new KeepAdapter(this, new ArrayList<KeepInfo>());
        // Adding the footer before setAdapter lets the list take footer views added after the
        // adapter is set; it is removed at once so no footer shows at first.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(adapter);
        refreshLv.removeFooterView(footerView);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows, so they are subtracted; with one header,
                // tapping it gives -1 and is ignored.
                int pos = position - refreshLv.getHeaderViewsCount();
                if (pos >= 0) {
                    PostInfo info = adapter.getItem(pos).getPostInfo();
                    goPostDetailActivity(info);
                }
            }
        });

        if (!StringHelper.isEmpty(url)) {
            showLoadingDialog("获取收藏数据中");
            httpRequest(setHttpRecommendParams(url));
        }
    }

    private void goPostDetailActivity(PostInfo info){
        LogUtil.d(info.toString());
        // videoType 0 opens the post page, 1 the video page; any other value opens nothing.
        if(info.getVideoType()==0) {
            startActivity(PostDetailActivity.newInstance(this, info.getSubject(), info.getIcon(),info.getPostUrl(), info.getTid(), info.getPreview()));
        }else if(info.getVideoType()==1){
            startActivity(PostDetailToVideoActivity.newInstance(this,info.getSubject(), info.getIcon(),info.getPostUrl(), info.getTid(), info.getPreview(),info.getVideoUrl()));
        }
    }

    @Override
    protected void setOnStateClick() {
        super.setOnStateClick();
        showLoadingDialog("获取收藏数据中");
        httpRequest(setHttpRecommendParams(url));
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what) {
            case MSG_WHAT_NETWORK_ERROR:
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_REFRESH:
                // E.g. page 3: set to 0 here, raised to 1 below, and page 1 is requested.
                page = 0;
                // 首次加载：重置页码后继续走加载下一页逻辑
            case MSG_WHAT_ADD:
                page++;
                httpRequest(setHttpRecommendParams(url));
                break;
            case MSG_WHAT_ERROR:
                refreshCompleteView();
                setErrorView(msg, R.mipmap.error_no_data_for_keep);
                break;
            case MSG_WHAT_DATA:
                String result = msg.obj.toString();
                List<KeepInfo> list = JsonHelper.jsonKeepInfos(result);

                // Page 1 replaces the list; later pages add to it.
                if (page == 1) {
                    adapter.setDatas(list);
                } else {
                    adapter.addDatas(list);
                }
                adapter.notifyDataSetChanged();
                initPageAndTotal(result);
                refreshCompleteView();

                // An empty list after the update shows the no-saved-posts image and text.
                if (adapter.getCount() == 0) {
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_no_data_for_keep);
                    stateTv.setText("还没有收藏内容哦");
                } else {
                    errorRl.setVisibility(View.GONE);
                }
                break;
        }
    }

    private RequestParams setHttpRecommendParams(String url) {
        RequestParams params = new RequestParams(url);
        // Sends the current page and the base class's number as pagenum.
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pagenum", String.valueOf(number));
        return params;
    }
}
