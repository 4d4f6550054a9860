package com.obsalia.gamecommunity.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.CyUtils;
import com.hyphenate.util.NetUtils;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.FollowInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.listener.OnPostChangeFromGroupListener;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.GameDetailActivity;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.SearchActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.adapter.FollowAdapter;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.utils.CEnumInfoType;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Registers itself as a login-state and post-change listener and adds a chat connection listener
 * in onCreateView, then removes all three in onDestroyView, so these callbacks only arrive while
 * its views exist.
 */
public class FollowFragment extends BaseFragment implements OnLoginStateChangeListener, OnPostChangeFromGroupListener {

    @ViewInject(R.id.refreshLv)
    private ListView refreshLv;
    @ViewInject(R.id.titleTv)
    private TextView titleTv;
    @ViewInject(R.id.otherRl)
    private RelativeLayout otherRl;
    @ViewInject(R.id.otherIv)
    private ImageView otherIv;
    @ViewInject(R.id.followErrorRl)
    private RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    private ImageView stateIv;
    @ViewInject(R.id.stateTv)
    private TextView stateTv;

    @ViewInject(R.id.unLoginRl)
    private RelativeLayout unLoginRl;
    private FollowAdapter followAdapter;
    /**
     * Backing list given to FollowAdapter. The logged-out and offline paths clear it and pass it
     * back with setData, while initData refills it and replaces the adapter.
     */
    private List<FollowInfo> followInfos = new ArrayList<>();

    protected static final int MSG_WHAT_GAME_ERROR = 10;
    protected static final int MSG_WHAT_GAME_DATA = 11;

    /**
     * Reply codes for following a recommended game from the footer.
     */
    private static final int MSG_WHAT_FOLLOWED_ERROR = 100;
    private static final int MSG_WHAT_FOLLOWED_DATA = 101;

    /**
     * Reply codes for unfollowing; on success the chat group is left on a background thread.
     */
    private static final int MSG_WHAT_DELETE_GROUP_ERROR = 110;
    private static final int MSG_WHAT_DELETE_GROUP_DATA = 111;

    /**
     * The footer has two recommendation slots, and the fields ending in 1 and 2 belong to the
     * first and second slot.
     */
    private View footerView;
    private TextView nameTv1;
    private TextView postSizeTv1;
    private TextView nameTv2;
    private TextView postSizeTv2;
    private TextView focusTv1;
    private TextView focusTv2;
    private ImageView iconIv1;
    private ImageView iconIv2;
    private RelativeLayout focusRl1;
    private RelativeLayout focusRl2;

    /**
     * Group id of the latest unfollow request. It is set when its params are built and read by the
     * background leaveGroup call after the reply.
     */
    private String deleteGroupId;

    /**
     * Group id of the last tapped row. The MSG_WHAT_GAME_DATA case clears that group's unread key
     * with it, so it must be set before the request is sent.
     */
    private String selectGroupId = "";

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Event(R.id.unLoginRl)
    private void onUnLoginClick(View v) {
        startActivity(WebViewActivity.newInstance(getContext(), getString(R.string.login), UrlHelper.LOGIN_URL));
    }

