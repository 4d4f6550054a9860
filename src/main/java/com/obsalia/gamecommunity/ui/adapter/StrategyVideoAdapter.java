/*
 * Binds video posts to list rows. Each row shows the author's avatar and name, a title, a time,
 * read and message counts, a thumbnail and an optional tag label. The list is kept by reference,
 * so setDatas, addDatas and changeItem all change the caller's list. Only changeItem calls
 * notifyDataSetChanged; after the other two, the caller must call it. Row 0 is styled differently
 * from the rest: its headUpIv is hidden and its tag uses red instead of blue.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.VideoInfo;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频
 */
public class StrategyVideoAdapter extends BaseAdapter {

    private Context mContext;
    private final LayoutInflater mInflater;

    private List<VideoInfo> infos=new ArrayList<>();

    public StrategyVideoAdapter(Context context, List<VideoInfo> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        infos=datas;
    }

    public void setDatas(List<VideoInfo> datas) {
        infos.clear();
        infos.addAll(datas);
    }

    public void addDatas(List<VideoInfo> datas) {
        infos.addAll(datas);
    }

    /**
     * 改变单个item数据
     */
    public void changeItem(VideoInfo data, int position){
        try{
            infos.set(position, data);  // 重新赋值
        }catch (Exception e){

        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public VideoInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable once items are inserted, removed or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        VideoInfo data = getItem(position);

        // The row's views are looked up only when a row is first inflated. Recycled rows reuse the
        // holder kept in their tag.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.list_item_post_nine, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility because a recycled row may have been shown at any position.
        // Setting it in only one case would carry row 0's hidden arrow onto a reused row, or the
        // reverse.
        if (position == 0) {
            holder.headUpIv.setVisibility(View.GONE);
        } else {
            holder.headUpIv.setVisibility(View.VISIBLE);
        }

        Glide.with(mContext)
                .load(data.getAuthor_img())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_icon).into(holder.iconIv);
        holder.nameTv.setText(data.getAuthor());

        // The title prefers getSubjectSS whenever it is non-null and falls back to getSubject only
        // when it is null.
        holder.titleTv.setText(data.getSubjectSS()==null?data.getSubject():data.getSubjectSS());
        holder.timeTv.setText(data.getTimestamp());

        // The counts are turned into strings first. Passed as a bare int, setText would treat the
        // number as a string resource id.
        holder.readNumberTv.setText(String.valueOf(data.getReadNumber()));
        holder.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));

        // Unlike the avatar, the thumbnail is loaded without asBitmap, so Glide may show an
        // animated image as animated rather than as a still frame.
        Glide.with(mContext)
                .load(data.getThumbnail())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_img)
                .into(holder.thumbnailIv);

        // A missing or empty tag hides the label. Otherwise row 0 gets the red box and red text,
        // and every other row gets the blue ones. Background and colour are both reset on each
        // bind so recycled rows do not keep the wrong style.
        if (StringHelper.isEmpty(data.getTag())) {
            holder.topTv.setVisibility(View.GONE);
        } else {
            holder.topTv.setVisibility(View.VISIBLE);

            if (position == 0) {
                holder.topTv.setBackgroundResource(R.drawable.tag_red_box);
                holder.topTv.setTextColor(mContext.getResources().getColor(R.color.color_red_ff4444));
            } else {
                holder.topTv.setBackgroundResource(R.drawable.tag_blue_box);
                holder.topTv.setTextColor(mContext.getResources().getColor(R.color.color_blue_44a4f3));
            }
            holder.topTv.setText(data.getTag());
        }

        return convertView;
    }

    /**
     * Holds every child view, all looked up once in the constructor, so getView only assigns
     * content.
     */
    class ViewHolder {
        ImageView headUpIv;
        SelectableRoundedImageView iconIv;
        TextView nameTv;
        TextView timeTv;

        TextView topTv;
        TextView titleTv;
        ImageView thumbnailIv;

        TextView readNumberTv;
        ImageView readNumberIv;

        TextView messageNumberTv;
        ImageView messageNumberIv;

        public ViewHolder(View contentView) {
            headUpIv = (ImageView) contentView.findViewById(R.id.headUpIv);
            iconIv = (SelectableRoundedImageView) contentView.findViewById(R.id.iconIv);
            nameTv = (TextView) contentView.findViewById(R.id.nameTv);
            timeTv = (TextView) contentView.findViewById(R.id.timeTv);
            topTv = (TextView) contentView.findViewById(R.id.topTv);
            titleTv = (TextView) contentView.findViewById(R.id.titleTv);
            thumbnailIv = (ImageView) contentView.findViewById(R.id.thumbnailIv);
            readNumberTv = (TextView) contentView.findViewById(R.id.readNumberTv);
            readNumberIv = (ImageView) contentView.findViewById(R.id.readNumberIv);
            messageNumberTv = (TextView) contentView.findViewById(R.id.messageNumberTv);
            messageNumberIv = (ImageView) contentView.findViewById(R.id.messageNumberIv);
        }
    }
}
