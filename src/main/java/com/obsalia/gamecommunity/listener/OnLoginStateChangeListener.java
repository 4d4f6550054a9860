/*
 * Callback contract reporting a login flag together with its associated UserInfo object.
 */
package com.obsalia.gamecommunity.listener;

import com.obsalia.gamecommunity.entity.UserInfo;

public interface OnLoginStateChangeListener {
    public void onLoginStateChanger(boolean bLogin, UserInfo userInfo);
}