    @Event(R.id.otherRl)
    private void onOtherClick(View v) {
        startActivity(SearchActivity.newInstance(getContext(), CEnumInfoType.em_follow.ordinal()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View groupView = inflater.inflate(R.layout.fragment_follow, container, false);
        // Injection binds the @ViewInject fields and @Event click methods, so no view field may be
        // touched before this call.
        x.view().inject(this, groupView);
        titleTv.setText(getString(R.string.follow_info_owned_follow));
        otherRl.setVisibility(View.VISIBLE);
        otherIv.setBackgroundResource(R.mipmap.icon_add_follow);


        initFooterView();
        // The footer is added as not selectable, so taps on it reach only its own child listeners
        // and not the item click listener below.
        refreshLv.addFooterView(footerView, null, false);
        this.followAdapter = new FollowAdapter(getContext(), followInfos);
        refreshLv.setAdapter(followAdapter);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter count belong to the footer and are ignored.
                if (null != followAdapter && position < followAdapter.getCount()) {
                    FollowInfo followInfo = followAdapter.getItem(position);
                    showLoadingDialog("获取游戏信息中...");
                    JSONArray array = new JSONArray();
                    selectGroupId = followInfo.getGroup().getGroupId();
                    // The request body carries a JSON array holding only this one group id, sent
                    // as the list parameter.
                    array = setJsonParamsForGameInfo(array, selectGroupId);
                    httpRequest(setHttpGameInfoParams(array), MSG_WHAT_GAME_DATA, MSG_WHAT_GAME_ERROR);
                }
            }
        });
        refreshLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press on a group row; footer positions return
                // false.
                if (null != followAdapter && position < followAdapter.getCount()) {
                    FollowInfo followInfo = followAdapter.getItem(position);
                    showDeleteGroupDialog(followInfo.getGroup().getGroupId());
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each listener added here is removed in onDestroyView, and the pairs must stay matched.
        App.getInstance().addLoginStateChangeListener(this);
        App.getInstance().addPostChangeFromGroupListener(this);
        EMClient.getInstance().addConnectionListener(connectionListener);
        return groupView;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads both the recommendation footer and the followed list.
        httpGetCommendedData();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        App.getInstance().removeLoginStateChangeListener(this);
        App.getInstance().removePostChangeFromGroupListener(this);
        EMClient.getInstance().removeConnectionListener(connectionListener);
    }


