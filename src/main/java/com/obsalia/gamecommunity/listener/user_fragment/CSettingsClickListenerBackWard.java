/*
 * Click listener that triggers the back action of the context given at construction.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CSettingsClickListenerBackWard implements android.view.View.OnClickListener {
    private Context m_associatedContext = null;

    public CSettingsClickListenerBackWard(Context context){
        m_associatedContext = context;
    }

    @Override
    public void onClick(View v) {
        // The stored context must be an Activity; a null context is skipped, and any other type
        // fails the cast.
        if(m_associatedContext != null){

            ((Activity) m_associatedContext).onBackPressed();
        }
    }
}
