/*
 * Callback that delivers a data-type code, a message and a PostInfo list when data is ready.
 */
package com.obsalia.gamecommunity.utils;

import com.obsalia.gamecommunity.entity.PostInfo;

import java.util.List;

public interface IViewDataBuilderCallBack {
    void OnDataReady(int iDataType, String strMessage, List<PostInfo> listPostInfo);
}
