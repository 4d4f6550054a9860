/*
 * Builds the follow tab, which has a recommendation list with a refresh header and a list of the
 * user's own follows, both backed by CViewAdapter over lists of string-keyed maps. onCreateView
 * wires both adapters and their click listeners, then calls iniLoginStatus. iniLoginStatus reads
 * the stored "userInfo" string, picks an em_owned_status value and passes it to switchOwnedStatus,
 * which toggles between the no-follows and some-follows layouts. Row data comes from two builders
 * that return fixed sample items.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.listener.user_fragment.CItemClickListenerViewOwnedFollows;
import com.obsalia.gamecommunity.listener.user_fragment.CTextViewClickListenerListHeadRecommendRefresh;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.custom_view.CListEmbedScrollView;
import com.obsalia.gamecommunity.ui.holder_call.CHolderCallListFollowRecommend;
import com.obsalia.gamecommunity.ui.holder_call.CHolderCallListViewOwnedFollows;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackFragment extends BaseFragment {

    private LinearLayout m_layoutNoFollows;
    private LinearLayout m_layoutSomeFollows;

    private CViewAdapter m_adapterRecommend;
    private CListEmbedScrollView m_listViewRecommend;

    private TextView m_textListHeadRecommendRefresh;

    private CViewAdapter m_adapterOwnedFollows;
    private CListEmbedScrollView m_listViewOwnedFollows;
    /**
     * Backing list for the owned-follows adapter; iniLoginStatus replaces it with a new list, so
     * the adapter has to be handed that list through setM_listData, because reassigning this field
     * alone leaves the adapter on the old empty list.
     */
    private List<Map<String, Object>> m_listOwnedFollows;

    /**
     * Only used to choose layout visibility; em_logout and em_no_follows end in the same layout,
     * so a logged-out user sees the no-follows panel.
     */
    enum em_owned_status {
        em_no_follows,
        em_logout,
        em_some_follows,
    }

    public TrackFragment() {
    }

    public static TrackFragment newInstance() {
        return new TrackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);

        // Inflating with the list as parent but attachToRoot false gives the header the list's
        // layout params without attaching it, leaving addHeaderView to place it.
        View headViewListRecommend = getActivity().
                getLayoutInflater().
                inflate(R.layout.list_head_follow_recommend, m_listViewRecommend, false);
        m_textListHeadRecommendRefresh = (TextView) headViewListRecommend.findViewById(R.id.id_text_list_head_follow_recommend_refresh);
        // The header is added before setAdapter, which older Android versions require for a header
        // to appear; it also becomes position 0 of the list, shifting every item by one.
        m_listViewRecommend.addHeaderView(headViewListRecommend);
        m_adapterRecommend = new CViewAdapter(getListRecommendItems(), new CHolderCallListFollowRecommend(this));
        m_listViewRecommend.setAdapter(m_adapterRecommend);

        // The adapter starts on an empty list so the list can be drawn before login state is
        // known. iniLoginStatus swaps the data in later.
        m_listOwnedFollows = new ArrayList<Map<String, Object>>();
        m_adapterOwnedFollows = new CViewAdapter(m_listOwnedFollows, new CHolderCallListViewOwnedFollows(this));
        m_listViewOwnedFollows.setAdapter(m_adapterOwnedFollows);
        m_listViewOwnedFollows.setOnItemClickListener(new CItemClickListenerViewOwnedFollows(this));
        // Registered on the recommend list, whose position 0 is the header added above.
        m_listViewRecommend.setOnItemClickListener(new CFollowListViewRecommandItemClickListen());
        m_textListHeadRecommendRefresh.setOnClickListener(new CTextViewClickListenerListHeadRecommendRefresh(getContext()));

        // Must come after the owned adapter is built, since iniLoginStatus calls setM_listData and
        // notifyDataSetChanged on it.
        iniLoginStatus();
        return view;
    }

    private void iniLoginStatus() {
        // This starting value is overwritten in every branch below, so it never reaches
        // switchOwnedStatus unchanged.
        em_owned_status emOwnedStatus = em_owned_status.em_some_follows;
        String userInfo = SPHelper.readString(getContext(), "userInfo");
        if (StringHelper.isEmpty(userInfo)) {
            emOwnedStatus = em_owned_status.em_logout;
        } else {
            // With a non-empty "userInfo" the builder returns three items, so the size check is
            // true and the some-follows layout is chosen; an empty or missing string skips loading
            // altogether.
            m_listOwnedFollows = getListOwnedFollows();
            if(m_listOwnedFollows.size()>0){
                emOwnedStatus = em_owned_status.em_some_follows;
                // if Load some data, You need to update the list adapter
                m_adapterOwnedFollows.setM_listData(m_listOwnedFollows);
                m_adapterOwnedFollows.notifyDataSetChanged();
            }else{
                emOwnedStatus = em_owned_status.em_no_follows;
            }
        }
        switchOwnedStatus(emOwnedStatus);
    }

    /**
     * Each case sets both layouts, so exactly one of them is visible afterwards, whatever state
     * was shown before.
     */
    private void switchOwnedStatus(em_owned_status emOwnedStatus) {
        switch (emOwnedStatus) {
            case em_no_follows:
                m_layoutNoFollows.setVisibility(View.VISIBLE);
                m_layoutSomeFollows.setVisibility(View.GONE);
                break;
            case em_some_follows:
                m_layoutNoFollows.setVisibility(View.GONE);
                m_layoutSomeFollows.setVisibility(View.VISIBLE);
                break;
            case em_logout:
                m_layoutNoFollows.setVisibility(View.VISIBLE);
                m_layoutSomeFollows.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns three fixed items whose divider flags form a bordered block: only the first shows
     * top dividers and only the last shows a bottom-left divider; notifyCount is 10, 100 and 50.
     */
    private List<Map<String, Object>> getListOwnedFollows() {
        List<Map<String, Object>> listItems = new ArrayList();
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", true);
        map1.put("showTopRightDivider", true);
        map1.put("showBottomLeftDivider", false);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传1");
        map1.put("itemDes", "全网平台");
        map1.put("notifyCount", 10);
        listItems.add(map1);

        map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", false);
        map1.put("showTopRightDivider", false);
        map1.put("showBottomLeftDivider", false);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传2");
        map1.put("itemDes", "全网平台");
        map1.put("notifyCount", 100);
        listItems.add(map1);

        map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", false);
        map1.put("showTopRightDivider", false);
        map1.put("showBottomLeftDivider", true);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传3");
        map1.put("itemDes", "全网平台");
        map1.put("notifyCount", 50);
        listItems.add(map1);

        return listItems;
    }

    /**
     * Same three items and divider pattern as getListOwnedFollows but without a notifyCount key.
     */
    private List<Map<String, Object>> getListRecommendItems() {
        List<Map<String, Object>> listItems = new ArrayList();
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", true);
        map1.put("showTopRightDivider", true);
        map1.put("showBottomLeftDivider", false);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传1");
        map1.put("itemDes", "全网平台");
        listItems.add(map1);

        map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", false);
        map1.put("showTopRightDivider", false);
        map1.put("showBottomLeftDivider", false);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传2");
        map1.put("itemDes", "全网平台");
        listItems.add(map1);

        map1 = new HashMap<String, Object>();
        map1.put("showTopLeftDivider", false);
        map1.put("showTopRightDivider", false);
        map1.put("showBottomLeftDivider", true);
        map1.put("showBottomRightDivider", true);
        map1.put("itemImage", android.R.drawable.star_big_on);
        map1.put("itemTitle", "射雕英雄传3");
        map1.put("itemDes", "全网平台");
        listItems.add(map1);

        return listItems;
    }

    //region OnItemClickListener
    class CFollowListViewRecommandItemClickListen implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The ListView's adapter wraps the header, so position 0 yields the header's data,
            // which is null for a header added without data; the null check turns a tap on the
            // refresh header into a no-op, while every recommend row has an "itemTitle" for the
            // toast.
            Map<String, Object> mapItem = (Map<String, Object>) adapterView.getAdapter().getItem(position);
            if (mapItem != null) {
                Toast.makeText(getActivity(), mapItem.get("itemTitle").toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    //endregion

}
