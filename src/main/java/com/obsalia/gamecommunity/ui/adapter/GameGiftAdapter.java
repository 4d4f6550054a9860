/*
 * Shows gift packs as list rows with a title, an end time and a content line, the latter two each
 * prefixed with a fixed label. Data comes in through setDatas and addDatas, which change the list
 * given to the constructor and do not notify the ListView, so callers must call
 * notifyDataSetChanged afterwards. Rows reuse their views through a ViewHolder stored in the view
 * tag.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.GiftInfo;

import java.util.ArrayList;
import java.util.List;

public class GameGiftAdapter extends BaseAdapter {

    /**
     * The constructor overwrites this with its argument; the adapter keeps that reference and
     * never copies it.
     */
    private List<GiftInfo> infos = new ArrayList<>();
    private Activity mContext;
    private final LayoutInflater mInflater;

    public GameGiftAdapter(Activity context, List<GiftInfo> infos) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.infos = infos;
    }

    /**
     * Clears and refills the same list object, so the caller's list sees the change too.
     */
    public void setDatas(List<GiftInfo> datas) {
        infos.clear();
        infos.addAll(datas);
    }

    public void addDatas(List<GiftInfo> datas) {
        infos.addAll(datas);
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public GiftInfo getItem(int i) {
        // No bounds check: an out-of-range index throws from List.get.
        return infos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GiftInfo data = getItem(i);
        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_game_gift, null);
            holder = new ViewHolder();
            holder.receiveTv = (TextView) view.findViewById(R.id.receiveTv);
            holder.giftNameTv = (TextView) view.findViewById(R.id.giftNameTv);
            holder.giftEndTimeTv = (TextView) view.findViewById(R.id.giftEndTimeTv);
            holder.giftContentTv = (TextView) view.findViewById(R.id.giftContentTv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // String concatenation turns a null end time or content into the text null after the
        // label.
        holder.giftEndTimeTv.setText("截止时间：" + data.getEtime());
        holder.giftContentTv.setText("礼包内容：" + data.getContent());
        holder.giftNameTv.setText(data.getTitle());


        return view;
    }

    class ViewHolder {
        TextView receiveTv;//领取按钮
        TextView giftNameTv;//礼包名
        TextView giftEndTimeTv;//截止时间
        TextView giftContentTv;//礼包内容
    }
}
