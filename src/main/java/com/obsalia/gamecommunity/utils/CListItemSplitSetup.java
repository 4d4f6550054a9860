/*
 * Static helpers for a list item's divider view: showing or hiding it and setting its left margin
 * in dp. setListItemSplitMargin gets its params from getMarginLayoutParams, so a view without
 * layout params gets new zero-margin ones. Each helper does nothing for a null view.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CListItemSplitSetup {
    public static void setListItemSplitVisible(View view, Boolean bVisible) {
        if (view != null) {
            // A null flag counts as hidden; INVISIBLE keeps the divider's space in the layout,
            // unlike GONE.
            int iVisible = View.INVISIBLE;
            if (bVisible != null) {
                if (bVisible) {
                    iVisible = View.VISIBLE;
                } else {
                    iVisible = View.INVISIBLE;
                }
            }
            view.setVisibility(iVisible);
        }
    }

    public static void setListItemSplitMargin(Context context, View view, Integer marginDp) {
        if (view != null) {
            // A null margin resets the left margin to 0; otherwise the dp value is converted to
            // pixels for this device, e.g. 16 dp is 32 px at density 2.
            int iMarginLeft = 0;
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
            if (marginDp != null) {
                iMarginLeft = CMultipleResolution.dip2px(context, marginDp.floatValue());
            }
            params.leftMargin = iMarginLeft;
            // Setting the params again makes the view use them, including ones newly created by
            // getMarginLayoutParams, and requests a new layout.
            view.setLayoutParams(params);
        }
    }


    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        ViewGroup.MarginLayoutParams params = null;
        if (view != null){
            // The cast requires the view's current params to be a MarginLayoutParams subclass,
            // which holds for children of the common ViewGroup layouts.
            params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if (params == null) {
                // Created only when the view has no params yet; they take effect once a caller
                // passes them to setLayoutParams.
                params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
            }
        }
        return params;
    }

}
