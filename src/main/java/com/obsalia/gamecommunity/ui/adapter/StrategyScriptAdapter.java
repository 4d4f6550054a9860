/*
 * Binds a list of script entries to list rows that show an icon, a name and a clickable text. The
 * adapter keeps the list it was given by reference, not a copy, so setDatas and addDatas change
 * the caller's list too. Neither method calls notifyDataSetChanged, so callers must call it
 * afterwards for the ListView to redraw.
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
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ScriptInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表
 */
public class StrategyScriptAdapter extends BaseAdapter {

    private Context mContext;
    private final LayoutInflater mInflater;

    private List<ScriptInfo> infos = new ArrayList<>();

    public StrategyScriptAdapter(Context context, List<ScriptInfo> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        infos = datas;
    }

    public void setDatas(List<ScriptInfo> datas) {
        infos.clear();
        infos.addAll(datas);
    }

    public void addDatas(List<ScriptInfo> datas) {
        infos.addAll(datas);
    }


    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public ScriptInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so an item's id changes whenever entries before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ScriptInfo data = getItem(position);

        // Rows are recycled. A row is inflated and its child views looked up only the first time,
        // and the holder stored in the row's tag lets later binds skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_strategy_script, null);
            holder = new ViewHolder();
            holder.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
            holder.titleTv = (TextView) convertView.findViewById(R.id.titleTv);
            holder.checkTv = (TextView) convertView.findViewById(R.id.checkTv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bind reloads the icon into the recycled ImageView. Glide's into on that view
        // replaces any earlier request for it, so a fast-scrolled row does not keep the previous
        // row's image. The placeholder shows until the load finishes.
        Glide.with(mContext)
                .load(data.getIcon())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_icon).into(holder.iconIv);
        // The name is set on every bind, so a recycled row never shows text left over from the
        // item it displayed before.
        holder.titleTv.setText(data.getName());

        holder.checkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView iconIv;
        TextView titleTv;
        TextView checkTv;
    }
}
