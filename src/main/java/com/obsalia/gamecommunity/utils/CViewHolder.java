/*
 * Caches child-view lookups for list rows. get attaches one holder to a row view through its tag
 * and reuses it afterwards. getView calls findViewById only the first time an ID is asked for and
 * serves later requests from the cache.
 */
package com.obsalia.gamecommunity.utils;

import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CViewHolder {

    private Map<View,SparseArray<View>> m_mapConvertViewCtrlViews;

    private CViewHolder(View convertView) {
        // The holder occupies the row view's tag, and get casts whatever tag it finds, so that tag
        // must not be used for anything else.
        convertView.setTag(this);
        m_mapConvertViewCtrlViews = new HashMap<>();
        m_mapConvertViewCtrlViews.put(convertView, new SparseArray<View>());
    }

    public static CViewHolder get(View convertView) {
        CViewHolder existedHolder = null;
        if (convertView != null) {
            existedHolder = (CViewHolder) convertView.getTag();
            if (existedHolder == null) {
                existedHolder = new CViewHolder(convertView);
            }
        }
        return existedHolder;
    }

    public <T extends View> T getView(View convertView, int viewId) {
        // The only key in the map is the view this holder was created for, so the same convertView
        // must be passed here.
        SparseArray<View> arrayControl = m_mapConvertViewCtrlViews.get(convertView);
        View ctrlView = arrayControl.get(viewId);
        if (ctrlView == null) {
            ctrlView = convertView.findViewById(viewId);
            // A miss is not cached, so an ID that is not in the layout is searched again on every
            // call.
            if (ctrlView != null) {
                arrayControl.put(viewId, ctrlView);
            }
        }
        return (T) ctrlView;
    }
}
