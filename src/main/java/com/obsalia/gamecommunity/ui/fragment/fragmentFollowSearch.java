/*
 * Shows a searchable list of items the user can follow, loaded page by page by a data builder that
 * reports back through OnDataReady. The fragment renders rows for the adapter and receives the
 * builder's results. m_listItems is one list shared by the adapter, the item click listener and
 * the follow handler, so it is always changed in place. Pull-to-refresh and a successful login
 * reload from the first page, and scrolling to the bottom posts a next-page message. Tapping
 * follow sends a request; on success the row is removed and the client joins the returned chat
 * group.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.CyUtils;
import com.hyphenate.util.NetUtils;
import com.umeng.analytics.MobclickAgent;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.CItemClickListenerFollowSearch;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.view.VpSwipeRefreshLayout;
import com.obsalia.gamecommunity.ui.virtual_adapter.CDataBuilderFollowSearch;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.IHolderCall;
import com.obsalia.gamecommunity.utils.IViewDataBuilderCallBack;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

//游戏搜索 fragment
public class fragmentFollowSearch extends BaseFragment implements IHolderCall,
                                                                  IViewDataBuilderCallBack, OnLoginStateChangeListener {

    private static final int MSG_WHAT_FOLLOWED_DATA    = 101;
    private static final int MSG_WHAT_FOLLOWED_ERROR   = 100;
    /**
     * False while a page load is in flight and true after refreshCompleteView, so the scroll
     * listener posts only one next-page message per load.
     */
    boolean m_bLoadComplete = false;
    /**
     * The same instance is handed to the adapter and the click listener, so it is cleared,
     * appended or trimmed but never replaced.
     */
    private List<PostInfo> m_listItems;    //适配器数据源
    private ListView m_listViewFollow;
    private VpSwipeRefreshLayout swipeRefreshLayout;
    private View m_footerView;
    private CViewAdapter m_adapterFollowList;
    CDataBuilderFollowSearch m_dataBuilder;

    private LinearLayout m_layoutRefreshLayout;
    private LinearLayout m_layoutEmptyLayout;
    private String       searchKey = "";
    /**
     * Index into m_listItems of the row whose follow request is pending; the success handler
     * removes that row.
     */
    private int changePosition;//刷新状态position

    /**
     * The data builder is created before any view exists, so getDataBuilder can be used before
     * onCreateView runs.
     */
    public fragmentFollowSearch() {
        iniMembers();
    }

    public String getSearchKey() {
        return searchKey;
    }

    /**
     * Only stores the key; getDataBuilder copies it into the builder when the builder is fetched.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    public View generateConvertView(int position) {
        // Inflated with no parent and attachToRoot false, so the adapter decides where the row is
        // attached.
        return ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_follow_recommend, null, false);
    }


    @Override
    public void onLoginStateChanger(boolean isSuccess, UserInfo userInfo) {
        // Failed logins change nothing; on success the reload is posted through xUtils' task
        // controller instead of running inside this callback.
        if (isSuccess) {
            m_dataBuilder.updateHeader(getContext());
            x.task().post(new Runnable() {
                @Override
                public void run() {
                    jumpFirstPage();
                }
            });
        }
    }

    @Override
    public void renderView(View view, CViewAdapter vAdapter, int iPosition) {
        CViewHolder cHolder = CViewHolder.get(view);
        final PostInfo data = (PostInfo) vAdapter.getItem(iPosition);
        ImageView imgIcon = (ImageView) cHolder.getView(view, R.id.id_image_list_item_icon);
        TextView  txtTitle = (TextView) cHolder.getView(view, R.id.id_text_title);
        TextView  txtDes = (TextView) cHolder.getView(view, R.id.id_text_item_des);
        TextView  follow = (TextView) cHolder.getView(view, R.id.id_text_follow);

        // Rows are recycled, so the listener is set again on every render to capture this row's
        // data and position.
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFollow(view,data,iPosition);
            }
        });
        // The text is always reset to the follow label because followed items are removed from the
        // list instead of being redrawn.
        follow.setText("关注");

        Glide.with(getActivity()).load(data.getIcon()).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_icon).into(imgIcon);

        // The getNameSS value is shown when it is non-null; otherwise the plain name is used.
        txtTitle.setText(data.getNameSS() == null ? data.getName() : data.getNameSS());
        txtDes.setText(data.getGameFollowNum());

        // Saves a name-to-icon pair only if none is stored yet, so the first icon seen for a name
        // is kept; the follow response later overwrites it.
        if (!CyUtils.hasString(getContext(), data.getName()))
            CyUtils.saveString(getContext(), data.getName(), data.getIcon());
    }

    // 数据加载回调
    @Override
    public void OnDataReady(int errorCode, String msg, List<PostInfo> listItemData) {
        dismissLoadingDialog();
        // Only errorCode 1 with a non-null list appends a page. Any other result clears every
        // item, including earlier pages, so a failed page 2 leaves the list empty.
        if (errorCode == 1 && listItemData != null)
            m_listItems.addAll(listItemData);
        else {
            if (!NetUtils.hasNetwork(getContext())) {
                // getString throws if the fragment is detached, so the toast is skipped in that
                // case rather than crashing.
                try {
                    showToast(getString(R.string.network_isnot_available));
                } catch (Exception e) {
                }
            }
            m_listItems.clear();
        }
        m_adapterFollowList.setM_listData(m_listItems);
        refreshCompleteView();

        m_adapterFollowList.notifyDataSetChanged();

        // An empty list shows the empty layout and hides the list layout; any item reverses this.
        if (m_listItems.size() > 0) {
            switchDataStatus(false);
        } else {
            switchDataStatus(true);
        }
        LogUtil.d("code:" + errorCode + ";\nmessage:" + msg + ";\nsize:" + m_listItems.size());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that onCreate added, so a destroyed fragment gets no login
        // callbacks.
        App.getInstance().removeLoginStateChangeListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addLoginStateChangeListener(this);
    }



    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume to open and close the Umeng analytics page session.
        MobclickAgent.onPause(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_follow_list, container, false);
        // Order matters: iniView finds the views and the footer, iniListViewCtrl needs them to
        // build the adapter, and iniListViewEvent needs the list that it creates.
        iniView(view, inflater);
        iniListViewCtrl();
        iniListViewEvent();
        return view;
    }

    private void iniMembers() {
        m_dataBuilder = new CDataBuilderFollowSearch();
        m_dataBuilder.setUrl("");
        m_dataBuilder.setDataCallBack(this);
    }

    /**
     * item 点击
     */
    private void iniListViewEvent() {
        // This listener is replaced after every load by refreshCompleteView, with the same list
        // instance.
        m_listViewFollow.setOnItemClickListener(new CItemClickListenerFollowSearch(this, m_listItems));
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // 设置下拉刷新监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the flag so no next-page message starts during the refresh, then reloads
                // the first page after 1000 ms through MSG_WHAT_REFRESH.
                m_bLoadComplete = false;
                sendEmptyMessageDelayed(MSG_WHAT_REFRESH, 1000);
            }
        });
    }

    /**
     * listview控制 包括 适配器，和 footer view
     */
    private void iniListViewCtrl() {
        m_listItems = new ArrayList<PostInfo>();
        m_adapterFollowList = new CViewAdapter(m_listItems, this);
        m_listViewFollow.addFooterView(m_footerView, null, false);
        m_listViewFollow.setAdapter(m_adapterFollowList);
        m_listViewFollow.removeFooterView(m_footerView);
    }


    /**
     * 初始化界面控件
     *
     * @param view
     * @param inflater
     */
    private void iniView(View view, LayoutInflater inflater) {
        m_listViewFollow = (ListView) view.findViewById(R.id.refreshLv);
        swipeRefreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        m_footerView = inflater.inflate(R.layout.listview_footer_view, null);
        m_layoutRefreshLayout = (LinearLayout) view.findViewById(R.id.id_layout_refresh_list);
        m_layoutEmptyLayout = (LinearLayout) view.findViewById(R.id.id_layout_empty);
    }

    /**
     * layout 切换
     *
     * @param bEmpty true-->显示空layout,false-->显示正常layout
     */
    private void switchDataStatus(boolean bEmpty) {
        if (bEmpty) {
            m_layoutRefreshLayout.setVisibility(View.GONE);
            m_layoutEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            m_layoutRefreshLayout.setVisibility(View.VISIBLE);
            m_layoutEmptyLayout.setVisibility(View.GONE);
        }
    }

    public CViewAdapter getViewAdapter() {
        return m_adapterFollowList;
    }

    public CDataBuilderFollowSearch getDataBuilder() {
        // Copies the current search key into the builder each time it is fetched, so callers
        // always get the latest key.
        m_dataBuilder.setSearchKey(getSearchKey());
        return m_dataBuilder;
    }

    private void requestFollow(View view,PostInfo postInfo,int position) {
        // No stored "userInfo" string counts as logged out: the login dialog is shown and no
        // request is sent.
        if (StringHelper.isEmpty(SPHelper.readString(getActivity(), "userInfo"))) {
            DialogHelper.showLoginDialog(getActivity());
            return;
        }
        changePosition = position;
        showLoadingDialog("添加关注中");
        // Passing true sends flag "1", a follow rather than an unfollow.
        RequestParams params = setHttpFollowedParams(true,postInfo);
        httpRequest(params, MSG_WHAT_FOLLOWED_DATA, MSG_WHAT_FOLLOWED_ERROR);
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what) {
            case MSG_WHAT_REFRESH:
                jumpFirstPage();
                break;
            case MSG_WHAT_NEXT:
                // lastId is the last visible position at the moment of posting; restoring it after
                // the footer is added keeps the list from jumping.
                int lastId = msg.getData().getInt("lastId");
                m_listViewFollow.addFooterView(m_footerView, null, false);
                m_listViewFollow.setSelection(lastId);
                // The next page arrives through OnDataReady, which appends it to the current
                // items.
                m_dataBuilder.nextPage();
                break;

            case MSG_WHAT_NETWORK_ERROR:
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_FOLLOWED_ERROR:
                dismissLoadingDialog();
                // arg1 of 0 shows only the message text; any other value also shows the error
                // code.
                if (msg.arg1 == 0)
                    showToast(msg.obj.toString());
                else
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                break;
            case MSG_WHAT_FOLLOWED_DATA:
                dismissLoadingDialog();
                try {
                    JSONObject object = new JSONObject(msg.obj.toString());
                    showToast(object.getString("msg"));
                    // Removes the row by the position saved in requestFollow, so the followed item
                    // leaves the list.
                    m_listItems.remove(changePosition);
                    m_adapterFollowList.notifyDataSetChanged();


                    // A missing content or group_id throws into the outer catch, which shows the
                    // retry toast after the row has already been removed.
                    final String groupId = object.getJSONObject("content").getString("group_id");
                    // joinGroup is a blocking SDK call, so it runs on its own thread. Failures
                    // there are only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EMClient.getInstance().groupManager().joinGroup(groupId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    // Has its own catch, so a missing icon or name skips only the cache update.
                    try {
                        String icon = object.getJSONObject("content").getString("icon");
                        String name = object.getJSONObject("content").getString("name");
                        CyUtils.saveString(getContext(), name, icon);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("请求出错，请稍后重试");
                }
                break;
        }
    }

    public void showLoading() {
        showLoadingDialog("加载攻略数据中...");
    }

    /**
     * Empties the list without requesting data; the empty layout is not switched here.
     */
    public void resetResult() {
        m_listItems.clear();
        m_adapterFollowList.notifyDataSetChanged();
    }

    /**
     * 跳转到第一页
     */
    private void jumpFirstPage() {
        // Clearing first makes the first page replace the old rows, since OnDataReady appends.
        m_listItems.clear();
        m_adapterFollowList.notifyDataSetChanged();
        m_dataBuilder.firstPage();
    }

    /**
     * 刷新结束后，listview当时有footer View的处理
     */
    private void refreshCompleteView() {
        // Null-checked, so this is harmless if no swipe layout was found.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        dismissLoadingDialog();
        if (m_listViewFollow.getFooterViewsCount() > 0)
            m_listViewFollow.removeFooterView(m_footerView);
        m_bLoadComplete = true;
        // The scroll listener is installed only after a load completes, so scrolling before the
        // first result posts no next page.
        m_listViewFollow.setOnScrollListener(new ScrollListener());
        m_listViewFollow.setOnItemClickListener(new CItemClickListenerFollowSearch(this, m_listItems));
    }

    private final class ScrollListener implements AbsListView.OnScrollListener {


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int lastItemId = m_listViewFollow.getLastVisiblePosition();
            // Bottom reached when the last visible position plus one equals the total: with 20
            // rows, that is position 19.
            if (lastItemId + 1
                    == totalItemCount) {
                // Pages further only when there are at least number rows and the builder's current
                // page is below its total page count.
                if (totalItemCount >= number && m_dataBuilder.getCurrentPage() < m_dataBuilder.getCurrentTotalPage()) {
                    if (m_bLoadComplete) {
                        m_bLoadComplete = false;
                        Message msg = new Message();
                        msg.what = MSG_WHAT_NEXT;
                        Bundle bundle = new Bundle();
                        bundle.putInt("lastId", lastItemId);
                        msg.setData(bundle);
                        sendMessageToHandler(msg);
                    }
                }
            }
        }
    }

    /**
     * isFollowed true sends flag "1" and false sends "0", together with the item's fid and name.
     */
    private RequestParams setHttpFollowedParams(boolean isFollowed,PostInfo postInfo) {
        RequestParams params = new RequestParams(UrlHelper.ADD_FOLLOWED_URL);
        params.addBodyParameter("fid", postInfo.getFid());
        params.addBodyParameter("name", postInfo.getName());
        params.addBodyParameter("flag", String.valueOf(isFollowed?1:0));//1-关注
        return params;
    }
}
