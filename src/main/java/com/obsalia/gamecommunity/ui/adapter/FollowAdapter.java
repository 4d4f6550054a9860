/*
 * Binds a list of FollowInfo entries to list rows, one per followed group, showing the group's
 * icon and name, a formatted update time, an unread-message marker and an optional post count.
 * Rows are recycled through a ViewHolder kept in each view's tag, so every bind sets each text,
 * visibility and image again. The list is held by reference and replaced wholesale through
 * setData, which also triggers a redraw.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.easeui.utils.CyUtils;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.FollowInfo;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class FollowAdapter extends BaseAdapter {


    /**
     * The constructor overwrites this with its argument, so the adapter works on the caller's list
     * object, not a copy.
     */
    private List<FollowInfo> infos = new ArrayList<>();
    private Context mContext;
    private final LayoutInflater mInflater;

    public FollowAdapter(Context context, List<FollowInfo> infos) {
        this.mContext = context;
        this.infos = infos;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Swaps in the new list and notifies, so the ListView calls getCount again and rebinds the
     * visible rows.
     */
    public void setData(List<FollowInfo> infos) {
        this.infos = infos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public FollowInfo getItem(int position) {
        // Returns null for an empty list; for any other out-of-range position List.get throws.
        return infos.size() == 0 ? null : infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the root's layout params from XML are not applied;
            // the holder caches the child lookups so recycled rows skip findViewById.
            convertView = mInflater.inflate(R.layout.list_item_follow, null);
            holder = new ViewHolder();
            holder.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
            holder.unReadMsgNumberTv = (TextView) convertView.findViewById(R.id.unReadMsgNumberTv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
            holder.updateTimeTv = (TextView) convertView.findViewById(R.id.updateTimeTv);
            holder.postSizeTv = (TextView) convertView.findViewById(R.id.postSizeTv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        FollowInfo data = getItem(position);

        String time = "";
        // Any exception while formatting the time, including one from TimeUtils, leaves the text
        // empty rather than aborting the bind.
        try {
            time = TimeUtils.getStandardDate(data.getTime()) + "\t更新";
        } catch (Exception e) {

        }
        holder.updateTimeTv.setText(time);
        if (data.isHasUnReadMsg()) {
            holder.unReadMsgNumberTv.setVisibility(View.VISIBLE);
        } else {
            holder.unReadMsgNumberTv.setVisibility(View.GONE);
        }
        // An empty post count hides the view entirely instead of showing blank text.
        String postSize = data.getPostSize();
        if (StringHelper.isEmpty(postSize)) {
            holder.postSizeTv.setVisibility(View.GONE);
        } else {
            holder.postSizeTv.setVisibility(View.VISIBLE);
            holder.postSizeTv.setText(postSize);
        }


        String groupName = data.getGroup().getGroupName();
        // The group name is also the key passed to CyUtils.readString, and its result is the
        // source Glide loads below.
        String icon = CyUtils.readString(mContext, groupName);

        // With no group name, the row shows the group id and uses the default icon as its
        // background; a recycled row's image or pending load is cleared first.
        if (!TextUtils.isEmpty(groupName)) {
            // Disk cache strategy ALL keeps both the source and the resized image on disk, and the
            // default icon shows until the load finishes.
            Glide.with(mContext).load(icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.default_icon)
                    .into(holder.iconIv);
            holder.nameTv.setText(groupName);
        } else {
            holder.nameTv.setText(data.getGroup().getGroupId());
            Glide.clear(holder.iconIv);
            holder.iconIv.setBackgroundResource(R.mipmap.default_icon);
        }


        return convertView;
    }


    class ViewHolder {
        ImageView iconIv;
        TextView unReadMsgNumberTv;
        TextView nameTv;
        TextView updateTimeTv;
        TextView postSizeTv;
    }


}
