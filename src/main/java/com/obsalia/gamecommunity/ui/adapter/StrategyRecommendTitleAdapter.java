/*
 * Builds one ViewPager tab page for each entry parsed from a JSON string. The constructor parses
 * the tab list once. getCount and getPageTitle read that list's size and names. getItem maps each
 * entry's integer type to a fragment class and passes the entry's URL to that class's newInstance
 * factory. The type number is used as a position in CEnumInfoType's declaration order.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obsalia.gamecommunity.entity.StrategyTabInfo;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyGiftFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyRaidersFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyRecommendFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyScriptFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyVideoFragment;
import com.obsalia.gamecommunity.utils.CEnumInfoType;
import com.obsalia.gamecommunity.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class StrategyRecommendTitleAdapter extends FragmentPagerAdapter {

    private Context context;

    /**
     * The order of this list is the tab order; a position n in getItem, getCount and getPageTitle
     * indexes the same entry here.
     */
    private List<StrategyTabInfo> tabInfos = new ArrayList<StrategyTabInfo>();

    public StrategyRecommendTitleAdapter(FragmentManager fm, Context context, String json) {
        super(fm);
        this.context = context;
        tabInfos = JsonHelper.jsonStrategyTabInfos(json);
    }

    @Override
    public Fragment getItem(int position) {
        // The int is used as an enum ordinal: a type of 2 picks the third constant declared in
        // CEnumInfoType, and a type at or beyond the number of constants throws
        // ArrayIndexOutOfBoundsException.
        int iType = tabInfos.get(position).getType();
        CEnumInfoType emType = CEnumInfoType.values()[iType];

        BaseFragment baseFragment = null;
        // FragmentPagerAdapter calls getItem only when it holds no fragment for this position, so
        // each tab's fragment is normally built once and then reused while the adapter lives.
        switch (emType) {
            case em_recommend:
                baseFragment = StrategyRecommendFragment.newInstance(tabInfos.get(position).getUrl());
                break;
            case em_video:
                baseFragment = StrategyVideoFragment.newInstance(tabInfos.get(position).getUrl());
                break;
            case em_strategy:
                baseFragment = StrategyRaidersFragment.newInstance(tabInfos.get(position).getUrl());
                break;
            case em_gift:
                baseFragment = StrategyGiftFragment.newInstance(tabInfos.get(position).getUrl());
                break;
            case em_script:
                baseFragment = StrategyScriptFragment.newInstance(tabInfos.get(position).getUrl());
                break;
            default:
                baseFragment = null;
                break;
        }

        return baseFragment;
    }

    @Override
    public int getCount() {
        return tabInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from the same entry as the fragment, so a tab's label and its page
        // always stay paired by position.
        return tabInfos.get(position).getName();
    }
}
