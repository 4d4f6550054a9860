/*
 * Fills one row of a list from a map of values. generateConvertView inflates the row layout with
 * the stored Context. renderView, given the adapter and a position, reads that position's map and
 * sets the notify icon, the image and the text. Row 0 is inflated but never filled, so it keeps
 * the layout's own content.
 */
package com.obsalia.gamecommunity.ui.holder_call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.IHolderCall;

import java.util.Map;

public class CHolderCallListFollowHotThreads implements IHolderCall {

    public CHolderCallListFollowHotThreads(Context associatedContext) {
        m_associatedContext = associatedContext;
    }

    @Override
    public void renderView(View convertView, CViewAdapter viewAdapter, int position) {

        // Position 0 is left as inflated. Every other row needs a map with int resource IDs under
        // itemNotify and itemImage, because casting a missing value to int throws
        // NullPointerException.
        if (position != 0) {
            CViewHolder holder = CViewHolder.get(convertView);

            Map<String, Object> mapDataContainer = (Map<String, Object>) viewAdapter.getItem(position);

            ImageView imgViewNotify = (ImageView) holder.getView(convertView, R.id.id_list_item_follow_hot_threads_notify);
            imgViewNotify.setImageResource((int) mapDataContainer.get("itemNotify"));

            ImageView imgViewImage = (ImageView) holder.getView(convertView, R.id.id_list_item_follow_hot_threads_image);
            imgViewImage.setImageResource((int) mapDataContainer.get("itemImage"));

            TextView txtViewContent = (TextView) holder.getView(convertView, R.id.id_list_item_follow_hot_threads_content);
            txtViewContent.setText((String) mapDataContainer.get("itemContent"));

        }
    }

    @Override
    public View generateConvertView(int position) {

        return ((LayoutInflater) m_associatedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_follow_hot_threads, null, false);
    }

    private Context m_associatedContext;// real instance not copy

}
