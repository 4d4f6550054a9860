/*
 * Fills a recommendation row from a map. generateConvertView inflates the row through the
 * fragment's Context. renderView reads the map for the adapter position, shows or hides four
 * corner dividers, sets the icon, title and description, and attaches a click handler to the
 * follow button that only shows a toast. The fragment must be attached when either method runs,
 * since both go through its getContext().
 */
package com.obsalia.gamecommunity.ui.holder_call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.IHolderCall;

import java.util.Map;

public class CHolderCallListFollowRecommend implements IHolderCall {

    public CHolderCallListFollowRecommend(BaseFragment associatedFragment) {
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

        // Each of the four show*Divider keys must hold a Boolean, because unboxing a missing one
        // throws. INVISIBLE rather than GONE keeps the divider's space, so rows stay the same size
        // whichever corners show.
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



        RelativeLayout relativeLayoutFollow = (RelativeLayout) holder.getView(convertView, R.id.id_layout_btn_image_text);
        // A fresh listener is set on every render and replaces whatever the recycled row had
        // before, so each row has exactly one handler.
        relativeLayoutFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(m_associatedFragment.getContext(), "Click Follow", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public View generateConvertView(int position) {

        // Inflating with a null root means the row's top-level layout_* attributes are not turned
        // into LayoutParams here.
        return ((LayoutInflater) m_associatedFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_follow_recommend, null, false);
    }

    private BaseFragment m_associatedFragment;// real instance not copy

}
