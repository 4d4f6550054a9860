/*
 * Checked-change listener for a compound button that keeps the constructing context; its handler
 * takes no action for either checked state.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Context;
import android.widget.CompoundButton;

public class CSettingsTriggerCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private Context m_associatedContext;

    public CSettingsTriggerCheckedChangeListener(Context context){
        m_associatedContext = context;
    }

    /**
     * 监听器处理函数
     *
     * @param buttonView 控件对象
     * @param isChecked  状态值
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
