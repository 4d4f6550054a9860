/*
 * Click listener for a follow button that shows a short fixed-text toast through the context
 * stored at construction.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CBtnFollowClickListenerListItemRecommend implements android.view.View.OnClickListener{
    Context m_associatedContext;
    public CBtnFollowClickListenerListItemRecommend(Context context){
        m_associatedContext = context;
    }
    @Override
    public void onClick(View v) {
        // Any exception raised while building or showing the toast is caught and discarded, so the
        // click never propagates an error.
        try{
            Toast.makeText(m_associatedContext, "click follow btn", Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
//            do nothing
        }
    }
}
