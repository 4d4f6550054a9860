/*
 * Sends analytics events through MobclickAgent, adding a device id that is fetched from App and
 * cached.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.obsalia.gamecommunity.App;

import java.util.Map;

public class StatisticsUtil {
    public static String EVENT_ID_SYNCAPP = "event_count_syncApp";  //同步数据
    public static String EVENT_ID_EXITAPP = "event_count_exit";     //退出应用
    public static String EVENT_ID_STARTUP = "event_count_startUp";  //app启动
    public static String EVENT_ID_LOGIN ="event_count_login";       //登录成功

    //游戏圈
    public static String EVENT_ID_TABFOLLOW ="event_count_TabFollow";   //tab（游戏圈）
    public static String EVENT_ID_CLICKTHREADSECTION ="event_count_clickThreadSection";   ///游戏圈板块
    public static String EVENT_ID_CLICKTHREADDETAIL ="event_count_clickThreadDetail";   ///游戏圈帖子

    /**
     * Starts empty so that the first getDeviceId call fills it; it is fetched again only while the
     * value is still empty.
     */
    static String strDeviceId = new String("");

    private static String getDeviceId(){
        if(strDeviceId.isEmpty())
        {
            strDeviceId = App.getInstance().getCustomDeviceId();
        }
        return strDeviceId;
    }
    public static void staticsMapInfo(Context context,String strEventId, Map<String,String> mapInfo)
    {
        // Writes device_id into the caller's map, so the map must be mutable and non-null, and any
        // device_id already in it is overwritten.
        mapInfo.put("device_id",getDeviceId());
        //统计数据
        MobclickAgent.onEvent(context,strEventId,mapInfo);
    }
}
