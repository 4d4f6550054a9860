/*
 * A ViewPager whose user swiping can be switched off at runtime through enableSlide. While swiping
 * is disabled, both touch hooks return false before ViewPager's own handling. The pager then
 * neither takes touches from its children nor scrolls on drags, but code can still change the
 * page.
 */
package com.obsalia.gamecommunity.ui.custom_view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CViewPagerSwipeControl extends ViewPager {

    private boolean m_bSlideEnable = true;

    public CViewPagerSwipeControl(Context context) {
        super(context);
    }

    public CViewPagerSwipeControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void enableSlide(boolean bEnable) {
        this.m_bSlideEnable = bEnable;
    }

    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false here leaves the touch stream with child views instead of letting the
        // pager claim a horizontal drag.
        if (!m_bSlideEnable) return false;
        return super.onInterceptTouchEvent(motionEvent);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!m_bSlideEnable) return false;
        return super.onTouchEvent(motionEvent);
    }
}
