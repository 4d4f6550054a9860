/*
 * Binds reply entries to list rows, each showing the author's avatar, name, message and time. The
 * adapter shares the list passed to its constructor, and setDatas and addDatas change it in place.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ReplyMeInfo;

import java.util.ArrayList;
import java.util.List;

public class ReplyMeAdapter extends BaseAdapter {
    private Context mContext;
    private final LayoutInflater mInflater;
    /**
     * The constructor replaces this empty list with its argument, so changes made here also change
     * the caller's list.
     */
    private List<ReplyMeInfo> infos = new ArrayList<>();

    public ReplyMeAdapter(Context context, List<ReplyMeInfo> infos) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.infos = infos;
    }

    /**
     * Neither this nor addDatas calls notifyDataSetChanged, so callers must refresh after changing
     * data.
     */
    public void setDatas(List<ReplyMeInfo> array) {
        infos.clear();
        infos.addAll(array);
    }

    public void addDatas(List<ReplyMeInfo> array) {
        infos.addAll(array);
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public ReplyMeInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyMeInfo data = getItem(position);
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_reply_me, null);
            holder = new ViewHolder();
            holder.iconIv = (SelectableRoundedImageView) convertView.findViewById(R.id.iconIv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);
            holder.replyTv = (TextView) convertView.findViewById(R.id.replyTv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The avatar loads as a bitmap with full disk caching and a default icon as placeholder.
        Glide.with(mContext).load(data.getAuthor_img()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_icon).into(holder.iconIv);
        holder.nameTv.setText(data.getAuth_name());
        holder.replyTv.setText(data.getMessage());
        holder.timeTv.setText(data.getDtime());
        return convertView;
    }

    class ViewHolder {

        SelectableRoundedImageView iconIv;
        TextView nameTv;
        TextView timeTv;
        TextView replyTv;

    }
}
