package com.obsalia.gamecommunity.utils;

import android.view.View;

/**
 * Row callbacks used by CViewAdapter: generateConvertView runs only when no view can be reused,
 * and renderView runs every time a row is shown.
 */
public interface IHolderCall {

    /**
     * 产生converView的视图内容(View Holder对象也在函数中new出来，并设置好成员变量)，如果可能，可以在convertView里面完成Listener的设置数据的配置页可以在这里完成
     * @param position
     * @return 完全加载好子control的ConverView
     */
    View generateConvertView(int position);

    /**
     * 渲染convertView显示的UI
     * @param convertView
     * @param adapter
     * @param position
     */
    void renderView(View convertView,
                    CViewAdapter adapter, int position);
}
