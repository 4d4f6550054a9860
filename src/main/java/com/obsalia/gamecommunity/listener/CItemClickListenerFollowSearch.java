/*
 * Handles taps on a list of posts by looking up the tapped index in the list given at
 * construction. A non-null post opens its game detail screen and then finishes the host activity,
 * while a null entry only shows a short empty-data notice.
 */
package com.obsalia.gamecommunity.listener;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.activity.GameDetailActivity;

import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class CItemClickListenerFollowSearch implements android.widget.AdapterView.OnItemClickListener {

    Fragment m_associatedFragment = null;
    List<PostInfo> mPostInfos;
    public CItemClickListenerFollowSearch(Fragment associatedFragment, List<PostInfo> postInfos) {
        m_associatedFragment = associatedFragment;
        mPostInfos = postInfos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mPostInfos directly, so this list must match the adapter's order
        // and size; an out-of-range position throws.
        PostInfo postInfo = mPostInfos.get(position);
        if (postInfo == null) {
            Toast.makeText(x.app(), m_associatedFragment.getString(R.string.notice_empty_data), Toast.LENGTH_SHORT).show();
        } else{
            LogUtil.d(postInfo.toString());
            m_associatedFragment.startActivity(GameDetailActivity.newInstance(m_associatedFragment.getContext(), postInfo));
            // The host activity is finished only after the detail screen is started, which removes
            // it from the back stack.
            m_associatedFragment.getActivity().finish();
        }

    }
}
