/*
 * Renders posts as list rows whose layout depends on how many images a post has: none shows an
 * HTML-rendered text preview, one to three show that many thumbnails in a shared strip. The first
 * row is styled apart, with its top view hidden and its tag in red, while later rows show the top
 * view and a blue tag. Data comes in through setDatas, addDatas and changeItem, which all change
 * the list passed to the constructor; only changeItem redraws, so after the other two the caller
 * must call notifyDataSetChanged. Images load through bindImage, and each row caches its views in
 * a ViewHolder.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class GameDetailAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list, so setDatas and addDatas change that
     * same list object.
     */
    private List<PostInfo> infos = new ArrayList<>();
    private Context mContext;
    private final LayoutInflater mInflater;

    public GameDetailAdapter(Context context, List<PostInfo> infos) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.infos = infos;
    }

    /**
     * Clears and refills the existing list rather than replacing the reference, so the list shared
     * with the caller stays current; no redraw happens here.
     */
    public void setDatas(List<PostInfo> datas) {
        infos.clear();
        infos.addAll(datas);
    }

    /**
     * Appends, for example a further page of posts; like setDatas it does not notify the ListView.
     */
    public void addDatas(List<PostInfo> datas) {
        infos.addAll(datas);
    }

    /**
     * An out-of-range position is swallowed by the catch, yet notifyDataSetChanged still runs, so
     * every call triggers a rebind.
     */
    public void changeItem(PostInfo info, int position) {
        try {
            infos.set(position, info);
        } catch (Exception e) {

        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public PostInfo getItem(int i) {
        return infos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final PostInfo data = getItem(i);

        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_game_detail, null);
            holder = new ViewHolder();
            holder.headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            holder.titleTv = (TextView) view.findViewById(R.id.titleTv);
            holder.imgsLl = (LinearLayout) view.findViewById(R.id.imgsLl);
            holder.img1Iv = (ImageView) view.findViewById(R.id.img1Iv);
            holder.img2Iv = (ImageView) view.findViewById(R.id.img2Iv);
            holder.img3Iv = (ImageView) view.findViewById(R.id.img3Iv);
            holder.contentTv = (TextView) view.findViewById(R.id.contentTv);
            holder.timeTv = (TextView) view.findViewById(R.id.timeTv);
            holder.readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            holder.messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
            holder.tagTv = (TextView) view.findViewById(R.id.tagTv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Position 0 is a special leading row: the top view is hidden there and shown everywhere
        // else, and both branches set it because the view may be a recycled row.
        if (i == 0) {
            holder.headUpIv.setVisibility(View.GONE);
        } else {
            holder.headUpIv.setVisibility(View.VISIBLE);
        }
        holder.titleTv.setText(data.getSubject());


        // The image count picks the row layout. Example: 2 images shows slots 1 and 2, leaves slot
        // 3 INVISIBLE and hides the text preview. Only the counts 0 to 3 have a case.
        int imgSize = data.getImgs().size();
        switch (imgSize) {
            case 0:
                holder.imgsLl.setVisibility(View.GONE);
                // With no images, the preview is parsed as HTML so its markup shows as styled
                // text; an empty preview hides the text view.
                if (!StringHelper.isEmpty(data.getPreview())) {
                    holder.contentTv.setVisibility(View.VISIBLE);
                    holder.contentTv.setText(Html.fromHtml(data.getPreview()));
                } else {
                    holder.contentTv.setVisibility(View.GONE);
                }
                break;
            case 1:
                holder.imgsLl.setVisibility(View.VISIBLE);
                holder.contentTv.setVisibility(View.GONE);
                holder.img1Iv.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the empty slots' layout space in the strip.
                holder.img2Iv.setVisibility(View.INVISIBLE);
                holder.img3Iv.setVisibility(View.INVISIBLE);

                bindImage(data.getImgs().get(0), holder.img1Iv);
                break;
            case 2:
                holder.imgsLl.setVisibility(View.VISIBLE);
                holder.contentTv.setVisibility(View.GONE);
                holder.img1Iv.setVisibility(View.VISIBLE);
                holder.img2Iv.setVisibility(View.VISIBLE);
                holder.img3Iv.setVisibility(View.INVISIBLE);

                bindImage(data.getImgs().get(0), holder.img1Iv);
                bindImage(data.getImgs().get(1), holder.img2Iv);
                break;
            case 3:
                holder.imgsLl.setVisibility(View.VISIBLE);
                holder.contentTv.setVisibility(View.GONE);
                holder.img1Iv.setVisibility(View.VISIBLE);
                holder.img2Iv.setVisibility(View.VISIBLE);
                holder.img3Iv.setVisibility(View.VISIBLE);

                bindImage(data.getImgs().get(0), holder.img1Iv);
                bindImage(data.getImgs().get(1), holder.img2Iv);
                bindImage(data.getImgs().get(2), holder.img3Iv);
                break;
        }


        if (StringHelper.isEmpty(data.getTag())) {
            holder.tagTv.setVisibility(View.GONE);
        } else {
            holder.tagTv.setVisibility(View.VISIBLE);
            holder.tagTv.setText(data.getTag());


            // The tag colour follows the same position-0 rule as the top view: red box and text on
            // the first row, blue on every other row.
            if (i==0){
                holder.tagTv.setBackgroundResource(R.drawable.tag_red_box);
                holder.tagTv.setTextColor(mContext.getResources().getColor(R.color.color_red_ff4444));
            }else {
                holder.tagTv.setBackgroundResource(R.drawable.tag_blue_box);
                holder.tagTv.setTextColor(mContext.getResources().getColor(R.color.color_blue_44a4f3));
            }
        }



        // Counts go through String.valueOf because setText with an int would be read as a string
        // resource id.
        holder.readNumberTv.setText(String.valueOf(data.getReadNumber()));
        holder.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));
        holder.timeTv.setText(data.getTimestamp());

        return view;
    }

    class ViewHolder {
        ImageView headUpIv;
        TextView titleTv;//标题
        LinearLayout imgsLl;
        ImageView img1Iv;
        ImageView img2Iv;
        ImageView img3Iv;
        TextView contentTv;//内容
        TextView timeTv;
        TextView readNumberTv;
        TextView messageNumberTv;
        TextView tagTv;
    }

    /**
     * asBitmap decodes the source as a still bitmap, so an animated image shows a single frame;
     * all cache variants are kept on disk, and the default image shows until the load completes.
     */
    private void bindImage(String url, ImageView iv) {
        Glide.with(mContext)
                .load(url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_img)
                .into(iv);
    }
}
