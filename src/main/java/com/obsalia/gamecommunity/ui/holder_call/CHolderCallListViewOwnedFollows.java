/*
 * Fills one row of an owned-follows list. generateConvertView inflates the row through the
 * fragment's Context. renderView reads the map at the adapter position to set four corner
 * dividers, the icon, title, description and a count. It matches the recommendation row apart from
 * the count field and having no click handler.
 */
package com.obsalia.gamecommunity.ui.holder_call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.IHolderCall;

import java.util.Map;

public class CHolderCallListViewOwnedFollows implements IHolderCall {

    public CHolderCallListViewOwnedFollows(BaseFragment associatedFragment) {
        m_associatedFragment = associatedFragment;
    }

    @Override
    public void renderView(View convertView, CViewAdapter viewAdapter, int position) {
        CViewHolder holder = CViewHolder.get(convertView);

        Map<String, Object> mapDataContainer = (Map<String, Object>) viewAdapter.getItem(position);

        View viewDividerTopLeft = holder.getView(convertView, R.id.id_view_divider_top_left);
        View viewDividerTopRight = holder.getView(convertView, R.id.id_view_divider_top_right);
        View viewDividerBottomLeft = holder.getView(convertView, R.id.id_view_divider_bottom_left);
        View viewDividerBottomRight = holder.getView(convertView, R.id.id_view_divider_bottom_right);

        // A missing divider flag throws on unboxing. A false flag makes the divider INVISIBLE,
        // which still takes up its space.
        viewDividerTopLeft.setVisibility(((boolean) mapDataContainer.get("showTopLeftDivider")) ? View.VISIBLE : View.INVISIBLE);
        viewDividerBottomLeft.setVisibility(((boolean) mapDataContainer.get("showBottomLeftDivider")) ? View.VISIBLE : View.INVISIBLE);
        viewDividerTopRight.setVisibility(((boolean) mapDataContainer.get("showTopRightDivider")) ? View.VISIBLE : View.INVISIBLE);
        viewDividerBottomRight.setVisibility(((boolean) mapDataContainer.get("showBottomRightDivider")) ? View.VISIBLE : View.INVISIBLE);

        ImageView imageView = (ImageView) holder.getView(convertView, R.id.id_image_list_item_icon);
        imageView.setImageResource((int) mapDataContainer.get("itemImage"));

        TextView textView = (TextView) holder.getView(convertView, R.id.id_text_title);
        textView.setText((String) mapDataContainer.get("itemTitle"));

        textView = (TextView) holder.getView(convertView, R.id.id_text_item_des);
        textView.setText((String) mapDataContainer.get("itemDes"));

        // The count is turned into a String first because TextView.setText(int) would treat a bare
        // int as a string resource ID. A count of 3 shows as "3", and a missing notifyCount throws
        // NullPointerException.
        textView = (TextView) holder.getView(convertView, R.id.id_text_notify_count);
        textView.setText(((Integer) mapDataContainer.get("notifyCount")).toString());
    }

    @Override
    public View generateConvertView(int position) {

        // Needs the fragment attached, since getContext() returns null otherwise. The null root
        // leaves the row's top-level layout_* attributes unapplied.
        return ((LayoutInflater) m_associatedFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_owned_follows, null, false);
    }

    private BaseFragment m_associatedFragment;// real instance not copy

}
