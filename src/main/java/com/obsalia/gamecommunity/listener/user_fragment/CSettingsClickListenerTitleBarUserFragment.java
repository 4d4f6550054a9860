/*
 * Click listener for the user fragment's title bar that starts the settings activity from the
 * context supplied at construction.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obsalia.gamecommunity.ui.activity.CSettingsActivity;

public class CSettingsClickListenerTitleBarUserFragment implements android.view.View.OnClickListener {
    private Context m_associatedContext = null;

    /**
     * 构造函数
     *
     * @param context 响应监听器所在的上下文对象
     */
    public CSettingsClickListenerTitleBarUserFragment(Context context){
        m_associatedContext = context;
    }

    /**
     * 监听器触发函数
     *
     * @param view 控件对象
     */
    @Override
    public void onClick(View view) {
        // The intent does not set FLAG_ACTIVITY_NEW_TASK, so the supplied context should be an
        // Activity for startActivity to succeed.
        Intent SettingIntent = new Intent(m_associatedContext, CSettingsActivity.class);

        m_associatedContext.startActivity(SettingIntent);
    }
}
