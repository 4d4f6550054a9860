/*
 * Shows the user tab: a list header with avatar, nickname, favorite count and points, above four
 * fixed rows that this fragment renders itself as the list's IHolderCall. Header data comes from
 * the stored "userInfo" JSON, from an HTTP request when that JSON parses to null, and from login
 * callbacks. All of these routes end either in setUserInfoData or in resetting the header to its
 * logged-out text. The reply row's badge lives in m_mapItemReplay and is rewritten by
 * setReplayNumber from a per-user stored count. The fragment registers with App for login and
 * reply-count changes in onCreateView and unregisters in onDestroy.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.easeui.utils.CyUtils;
import com.hyphenate.util.NetUtils;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.listener.OnReplayNumberChangeListener;
import com.obsalia.gamecommunity.listener.user_fragment.CClickListenerHeadViewListUserFragment;
import com.obsalia.gamecommunity.listener.user_fragment.CItemClickListenerListViewUserSetting;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.EditUserInfoActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.custom_view.CListEmbedScrollView;
import com.obsalia.gamecommunity.utils.CListItemSplitSetup;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.IHolderCall;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

public class UserFragment extends BaseFragment implements IHolderCall, OnLoginStateChangeListener, OnReplayNumberChangeListener {
    private CListEmbedScrollView m_listViewUserInformation = null;
    private CViewAdapter m_adapterUserInformation = null;
    private SelectableRoundedImageView m_imageViewUserPhoto;
    private TextView id_text_list_head_user_name;
    private TextView m_btnUserFavoriteCount;
    private TextView m_btnUserIntegralTotal;
    /**
     * Last accepted user, set only by setUserInfoData and cleared on logout; refresh reloads the
     * header only while this is non-null.
     */
    private UserInfo userInfo;
    /**
     * Points at the reply row's map inside the adapter's list, so writing "itemNotifyCount" here
     * changes what renderView draws after notifyDataSetChanged; it stays null until getDetailItems
     * runs.
     */
    private Map<String, Object> m_mapItemReplay = null;


    @Override
    public void onLoginStateChanger(final boolean isLogin, final UserInfo userInfo) {
        // 登录注销通知
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLogin && userInfo != null) {
                    setUserInfoData(userInfo);
                } else {
                    id_text_list_head_user_name.setText(getResources().getString(R.string.un_login_hint));
                    String strUserFavorite = getString(R.string.user_info_favorite);
                    String strUserIntegral = getString(R.string.user_info_integral);
                    m_btnUserFavoriteCount.setText(strUserFavorite);
                    m_btnUserIntegralTotal.setText(strUserIntegral);
                    m_imageViewUserPhoto.setImageResource(R.mipmap.icon_user_photo);
                    // Clearing the field stops refresh from reloading a stale profile on the next
                    // onResume.
                    UserFragment.this.userInfo = null;
                    setReplayNumber();
                }
            }
        });

    }

    @Override
    public void onReplayNumberChange(int replayNumber) {
        LogUtil.d("onReplayNumberChange:" + replayNumber);
        // getActivity returns null once the fragment is detached, and the catch absorbs the
        // resulting exception so a late notice is dropped.
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setReplayNumber();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * The five constants match, in order, the list's header followed by the four rows built in
     * getDetailItems.
     */
    public enum em_item_position {
        em_head,
        em_post,
        em_replay,
        em_sync,
        em_setting
    }

    //region IHolderCall
    @Override
    public void renderView(View convertView, CViewAdapter cViewAdapter, int iPosition) {
        Map<String, Object> mapItem = (Map<String, Object>) cViewAdapter.getItem(iPosition);
        CViewHolder cViewHolder = CViewHolder.get(convertView);
        ImageView imageViewItem = (ImageView) cViewHolder.getView(convertView, R.id.id_image_list_item_user_information_detail);
        TextView textViewItem = (TextView) cViewHolder.getView(convertView, R.id.id_text_list_item_user_information_detail);
        TextView textViewItemNotifyCount = (TextView) cViewHolder.getView(convertView, R.id.id_text_list_item_user_information_notify_count);

        // Rows are expected to carry an Integer "itemIcon" and a String "itemDes"; every row from
        // getDetailItems has both.
        Integer integerIcon = (Integer) mapItem.get("itemIcon");
        imageViewItem.setImageResource(integerIcon);

        String stringText = (String) mapItem.get("itemDes");
        textViewItem.setText(stringText);

        Integer integerNotifyCount = (Integer) mapItem.get("itemNotifyCount");
        // A missing or zero count hides the badge with INVISIBLE, which keeps its space so rows
        // stay aligned; for example, a count of 3 shows "3".
        if(integerNotifyCount==null || integerNotifyCount == 0){
            textViewItemNotifyCount.setVisibility(View.INVISIBLE);
        }else{
            textViewItemNotifyCount.setVisibility(View.VISIBLE);
            textViewItemNotifyCount.setText(integerNotifyCount.toString());
        }

        View viewHeadDivider = cViewHolder.getView(convertView, R.id.id_view_divider_list_item_head);
        View viewBottomDivider = cViewHolder.getView(convertView, R.id.id_view_divider_list_item_bottom);
        CListItemSplitSetup.setListItemSplitVisible(viewHeadDivider, (Boolean) mapItem.get("headDividerVisible"));
        CListItemSplitSetup.setListItemSplitVisible(viewBottomDivider, (Boolean) mapItem.get("bottomDividerVisible"));
    }

    @Override
    public View generateConvertView(int position) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.list_item_user_information, null, false);
    }
    //endregion

    public UserFragment() {
    }

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        m_listViewUserInformation = (CListEmbedScrollView) view.findViewById(R.id.id_list_user_information);
        View headViewListUserInformation = getActivity().
                getLayoutInflater().
                inflate(R.layout.list_head_user, m_listViewUserInformation, false);
        m_imageViewUserPhoto = (SelectableRoundedImageView) headViewListUserInformation.findViewById(R.id.iv_userhead);
        id_text_list_head_user_name = (TextView)headViewListUserInformation.findViewById(R.id.id_text_list_head_user_name);
        m_btnUserFavoriteCount = (TextView)headViewListUserInformation.findViewById(R.id.id_btn_user_favorite_count);
        m_btnUserIntegralTotal = (TextView)headViewListUserInformation.findViewById(R.id.id_btn_user_integral_total);
        // Runs before getDetailItems below, so m_mapItemReplay is still null and any
        // setReplayNumber call made from here returns without updating a badge.
        iniHeadViewCtrlRes();
        iniHeadViewCtrlEvent();
        m_listViewUserInformation.addHeaderView(headViewListUserInformation);
        m_adapterUserInformation = new CViewAdapter(getDetailItems(), this);
        m_listViewUserInformation.setAdapter(m_adapterUserInformation);
        m_listViewUserInformation.setOnItemClickListener(new CItemClickListenerListViewUserSetting(this));
        App.getInstance().addLoginStateChangeListener(this);
        App.getInstance().addReplayNumberChangeListener(this);
        // A view holds a single click listener, so this one replaces the shared listener that
        // iniHeadViewCtrlEvent set on the photo: with no stored "userInfo" a tap opens the login
        // web page, otherwise it opens the profile editor.
        m_imageViewUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringHelper.isEmpty(SPHelper.readString(getContext(), "userInfo"))) {
                    getContext().startActivity(WebViewActivity.newInstance(getContext(), getString(R.string.dialog_yes_login), UrlHelper.LOGIN_URL));
                }
                else {
                    startActivity(EditUserInfoActivity.newInstance(getActivity()));
                }
            }
        });
        return view;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the two registrations made in onCreateView, so App stops calling back into this
        // fragment.
        App.getInstance().removeLoginStateChangeListener(this);
        App.getInstance().removeReplayNumberChangeListener(this);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Every message first passes to the base class and closes the loading dialog; codes other than
     * the three below do nothing more.
     */
    @Override
    protected void todo(Message msg) {

        // Every message dismisses the loading dialog. Codes other than these three do nothing
        // more.
        super.todo(msg);
        dismissLoadingDialog();
        switch (msg.what) {
            // unknown host
            case MSG_WHAT_NETWORK_ERROR:
                showToast(getString(R.string.network_isnot_available));
                break;
            // user info received
            case MSG_WHAT_DATA:
                String data = msg.obj.toString();
                LogUtil.d(data);
                setUserInfoData(JsonHelper.jsonUserInfo(data));
                break;
            // request failed
            case MSG_WHAT_ERROR:
                // An arg1 of 0 means the message text alone is shown; any other value is prefixed
                // with the code, for example "errorCode:5\terrorMsg:..." for arg1 5.
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
        }
    }

    private void setUserInfoData(UserInfo info) {
        // Without a network connection, or with a null info or empty uid, the call changes
        // nothing, neither the header nor the userInfo field.
        if (NetUtils.hasNetwork(getContext())) {
            if (info != null && !StringHelper.isEmpty(info.getUid())) {
                userInfo = info;
                id_text_list_head_user_name.setText(info.getNickName());
                // The favorite count comes from local storage rather than from info; with
                // keepNumber 5 the label becomes the favorite string plus two spaces and "5", and
                // the points label is built the same way from getPointsNum.
                int keepNumber = SPHelper.readInt(getContext(), "keepNumber", 0);
                String strFavoriteCount = getString(R.string.user_info_favorite) + "  ";
                String strIntegerTotal = getString(R.string.user_info_integral) + "  ";
                strFavoriteCount = strFavoriteCount + String.valueOf(keepNumber);
                strIntegerTotal = strIntegerTotal + info.getPointsNum();
                m_btnUserFavoriteCount.setText(strFavoriteCount);
                m_btnUserIntegralTotal.setText(strIntegerTotal);
                // Glide shows the default icon until the avatar loads and caches both the source
                // and the decoded bitmap on disk.
                Glide.with(getContext()).load(info.getUserAvatar()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon)
                        .into(m_imageViewUserPhoto);
                setReplayNumber();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Only reloads when a user was already accepted; the stored JSON then goes back through
     * setUserInfoData with its network and uid checks.
     */
    public void refresh() {
        if (userInfo != null) {
            setUserInfoData(JsonHelper.jsonUserInfo(SPHelper.readString(getContext(), "userInfo")));
        }
    }

    private RequestParams setHttpUserInfoConfParams() {
        return new RequestParams(UrlHelper.USER_INFO_URL);
    }

    /**
     * Shows the stock photo first, then either fills the header from stored JSON, requests the
     * profile when that JSON parses to null, or writes the logged-out text and bare labels when
     * nothing is stored.
     */
    private void iniHeadViewCtrlRes() {
        m_imageViewUserPhoto.setImageResource(R.mipmap.icon_user_photo);
        String userInfoStr = SPHelper.readString(getContext(), "userInfo");
        if (!StringHelper.isEmpty(userInfoStr)) {
            UserInfo info = JsonHelper.jsonUserInfo(userInfoStr);
            if (info != null) {
                setUserInfoData(info);
            } else {
                httpRequest(setHttpUserInfoConfParams());
            }
        } else {
            id_text_list_head_user_name.setText(getResources().getString(R.string.un_login_hint));
            String strUserFavorite = getString(R.string.user_info_favorite);
            String strUserIntegral = getString(R.string.user_info_integral);
            m_btnUserFavoriteCount.setText(strUserFavorite);
            m_btnUserIntegralTotal.setText(strUserIntegral);
            setReplayNumber();
        }
    }

    /**
     * The count is read under the key "replayNumber" followed by the uid, so each account keeps
     * its own badge; an empty uid forces 0. Any exception is swallowed, leaving the badge as it
     * was.
     */
    private  void setReplayNumber(){
        try {
            if(m_mapItemReplay != null && m_adapterUserInformation != null) {
                UserInfo userInfo = JsonHelper.jsonUserInfo(SPHelper.readString(getContext(), "userInfo"));
                int replayNumber = 0;
                if (StringHelper.isEmpty(userInfo.getUid())) {
                    replayNumber = 0;
                } else {
                    replayNumber = CyUtils.readInt(getContext(), "replayNumber" + userInfo.getUid(), 0);
                }

                m_mapItemReplay.put("itemNotifyCount", replayNumber);
                m_adapterUserInformation.notifyDataSetChanged();
            }
        }
        catch (Exception ex){

        }
    }

    /**
     * One listener instance is shared by all four header views, so it has to tell them apart by
     * the clicked view.
     */
    private void iniHeadViewCtrlEvent() {
        CClickListenerHeadViewListUserFragment cClickListenerHeadViewListUserFragment = new CClickListenerHeadViewListUserFragment(this);
        m_btnUserFavoriteCount.setOnClickListener(cClickListenerHeadViewListUserFragment);
        m_btnUserIntegralTotal.setOnClickListener(cClickListenerHeadViewListUserFragment);
        m_imageViewUserPhoto.setOnClickListener(cClickListenerHeadViewListUserFragment);
        id_text_list_head_user_name.setOnClickListener(cClickListenerHeadViewListUserFragment);
    }

    /**
     * Builds the four rows in display order and remembers the reply row in m_mapItemReplay;
     * because of that side effect, calling it again repoints the field at the new list's row.
     */
    public List<Map<String, Object>> getDetailItems() {
        List<Map<String, Object>> listItems = new ArrayList();

        Map<String, Object> mapItem = new HashMap<String, Object>();
        mapItem.put("itemIcon", R.mipmap.icon_post);
        mapItem.put("itemDes", getString(R.string.user_info_threads));
        mapItem.put("headDividerVisible", false);
        mapItem.put("bottomDividerVisible", true);
        mapItem.put("bottomDividerMarginLeft", 0);
        listItems.add(mapItem);

        mapItem = new HashMap<String, Object>();
        mapItem.put("itemIcon", R.mipmap.icon_reply);
        mapItem.put("itemDes", getString(R.string.user_info_replay));
        mapItem.put("headDividerVisible", false);
        mapItem.put("bottomDividerVisible", true);
        mapItem.put("bottomDividerMarginLeft", 0);
        listItems.add(mapItem);
        m_mapItemReplay = mapItem;

        mapItem = new HashMap<String, Object>();
        mapItem.put("itemIcon", R.mipmap.icon_synchro);
        mapItem.put("itemDes", getString(R.string.user_info_syncapp));
        mapItem.put("headDividerVisible", false);
        mapItem.put("bottomDividerVisible", true);
        mapItem.put("bottomDividerMarginLeft", 0);
        listItems.add(mapItem);

        // Unlike the first three rows, this one has no "bottomDividerMarginLeft" key.
        mapItem = new HashMap<String, Object>();
        mapItem.put("itemIcon", R.mipmap.icon_setup);
        mapItem.put("itemDes", getString(R.string.title_settings));
        mapItem.put("headDividerVisible", false);
        mapItem.put("bottomDividerVisible", true);
        listItems.add(mapItem);

        return listItems;
    }
}
