/*
 * Routes clicks from the user fragment's header views by view id. The avatar and the name open a
 * login web page only when no stored userInfo string exists. The favorites and points buttons open
 * their pages with URLs taken from the fragment's current UserInfo, and do nothing when that is
 * null.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.view.View;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.KeepActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.fragment.UserFragment;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.xutils.common.util.LogUtil;

public class CClickListenerHeadViewListUserFragment implements android.view.View.OnClickListener{

    private BaseFragment m_associatedFragment;

    public CClickListenerHeadViewListUserFragment(BaseFragment baseFragment){
        m_associatedFragment = baseFragment;
    }

    @Override
    public void onClick(View v) {
        int iCtrlId = v.getId();
        switch (iCtrlId){
            // The avatar and the name share one branch; when a saved userInfo string is present,
            // the click has no effect.
            case R.id.iv_userhead:
            case R.id.id_text_list_head_user_name:
                String userInfo = SPHelper.readString(m_associatedFragment.getContext(), "userInfo");
                if(StringHelper.isEmpty(userInfo)){
                    m_associatedFragment.getContext().startActivity(WebViewActivity.newInstance(m_associatedFragment.getContext(), m_associatedFragment.getResources().getString(R.string.dialog_yes_login), UrlHelper.LOGIN_URL));
                }
                break;
            case R.id.id_btn_user_favorite_count:
                // The cast requires the listener's fragment to be a UserFragment for these two
                // buttons, or a ClassCastException is thrown.
                UserInfo keepUserInfo = ((UserFragment)m_associatedFragment).getUserInfo();
                if(keepUserInfo != null){
                    m_associatedFragment.startActivity(KeepActivity.newInstance(m_associatedFragment.getContext(), keepUserInfo.getCollectUrl()));
                }
                break;
            case R.id.id_btn_user_integral_total:
                UserInfo pointsUserInfo = ((UserFragment)m_associatedFragment).getUserInfo();
                if(pointsUserInfo != null){
                    LogUtil.d(pointsUserInfo.toString());
                    // The page title comes from the points string resource, and the URL comes from
                    // the current user record.
                    m_associatedFragment.startActivity(WebViewActivity.newInstance(m_associatedFragment.getContext(), m_associatedFragment.getString(R.string.title_points), pointsUserInfo.getPointsUrl()));
                }
                break;
        }
    }
}
