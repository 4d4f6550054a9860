/*
 * Supplies a ViewPager with fragments and tab titles taken from two parallel lists held by
 * reference.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SearchResultFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> m_listFragment;
    private List<String> m_listTitles;

    public SearchResultFragmentPagerAdapter(FragmentManager fm, List<Fragment> listFragment, List<String> listTitles) {
        super(fm);
        m_listFragment = listFragment;
        m_listTitles = listTitles;
    }

    /**
     * Swaps both lists without calling notifyDataSetChanged, so the pager only sees the change
     * once the caller notifies it.
     */
    public void updateFragments(List<Fragment> listFragment, List<String> listTitles) {
        m_listFragment = listFragment;
        m_listTitles = listTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return m_listFragment.get(position);
    }

    @Override
    public int getCount() {
        return m_listFragment.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo wraps titles when there are fewer titles than fragments: with 3 fragments and
        // 2 titles, position 2 shows title 0. An empty title list makes the modulo divide by zero.
        return m_listTitles.get(position % m_listTitles.size());
    }
}
