/*
 * Click listener that shows a short fixed-text toast through the context given at construction and
 * does no other work.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CTextViewClickListenerListHeadRecommendRefresh implements android.view.View.OnClickListener{
    private Context m_associateContext;
    public CTextViewClickListenerListHeadRecommendRefresh(Context context){
        m_associateContext = context;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(m_associateContext, "click refresh button", Toast.LENGTH_SHORT).show();
    }
}
