/*
 * Callback contract that passes the CEnumInfoType value of a selected strategy tab.
 */
package com.obsalia.gamecommunity.listener;

import com.obsalia.gamecommunity.utils.CEnumInfoType;

public interface OnSelectTabForStrategyListener {
    public void onSelectTabForStrategy(CEnumInfoType type);
}
