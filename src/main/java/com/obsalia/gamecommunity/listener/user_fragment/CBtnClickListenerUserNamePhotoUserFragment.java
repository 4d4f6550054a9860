/*
 * Click listener that only shows a short toast with a fixed message, using the context given at
 * construction, which must stay valid while the view can be clicked.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CBtnClickListenerUserNamePhotoUserFragment implements android.view.View.OnClickListener{
    private Context m_associateContext = null;
    public CBtnClickListenerUserNamePhotoUserFragment(Context context) {
        m_associateContext = context;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(m_associateContext, "click user name photo", Toast.LENGTH_SHORT).show();
    }
}
