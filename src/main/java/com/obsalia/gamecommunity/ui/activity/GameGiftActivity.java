package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.GameGiftAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;

/**
 * 游戏礼包：one game's gift packs, paged from GAME_GIFT_URL by the game's package name.
 */
@ContentView(R.layout.activity_game_gift)
public class GameGiftActivity extends BaseListActivity {

    /**
     * Intent extra keys shared by newInstance and onCreate.
     */
    private static final String PKG = "pkg";
    private static final String NAME = "name";

    private GameGiftAdapter adapter;
    private String pkg;
    private String name;

    /**
     * Builds the launch intent. Both values are read back in onCreate, and pkg is sent as the
     * request's "pkg" parameter.
     */
    public static Intent newInstance(Context context, String pkg, String name) {
        Intent intent = new Intent(context, GameGiftActivity.class);
        intent.putExtra(PKG, pkg);
        intent.putExtra(NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pkg = getIntent().getStringExtra(PKG);
        name = getIntent().getStringExtra(NAME);
        // Appends 礼包 to the game's name, for example "Foo" becomes "Foo礼包". A missing extra prints
        // as "null礼包".
        titleTv.setText(name + "礼包");
        adapter = new GameGiftAdapter(this, new ArrayList<GiftInfo>());
        // Adding the footer before setAdapter makes the list wrap the adapter so that footerView
        // can be added again later when loading more. It is removed straight away so it is not
        // shown at first.
        refreshLv.addFooterView(footerView, null, false);
        refreshLv.setAdapter(adapter);
        refreshLv.removeFooterView(footerView);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns a list position into an adapter index by subtracting the headers. With one
                // header, tapping row 1 opens gift 0, and tapping the header gives -1, which is
                // ignored.
                int newPosition = position - refreshLv.getHeaderViewsCount();
                if (newPosition >= 0) {
                    GiftInfo info = adapter.getItem(newPosition);
                    // Position -1: this list is not the strategy centre's gift cache, so a claim
                    // here must not move a row there.
                    startActivity(GiftDetailActivity.newInstance(GameGiftActivity.this,
                            String.valueOf(info.getId()), name, info.getTitle(), info.getIcon(),
                            info.getDetail_url(), info.getUsage(), -1, info.getCode()));
                }
            }
        });
        showLoadingDialog("加载礼包数据中...");
        // The first request uses whatever page value the base class holds at this point.
        httpRequest(setHttpGameGiftParams());
    }

    @Override
    protected void setOnStateClick() {
        super.setOnStateClick();
        showLoadingDialog("加载礼包数据中...");
        // A retry after an error reloads with the current page value and does not reset it to page
        // 1.
        httpRequest(setHttpGameGiftParams());
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what) {
            case MSG_WHAT_NETWORK_ERROR: // network not available
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_REFRESH: // pull to refresh
                // 0 followed by the page++ below makes a refresh always request page 1, which the
                // data case then treats as a full replacement.
                page = 0;// falls through to load the first page
            case MSG_WHAT_ADD: // load more
                page++;
                httpRequest(setHttpGameGiftParams());
                break;
            case MSG_WHAT_ERROR: // request failed
                refreshCompleteView();
                setErrorView(msg, R.mipmap.error_no_data_for_gift);
                break;
            case MSG_WHAT_DATA: { // request complete
                String data = msg.obj.toString();
                // Page 1 replaces the list and any later page is appended. For example, after two
                // load-mores page is 3, so the new gifts go at the end.
                if (page == 1) {
                    adapter.setDatas(JsonHelper.jsonGiftInfos(data));
                } else {
                    adapter.addDatas(JsonHelper.jsonGiftInfos(data));
                }
                adapter.notifyDataSetChanged();
                // Passes the raw response so the base class can update its paging state.
                initPageAndTotal(data);
                refreshCompleteView();
                // An empty result on any page leaves the list empty and shows the no-gift image
                // with 该游戏暂时没有礼包 instead of a blank list.
                if (adapter.getCount() == 0) {
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_no_data_for_gift);
                    stateTv.setText("该游戏暂时没有礼包");
                } else {
                    errorRl.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Sends pkg, the current page and the page size as body parameters. For example, page 2 with
     * number 10 sends page="2" and pagenum="10".
     */
    private RequestParams setHttpGameGiftParams() {
        RequestParams params = new RequestParams(UrlHelper.GAME_GIFT_URL);
        params.addBodyParameter("pkg", pkg);
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pagenum", String.valueOf(number));
        return params;
    }
}
