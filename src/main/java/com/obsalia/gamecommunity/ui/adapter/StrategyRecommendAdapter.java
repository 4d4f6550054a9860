/*
 * Feeds a ListView of posts in four layouts, chosen per row from the post's server view type: text
 * only, one image, three images, or video. getItemViewType maps view types 0, 1, 3 and 9 to
 * indices 0 to 3. getView uses that index to pick the layout and its holder class, and to reuse a
 * recycled row. Rows share position-based styling: the first row hides its head-up image and shows
 * a red tag, while other rows show the image and a blue tag. The game entry area in the three
 * non-video layouts opens GameDetailActivity and records a click statistic. The list is the
 * caller's own, and setDatas and addDatas change it without notifying the view.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.easeui.utils.CyUtils;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.activity.GameDetailActivity;
import com.obsalia.gamecommunity.utils.StatisticsUtil;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrategyRecommendAdapter extends BaseAdapter {

    /**
     * Indices must run from 0 to 3 because getViewTypeCount returns 4, and ListView needs every
     * type below that count. ITEM_THREE and ITEM_NINE are 2 and 3 even though they stand for
     * server view types 3 and 9.
     */
    private final static int ITEM_ZERO = 0;
    private final static int ITEM_ONE = 1;
    private final static int ITEM_THREE = 2;
    private final static int ITEM_NINE = 3;

    /**
     * The constructor replaces this empty list with the caller's reference, so changes here appear
     * in the caller's list and the other way round.
     */
    private List<PostInfo> infos = new ArrayList<PostInfo>();
    private Context mContext;
    private final LayoutInflater mInflater;
    /**
     * When false, the game entry row moduleRl is hidden in the zero, one and three layouts, so no
     * detail click is possible there.
     */
    private boolean showDetailEntry = false;//显示游戏详情页入口

    public StrategyRecommendAdapter(Context context, List<PostInfo> infos, boolean showDetailEntry) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.infos = infos;
        this.showDetailEntry = showDetailEntry;
    }

    /**
     * Replaces the contents without notifyDataSetChanged, so the caller must redraw. Passing the
     * list the adapter already holds clears it first and leaves it empty.
     */
    public void setDatas(List<PostInfo> datas) {
        this.infos.clear();
        this.infos.addAll(datas);
    }

    /**
     * Appends for paging and leaves notifying the view to the caller.
     */
    public void addDatas(List<PostInfo> datas) {
        this.infos.addAll(datas);
    }

    /**
     * An out-of-range position makes set throw; the exception is logged and the list is left as it
     * was, but notifyDataSetChanged still runs.
     */
    public void changeItem(PostInfo info, int position) {
        try {
            this.infos.set(position, info);
        } catch (Exception e) {
            e.printStackTrace();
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
    public int getViewTypeCount() {
        // Must equal the number of ITEM_ constants, because ListView keeps a recycle pool for each
        // type index below this count.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to ITEM_ZERO for any server view type other than 0, 1, 3 or 9. It does the
        // same when reading the item throws, for example at a position past the end.
        int type = ITEM_ZERO;
        try {
            PostInfo data = getItem(position);
            // For example, a post with view type 3 gets index 2 and the three-image layout, and
            // view type 9 gets index 3 and the video layout.
            if (data.getViewType() == 0) {
                type = ITEM_ZERO;
            } else if (data.getViewType() == 1) {
                type = ITEM_ONE;
            } else if (data.getViewType() == 3) {
                type = ITEM_THREE;
            } else if (data.getViewType() == 9) {
                type = ITEM_NINE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift whenever the list contents change.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final PostInfo data = getItem(i);

        // CyUtils.saveString is called, with the post name as key and the icon as value, only when
        // CyUtils.hasString is false for that name.
        if (!CyUtils.hasString(mContext, data.getName())) {
            CyUtils.saveString(mContext, data.getName(), data.getIcon());
        }

        // ListView only hands back a convertView built for the same type index, which is why each
        // case can cast the tag to its own holder class.
        int viewType = getItemViewType(i);
        switch (viewType) {
            case ITEM_ZERO:
                final ViewHolderZero holderZero;
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item_post_zero, null);
                    holderZero = new ViewHolderZero(view);
                    view.setTag(holderZero);
                } else {
                    holderZero = (ViewHolderZero) view.getTag();
                }

                // Every row except position 0 shows the head-up image.
                setHeadUpView(holderZero.headUpIv, i);

                Glide.with(mContext).load(data.getIcon())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon).into(holderZero.iconIv);
                // Each text prefers its SS variant when that is non-null and otherwise falls back
                // to the plain field.
                holderZero.nameTv.setText(null == data.getNameSS() ? data.getName() : data.getNameSS());
                holderZero.desTv.setText(null == data.getSubjectSS() ? data.getSubject() : data.getSubjectSS());
                holderZero.timeTv.setText(data.getTimestamp());
                // Tag colour depends on position: row 0 gets the red style, every other row the
                // blue one.
                setTag(holderZero.topTv, data.getTag(), i);
                holderZero.readNumberTv.setText(String.valueOf(data.getReadNumber()));
                holderZero.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));

                // Visibility is set on every bind, not only at inflate, because recycled rows keep
                // their last state.
                holderZero.moduleRl.setVisibility(showDetailEntry?View.VISIBLE:View.GONE);
                // The listener captures this bind's data, so a recycled row opens the game for the
                // post it now shows.
                holderZero.moduleRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goGameDetailActivity(data);
                    }
                });
                break;
            case ITEM_ONE:
                final ViewHolderOne holderOne;
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item_post_one, null);
                    holderOne = new ViewHolderOne(view);
                    view.setTag(holderOne);
                } else {
                    holderOne = (ViewHolderOne) view.getTag();
                }

                setHeadUpView(holderOne.headUpIv, i);

                Glide.with(mContext).load(data.getIcon())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon).into(holderOne.iconIv);
                holderOne.nameTv.setText(null == data.getNameSS() ? data.getName() : data.getNameSS());
                holderOne.contentTv.setText(null == data.getPreviewSS() ? data.getPreview() : data.getPreviewSS());
                setTag(holderOne.topTv, data.getTag(), i);
                // This layout expects at least one image URL; an empty getImgs list throws here.
                String url_one = data.getImgs().get(0);
                Glide.with(mContext).load(url_one)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_img).into(holderOne.imgIv);
                holderOne.desTv.setText(null == data.getSubjectSS() ? data.getSubject() : data.getSubjectSS());
                holderOne.timeTv.setText(data.getTimestamp());
                holderOne.readNumberTv.setText(String.valueOf(data.getReadNumber()));
                holderOne.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));

                holderOne.moduleRl.setVisibility(showDetailEntry?View.VISIBLE:View.GONE);
                holderOne.moduleRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goGameDetailActivity(data);
                    }
                });
                break;
            case ITEM_THREE:
                final ViewHolderThree holderThree;
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item_post_three, null);
                    holderThree = new ViewHolderThree(view);
                    view.setTag(holderThree);
                } else {
                    holderThree = (ViewHolderThree) view.getTag();
                }

                setHeadUpView(holderThree.headUpIv, i);

                Glide.with(mContext).load(data.getIcon())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon).into(holderThree.iconIv);
                holderThree.nameTv.setText(null == data.getNameSS() ? data.getName() : data.getNameSS());
                holderThree.desTv.setText(null == data.getSubjectSS() ? data.getSubject() : data.getSubjectSS());
                holderThree.timeTv.setText(data.getTimestamp());
                setTag(holderThree.topTv, data.getTag(), i);
                // Reads indexes 0, 1 and 2, so a post of view type 3 must carry at least three
                // image URLs.
                String url1 = data.getImgs().get(0);
                Glide.with(mContext).load(url1)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_img).into(holderThree.img1Iv);
                String url2 = data.getImgs().get(1);
                Glide.with(mContext).load(url2)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_img).into(holderThree.img2Iv);
                String url3 = data.getImgs().get(2);
                Glide.with(mContext).load(url3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_img).into(holderThree.img3Iv);
                holderThree.readNumberTv.setText(String.valueOf(data.getReadNumber()));
                holderThree.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));

                holderThree.moduleRl.setVisibility(showDetailEntry?View.VISIBLE:View.GONE);
                holderThree.moduleRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goGameDetailActivity(data);
                    }
                });
                break;
            case ITEM_NINE:
                final ViewHolderNine holderNine;
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item_post_nine, null);
                    holderNine = new ViewHolderNine(view);
                    view.setTag(holderNine);
                } else {
                    holderNine = (ViewHolderNine) view.getTag();
                }

                setHeadUpView(holderNine.headUpIv, i);

                // Video posts take the avatar, nickname and thumbnail from the video fields rather
                // than from icon and name.
                Glide.with(mContext).load(data.getVideoAvatar()).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon).into(holderNine.iconIv);
                holderNine.nameTv.setText(data.getVideoNickname());
                holderNine.titleTv.setText(null == data.getSubjectSS() ? data.getSubject() : data.getSubjectSS());
                holderNine.timeTv.setText(data.getTimestamp());
                setTag(holderNine.topTv, data.getTag(), i);
                Glide.with(mContext).load(data.getVideoThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_img).into(holderNine.thumbnailIv);
                holderNine.readNumberTv.setText(String.valueOf(data.getReadNumber()));
                holderNine.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));
                break;
        }

        return view;
    }

    /**
     * Both branches set visibility, so a row recycled from position 0 shows the image again and a
     * row moved to position 0 hides it.
     */
    private void setHeadUpView(ImageView headUpView, int position) {
        if (position == 0) {
            headUpView.setVisibility(View.GONE);
        } else {
            headUpView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the text-only layout's views, found once at inflate and reused through the view tag.
     */
    private class ViewHolderZero {
        ImageView headUpIv;
        RelativeLayout moduleRl;
        ImageView iconIv;
        TextView nameTv;
        TextView topTv;
        TextView timeTv;
        TextView desTv;
        TextView readNumberTv;
        TextView messageNumberTv;

        ViewHolderZero(View view) {
            headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            moduleRl = (RelativeLayout) view.findViewById(R.id.moduleRl);
            iconIv = (ImageView) view.findViewById(R.id.iconIv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            topTv = (TextView) view.findViewById(R.id.topTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            desTv = (TextView) view.findViewById(R.id.desTv);
            readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
        }
    }

    /**
     * Holds the one-image layout's views, including the contentTv preview and the single imgIv.
     */
    private class ViewHolderOne {
        ImageView headUpIv;
        RelativeLayout moduleRl;
        ImageView iconIv;
        TextView nameTv;
        TextView timeTv;
        TextView topTv;
        TextView desTv;
        TextView contentTv;
        ImageView imgIv;
        TextView readNumberTv;
        TextView messageNumberTv;

        ViewHolderOne(View view) {
            headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            moduleRl = (RelativeLayout) view.findViewById(R.id.moduleRl);
            iconIv = (ImageView) view.findViewById(R.id.iconIv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            topTv = (TextView) view.findViewById(R.id.topTv);
            desTv = (TextView) view.findViewById(R.id.desTv);
            contentTv = (TextView) view.findViewById(R.id.contentTv);
            imgIv = (ImageView) view.findViewById(R.id.imgIv);
            readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
        }
    }

    /**
     * Holds the three-image layout's views; the three image views are filled in order from indexes
     * 0 to 2 of getImgs.
     */
    private class ViewHolderThree {
        ImageView headUpIv;
        RelativeLayout moduleRl;
        ImageView iconIv;
        TextView nameTv;
        TextView timeTv;
        TextView topTv;
        TextView desTv;
        ImageView img1Iv;
        ImageView img2Iv;
        ImageView img3Iv;
        TextView readNumberTv;
        TextView messageNumberTv;

        ViewHolderThree(View view) {
            headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            moduleRl = (RelativeLayout) view.findViewById(R.id.moduleRl);
            iconIv = (ImageView) view.findViewById(R.id.iconIv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            topTv = (TextView) view.findViewById(R.id.topTv);
            desTv = (TextView) view.findViewById(R.id.desTv);
            img1Iv = (ImageView) view.findViewById(R.id.img1Iv);
            img2Iv = (ImageView) view.findViewById(R.id.img2Iv);
            img3Iv = (ImageView) view.findViewById(R.id.img3Iv);
            readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
        }
    }

    /**
     * Holds the video layout's views; iconIv is a SelectableRoundedImageView and receives the
     * avatar as a bitmap.
     */
    private class ViewHolderNine {
        ImageView headUpIv;
        RelativeLayout moduleRl;
        SelectableRoundedImageView iconIv;
        TextView nameTv;
        TextView timeTv;
        TextView topTv;
        TextView titleTv;
        ImageView thumbnailIv;
        RelativeLayout imgRl;
        TextView readNumberTv;
        TextView messageNumberTv;

        ViewHolderNine(View view) {
            headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            moduleRl = (RelativeLayout) view.findViewById(R.id.moduleRl);
            iconIv = (SelectableRoundedImageView) view.findViewById(R.id.iconIv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            topTv = (TextView) view.findViewById(R.id.topTv);
            titleTv = (TextView) view.findViewById(R.id.titleTv);
            thumbnailIv = (ImageView) view.findViewById(R.id.thumbnailIv);
            imgRl = (RelativeLayout) view.findViewById(R.id.imgRl);
            readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
        }
    }

    /**
     * An empty tag hides the label. Otherwise the label is shown and styled by position, and both
     * the background and the text colour are set each time so a recycled row drops its earlier
     * style.
     */
    private void setTag(TextView textView, String tag, int position) {
        if (StringHelper.isEmpty(tag)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            if (position == 0) {
                textView.setBackgroundResource(R.drawable.tag_red_box);
                textView.setTextColor(mContext.getResources().getColor(R.color.color_red_ff4444));
            } else {
                textView.setBackgroundResource(R.drawable.tag_blue_box);
                textView.setTextColor(mContext.getResources().getColor(R.color.color_blue_44a4f3));
            }
            textView.setText(tag);
        }
    }

    //goto game detail activity
    private void goGameDetailActivity(final PostInfo data) {
        // A null post only shows the empty-data toast and records no statistic.
        if (data == null) {
            Toast.makeText(mContext, mContext.getString(R.string.notice_empty_data), Toast.LENGTH_SHORT).show();
            return;
        }
        // The statistic is sent after the activity starts, with the post's name stored under the
        // key sectionName.
        mContext.startActivity(GameDetailActivity.newInstance(mContext, data));
        //statistics
        Map<String,String> map = new HashMap<String,String>();
        map.put("sectionName",data.getName());
        StatisticsUtil.staticsMapInfo(mContext,StatisticsUtil.EVENT_ID_CLICKTHREADSECTION, map);
    }
}
