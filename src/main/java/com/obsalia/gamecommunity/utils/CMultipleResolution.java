package com.obsalia.gamecommunity.utils;

import android.content.Context;

/**
 * 屏幕密度换算。
 */
public class CMultipleResolution {
    public static int dip2px(Context context, float fDpValue) {
        float fScale = context.getResources().getDisplayMetrics().density;
        return (int) (fDpValue * fScale + 0.5f);
    }
}
