/*
 * Stand-in for the maker's SmartTabLayout tab strip (com.cy.game.smarttablayout, not served): the
 * design library's TabLayout does the work; a scrolling strip with one tab per page of the
 * ViewPager, titled with the adapter's page titles, following and selecting its pages.
 */
package com.cy.game.smarttablayout;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SmartTabLayout extends TabLayout {
    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabMode(MODE_SCROLLABLE);
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }
}
