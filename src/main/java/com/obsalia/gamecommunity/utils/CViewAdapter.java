/*
 * Generic list adapter that keeps a data list and delegates row views to an IHolderCall. getView
 * asks generateConvertView for a new view only when no recycled view is given, then calls
 * renderView for that position and passes itself along, so the callback can read the data.
 */
package com.obsalia.gamecommunity.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class CViewAdapter extends BaseAdapter {

    protected IHolderCall m_iHolderCall = null;
    protected List<?> m_listData;

    public CViewAdapter(List<?> listData, IHolderCall iHolderCall) {
        // The list is stored as given, not copied, so later changes to it are visible to the
        // adapter.
        m_listData = listData;
        m_iHolderCall = iHolderCall;
    }

    public void setM_listData(List<?> m_listData) {
        this.m_listData = m_listData;
    }

    public void setM_iHolderCall(IHolderCall m_iHolderCall) {
        this.m_iHolderCall = m_iHolderCall;
    }

    @Override
    public Object getItem(int position) {
        return m_listData.get(position);
    }

    @Override
    public int getCount() {
        return m_listData.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes when items move.
        return position;
    }

    public int getItemIndex (Object object){
        // Uses equals and returns -1 when the object is not in the list.
        return m_listData.indexOf(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_iHolderCall.generateConvertView(position);
        }
        if (convertView != null && m_iHolderCall != null) {
            m_iHolderCall.renderView(convertView, this, position);
        }
        return convertView;
    }
}
