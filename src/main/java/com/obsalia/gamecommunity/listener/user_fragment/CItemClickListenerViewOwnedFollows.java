/*
 * Item-click listener for the owned-follows list that reads the tapped row's map from the adapter
 * and then shows a fixed toast; null rows are ignored.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obsalia.gamecommunity.ui.BaseFragment;

import java.util.Map;

public class CItemClickListenerViewOwnedFollows implements android.widget.AdapterView.OnItemClickListener{
    private BaseFragment m_baseFragment;

    public CItemClickListenerViewOwnedFollows(BaseFragment baseFragment){
        m_baseFragment = baseFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter's items must be Map<String, Object>, and notifyCount must hold an Integer,
        // or the casts throw ClassCastException.
        Map<String, Object> mapItem = (Map<String, Object>)parent.getAdapter().getItem(position);
        if(mapItem != null){
            Integer notifyCount = (Integer)mapItem.get("notifyCount");
            notifyCount.toString();


            Toast.makeText(m_baseFragment.getContext(), "Click Owned Follow", Toast.LENGTH_SHORT).show();
        }
    }
}
