/*
 * Lists scripts as rows with a name, a function description and a button that hands the row's
 * script to the owning GameScriptActivity through useScript. The adapter holds that activity type
 * directly so the button can call it. setDatas and addDatas change the constructor's list and do
 * not redraw, so the caller must trigger notifyDataSetChanged.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ScriptInfo;
import com.obsalia.gamecommunity.ui.activity.GameScriptActivity;

import java.util.ArrayList;
import java.util.List;

public class GameScriptAdapter extends BaseAdapter {

    private List<ScriptInfo> infos = new ArrayList<>();
    /**
     * Typed as GameScriptActivity rather than Context because the click handler calls its
     * useScript method.
     */
    private GameScriptActivity mContext;
    private final LayoutInflater mInflater;

    public GameScriptAdapter(GameScriptActivity context, List<ScriptInfo> infos) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.infos = infos;
    }

    /**
     * Clears and refills the list shared with the caller instead of replacing the reference.
     */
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
    public ScriptInfo getItem(int i) {
        return infos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Final so that the click listener created below can capture this row's script.
        final ScriptInfo data = getItem(i);
        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_game_script, null);
            holder = new ViewHolder();
            holder.receiveTv = (TextView) view.findViewById(R.id.receiveTv);
            holder.scriptNameTv = (TextView) view.findViewById(R.id.scriptNameTv);
            holder.scriptExplainTv = (TextView) view.findViewById(R.id.scriptExplainTv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        holder.scriptNameTv.setText(data.getName());
        holder.scriptExplainTv.setText(data.getFun_explain());

        // A new listener is set on every bind and replaces the one from the row's previous use, so
        // a recycled view acts on the script it currently shows.
        holder.receiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mContext.useScript(data);

            }
        });

        return view;
    }

    class ViewHolder {
        TextView receiveTv;//使用按钮
        TextView scriptNameTv;//脚本名
        TextView scriptExplainTv;//功能说明
    }
}