    private void initFooterView() {
        // Inflated without a parent, so it gets layout params only when the ListView adds it as a
        // footer.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_follow_footer, null);
        iconIv1 = (ImageView) footerView.findViewById(R.id.iconIv1);
        iconIv2 = (ImageView) footerView.findViewById(R.id.iconIv2);
        nameTv1 = (TextView) footerView.findViewById(R.id.nameTv1);
        nameTv2 = (TextView) footerView.findViewById(R.id.nameTv2);
        focusTv1 = (TextView) footerView.findViewById(R.id.focusTv1);
        focusTv2 = (TextView) footerView.findViewById(R.id.focusTv2);
        postSizeTv1 = (TextView) footerView.findViewById(R.id.postSizeTv1);
        postSizeTv2 = (TextView) footerView.findViewById(R.id.postSizeTv2);
        focusRl1 = (RelativeLayout) footerView.findViewById(R.id.focusRl1);
        focusRl2 = (RelativeLayout) footerView.findViewById(R.id.focusRl2);

        TextView changeTv = (TextView) footerView.findViewById(R.id.changeTv);
        changeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change asks for the next recommendation page only while the first slot is
                // showing, which setFooterViewData arranges whenever at least one recommendation
                // came back.
                if (focusRl1.getVisibility() == View.VISIBLE) {
                    httpGetCommendedData();
                }
            }
        });
    }


    /**
     * page is the next recommendation page to request and pageTotal the server's page count; the
     * MSG_WHAT_DATA case advances page and wraps it back to 1 after the last page.
     */
    private int page = 1;
    private int pageTotal = 1;

    /**
     * Logged-out users, and logged-in users in five or fewer groups, get the footer re-added and a
     * fresh request for two recommendations; users in more than five groups get the footer
     * removed. Removing before adding keeps one copy of the footer on the list. Login is judged
     * only by a non-empty userInfo entry in shared preferences, the same test used throughout this
     * class.
     */
    private void httpGetCommendedData() {
        if (StringHelper.isEmpty(SPHelper.readString(getContext(), "userInfo"))) {
            if (refreshLv.getFooterViewsCount() > 0) {
                refreshLv.removeFooterView(footerView);
            }
            refreshLv.addFooterView(footerView, null, false);
            httpRequest(setHttpCommendedParams());
        } else {
            List<EMGroup> groupList = EMClient.getInstance().groupManager().getAllGroups();
            if (groupList.size() <= 5) {
                if (refreshLv.getFooterViewsCount() > 0) {
                    refreshLv.removeFooterView(footerView);
                }
                refreshLv.addFooterView(footerView, null, false);
                httpRequest(setHttpCommendedParams());
            } else {
                try {
                    if (refreshLv.getFooterViewsCount() > 0) {
                        refreshLv.removeFooterView(footerView);
                    }
                } catch (Exception e) {
                    httpRequest(setHttpCommendedParams());
                }
            }
        }

    }

    /**
     * A null or empty result removes the footer. One result shows only the first slot, and two or
     * more fill both slots from the first two entries, matching the pagenum of 2 in
     * setHttpCommendedParams.
     */
    private void setFooterViewData(List<PostInfo> postInfos) {
        if (null == postInfos) {
            refreshLv.removeFooterView(footerView);
        } else if (postInfos.size() == 0) {
            refreshLv.removeFooterView(footerView);
        } else if (postInfos.size() == 1) {
            focusRl1.setVisibility(View.VISIBLE);
            focusRl2.setVisibility(View.GONE);
            setFooterItemData(iconIv1, nameTv1, focusTv1, postSizeTv1, focusRl1, postInfos.get(0));
        } else {
            focusRl1.setVisibility(View.VISIBLE);
            focusRl2.setVisibility(View.VISIBLE);
            setFooterItemData(iconIv1, nameTv1, focusTv1, postSizeTv1, focusRl1, postInfos.get(0));
            setFooterItemData(iconIv2, nameTv2, focusTv2, postSizeTv2, focusRl2, postInfos.get(1));
        }
    }

    /**
     * Fills one slot and binds its two click targets to this PostInfo. The follow button sends the
     * follow request, and the slot body opens the detail screen with request code 1, so
     * onActivityResult refreshes the list on return.
     */
    private void setFooterItemData(ImageView iconIv, final TextView nameTv, TextView focusTv, TextView postSizeTv
            , RelativeLayout focusRl, final PostInfo info) {
        Glide.with(getActivity()).
                load(info.getIcon()).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL).
                placeholder(R.mipmap.default_icon).into(iconIv);
        nameTv.setText(info.getName());

        // Stores the game's icon under its name only when no entry exists yet; the same
        // name-to-icon pair is also written after a successful follow and when a game is opened.
        if (!CyUtils.hasString(getContext(), info.getName())) {
            CyUtils.saveString(getContext(), info.getName(), info.getIcon());
        }
        // An empty post size hides the counter instead of showing blank text.
        if (StringHelper.isEmpty(info.getPostSize())) {
            postSizeTv.setVisibility(View.GONE);
        } else {
            postSizeTv.setVisibility(View.VISIBLE);
            postSizeTv.setText(info.getPostSize());
        }
        focusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get the login dialog instead of a request.
                if (StringHelper.isEmpty(SPHelper.readString(getContext(), "userInfo"))) {
                    DialogHelper.showLoginDialog(getActivity());
                } else {
                    showLoadingDialog("添加关注中...");
                    // true becomes flag 1 in setHttpFollowedParams.
                    httpRequest(setHttpFollowedParams(true, info.getFid(), info.getName()), MSG_WHAT_FOLLOWED_DATA, MSG_WHAT_FOLLOWED_ERROR);
                }
            }
        });
        focusRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(GameDetailActivity.newInstance(getContext(), info), 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from the footer's detail launch. The result code is not
        // checked, so any return from that screen refreshes the list.
        if (requestCode == 1) {
            try {
                // The catch also covers getActivity() returning null once the fragment is
                // detached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds followInfos with one row per chat group, in the order the client returns them. Each
     * row reads CyUtils keys made of the prefix newPost_, newPostTime_ or newPostExtend_ plus the
     * group id. A non-empty newPost_ value marks the row unread, and the MSG_WHAT_GAME_DATA case
     * clears it by writing an empty string.
     */
    private void initData() {
        List<EMGroup> groupList = EMClient.getInstance().groupManager().getAllGroups();
        this.followInfos.clear();
        LogUtil.d("groupSize:" + groupList.size());
        // With no groups, the no-follows panel is shown and the login prompt hidden.
        if (groupList.size() <= 0) {
            errorRl.setVisibility(View.VISIBLE);
            stateIv.setBackgroundResource(R.mipmap.error_no_data_for_follow);
            unLoginRl.setVisibility(View.GONE);
            stateTv.setText("还没有关注感兴趣的内容");
        } else {
            errorRl.setVisibility(View.GONE);
            unLoginRl.setVisibility(View.GONE);
            for (int i = 0; i < groupList.size(); i++) {
                EMGroup group = groupList.get(i);
                FollowInfo info = new FollowInfo();
                String title = CyUtils.readString(getContext(), "newPost_" + group.getGroupId());
                info.setHasUnReadMsg(!StringHelper.isEmpty(title));
                info.setGroup(group);
                String time = CyUtils.readString(getContext(), "newPostTime_" + group.getGroupId());
                info.setTime(time);
                String postSize = CyUtils.readString(getContext(), "newPostExtend_" + group.getGroupId());
                info.setPostSize(postSize);
                followInfos.add(i, info);
            }
            // Each rebuild creates and sets a new adapter rather than updating the existing one.
            followAdapter = new FollowAdapter(getContext(), followInfos);
            refreshLv.setAdapter(followAdapter);
            followAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks run in order: no network shows the offline panel, no stored userInfo shows the login
     * prompt, otherwise the list is rebuilt from the groups. Because the network is tested first,
     * a logged-out user who is offline sees the offline panel.
     */
    public void refresh() {
        if (!NetUtils.hasNetwork(getContext())) {
            this.followInfos.clear();
            followAdapter.setData(followInfos);
            unLoginRl.setVisibility(View.GONE);
            errorRl.setVisibility(View.VISIBLE);
            stateIv.setBackgroundResource(R.mipmap.error_network);
            stateTv.setText("网断了,查查去吧");
        } else if (StringHelper.isEmpty(SPHelper.readString(getContext(), "userInfo"))) {
            this.followInfos.clear();
            followAdapter.setData(followInfos);
            unLoginRl.setVisibility(View.VISIBLE);
            errorRl.setVisibility(View.GONE);
        } else {
            initData();
        }
    }


    /**
     * flag is 1 to follow and 0 otherwise; this class only passes true.
     */
    private RequestParams setHttpFollowedParams(boolean isFollow, String fid, String name) {
        RequestParams params = new RequestParams(UrlHelper.ADD_FOLLOWED_URL);
        params.addBodyParameter("fid", fid);
        params.addBodyParameter("name", name);
        params.addBodyParameter("flag", String.valueOf(isFollow ? 1 : 0));
        return params;
    }

    /**
     * Asks for two recommendations per page, one for each footer slot.
     */
    private RequestParams setHttpCommendedParams() {
        RequestParams params = new RequestParams(UrlHelper.GET_UNFOLLOW_RANDOM);
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pagenum", "2");
        return params;
    }


    /**
     * Also records gid in deleteGroupId, so building these params is what tells the later
     * leaveGroup call which group to leave.
     */
    private RequestParams setHttpDeleteGroupParams(String gid) {
        deleteGroupId = gid;
        LogUtil.d("gid:" + gid);
        RequestParams params = new RequestParams(UrlHelper.DELETE_GROUP_URL);
        params.addBodyParameter("gid", gid);
        return params;
    }

    private JSONArray setJsonParamsForGameInfo(JSONArray array, String gid) {
        array.put(gid);
        return array;
    }

    private RequestParams setHttpGameInfoParams(JSONArray array) {
        RequestParams params = new RequestParams(UrlHelper.GET_GROUP_DETAIL_FOR_ID);
        params.addBodyParameter("list", array.toString());
        return params;
    }


    /**
     * The unfollow request is sent only from the confirm button. Both buttons dismiss the dialog
     * before doing anything else.
     */
    private void showDeleteGroupDialog(final String gid) {
        final HintDialogFragment dialogFragment = HintDialogFragment.newInstance(getString(R.string.dialog_title_hint)
                , getString(R.string.dialog_delete_group), getString(R.string.delete), getString(R.string.cancel));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                showLoadingDialog("取消关注中");
                httpRequest(setHttpDeleteGroupParams(gid), MSG_WHAT_DELETE_GROUP_DATA, MSG_WHAT_DELETE_GROUP_ERROR);
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Shown through the activity's framework fragment manager with an empty tag.
        dialogFragment.show(getActivity().getFragmentManager(), "");
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        refreshCompleteView();
        switch (msg.what) {
            //无网络
            case MSG_WHAT_NETWORK_ERROR: {
                showToast(getString(R.string.network_isnot_available));
            }
            break;
            case MSG_WHAT_REFRESH: {
                // Reloads the footer and rebuilds the list directly, skipping the network and
                // login checks that refresh makes.
                httpGetCommendedData();
                initData();
            }
            break;
            case MSG_WHAT_ERROR: {
                // An arg1 of zero shows only the message text; any other value also shows the
                // code.
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
            }
            break;
            //推荐游戏数据
            case MSG_WHAT_DATA: {
                try {
                    // page and total come from the reply's content object. For example, page 2 of
                    // 3 becomes 3 for the next request, while page 3 of 3 resets to 0 and is
                    // incremented to 1, so requests cycle through pages 1 to total. A parse
                    // failure skips the page update, but the footer is still filled from the same
                    // reply.
                    JSONObject contentObj = new JSONObject(msg.obj.toString()).getJSONObject("content");
                    if (contentObj.has("page")) {
                        page = contentObj.getInt("page");
                    }
                    if (contentObj.has("total")) {
                        pageTotal = contentObj.getInt("total");
                    }
                    if (page == pageTotal) {
                        page = 0;
                    }
                    page++;
                } catch (Exception e) {

                }
                setFooterViewData(JsonHelper.jsonPostInfos(msg.obj.toString()));

            }
            break;
            case MSG_WHAT_GAME_DATA: {
                // Only the first parsed game is used. The tapped group's newPost_ value is emptied
                // so its unread mark clears, and listeners registered with App are notified with
                // hasNew false before the detail screen opens.
                List<PostInfo> infos = JsonHelper.jsonGameInfo(msg.obj.toString());
                CyUtils.saveString(getContext(), "newPost_" + selectGroupId, "");
                App.getInstance().notifyPostChangeFromGroupListener(selectGroupId, "", false);
                CyUtils.saveString(getContext(), infos.get(0).getName(), infos.get(0).getIcon());

                startActivity(GameDetailActivity.newInstance(getContext(), infos.get(0)));
            }
            break;
            case MSG_WHAT_GAME_ERROR: {
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
            }
            break;

            case MSG_WHAT_FOLLOWED_DATA: {
                try {
                    // The toast shows the server's msg field. Only when content carries both icon
                    // and name is the icon stored and the footer and list reloaded; a reply
                    // without them shows the toast but refreshes nothing.
                    JSONObject object = new JSONObject(msg.obj.toString());
                    showToast(object.getString("msg"));
                    try {
                        String icon = object.getJSONObject("content").getString("icon");
                        String name = object.getJSONObject("content").getString("name");
                        CyUtils.saveString(getContext(), name, icon);
                        httpGetCommendedData();
                        refresh();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("请求出错，请稍后重试");
                }

            }
            break;

            case MSG_WHAT_FOLLOWED_ERROR: {
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
            }
            break;


            case MSG_WHAT_DELETE_GROUP_DATA: {
                showToast("取消关注成功");
                // leaveGroup runs off the UI thread. Whether it succeeds or throws, message 121
                // follows one second later to rebuild the screen.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EMClient.getInstance().groupManager().leaveGroup(deleteGroupId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendEmptyMessageDelayed(121, 1000L);
                    }
                }).start();
            }
            break;
            case MSG_WHAT_DELETE_GROUP_ERROR: {
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
            }
            break;

            //退出群组后刷新
            case 121: {
                // Follows the five-or-fewer branch of httpGetCommendedData, so the recommendation
                // footer returns once the group count drops to five or fewer. The host is then
                // cast to MainActivity to update its unread label, so this case assumes that host.
                List<EMGroup> groupList = EMClient.getInstance().groupManager().getAllGroups();
                if (groupList.size() <= 5) {
                    if (refreshLv.getFooterViewsCount() > 0) {
                        refreshLv.removeFooterView(footerView);
                    }
                    refreshLv.addFooterView(footerView, null, false);
                    httpRequest(setHttpCommendedParams());
                }
                ((MainActivity) getActivity()).updateUnreadLabel();
                refresh();
            }
            break;
            //断网
            case MSG_USER_DISCONNECTED: {
                // With the network up but the chat connection lost, the login prompt is shown;
                // without network, the offline panel is shown. The list is emptied in both cases.
                followInfos.clear();
                followAdapter.setData(followInfos);
                if (NetUtils.hasNetwork(getContext())) {
                    unLoginRl.setVisibility(View.VISIBLE);
                    errorRl.setVisibility(View.GONE);
                } else {
                    unLoginRl.setVisibility(View.GONE);
                    errorRl.setVisibility(View.VISIBLE);
                    stateIv.setBackgroundResource(R.mipmap.error_network);
                    stateTv.setText("网断了,查查去吧");
                }
                followAdapter.notifyDataSetChanged();
            }
            break;
            //冲突
            case MSG_USER_CONFLICT: {

                // The list is emptied and the login prompt shown without any network check.
                followInfos.clear();
                followAdapter.setData(followInfos);
                unLoginRl.setVisibility(View.VISIBLE);
                errorRl.setVisibility(View.GONE);
            }
            break;
            //重新连接
            case MSG_USER_CONNECTED: {
                // A restored connection runs the full refresh checks again.
                refresh();
            }
            break;
            default:
                break;
        }
    }

    private void refreshCompleteView() {
        dismissLoadingDialog();
    }

    @Override
    public void onLoginStateChanger(boolean isLogin, UserInfo userInfo) {
        if (StringHelper.isEmpty(SPHelper.readString(getContext(), "userInfo"))) {
            this.followInfos.clear();
            followAdapter.setData(followInfos);
            followAdapter.notifyDataSetChanged();
            unLoginRl.setVisibility(View.VISIBLE);
            errorRl.setVisibility(View.GONE);
        } else {
            initData();
        }
        httpGetCommendedData();
    }

    @Override
    public void onPostChangeFromGroup(String groupId, String postTitle, boolean hasNew) {
        LogUtil.d("新消息：" + hasNew + "\tgroupId:" + groupId + "\tpostTitle:" + postTitle);
        refresh();
    }

    private static final int MSG_USER_CONFLICT = 1101;
    private static final int MSG_USER_DISCONNECTED = 1102;
    private static final int MSG_USER_CONNECTED = 1103;
    protected EMConnectionListener connectionListener = new EMConnectionListener() {

        @Override
        public void onDisconnected(int error) {
            // 207: account removed, 206: logged in on another device
            if (error != 207 && error != 206) {
                sendEmptyMessageDelayed(MSG_USER_DISCONNECTED, 0L);
            } else {
                sendEmptyMessageDelayed(MSG_USER_CONFLICT, 0L);
            }
        }

        @Override
        public void onConnected() {
            sendEmptyMessageDelayed(MSG_USER_CONNECTED, 0L);

        }
    };


}
