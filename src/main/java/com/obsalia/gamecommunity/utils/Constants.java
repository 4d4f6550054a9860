/*
 * Shared string constants: setting and storage keys, the splash database and table names,
 * third-party share account keys, and the share targets to display.
 */
package com.obsalia.gamecommunity.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class Constants {
    public static final String UMENG_DEVICE_TOKEN = "umengDeviceToken";
    public static final String SETTING_PUSH_MSG = "settingPush";
    public static final String SETTING_AUTO_DELETE_APK = "settingAutoClean";
    public static final String SETTING_AUTO_INSTALL = "settingAutoInstall";

    public static final String KEEP_NUMBER = "keepNumber";

    public static final String SP_NAME = "GameCommunity";

    public static final String USER_INFO = "userInfo";

    public static final String SKIP_QR_NOTICE = "qrNotice";

    // 自动下载
    public static final String AUTO_DOWNLOAD_GAME = "AUTO_DOWNLOAD_GAME";

    /**
     * This is a table name, kept apart from SPLASH_DB_NAME below, which is a database file name;
     * CSqlTool's methods take the two as separate arguments.
     */
    public static final String SPLASH_TB_NAME = "screensInfo";
    public static final String SPLASH_SRC_FOLDER = "splashSrc";

    public static final String SPLASH_DB_NAME = "splash.db";

    public static final String SPLASH_TAG = "splashTag";

    /**
     * 详情页密码
     */
    public static final String DETAIL_PWD = "YOUR_DETAIL_PASSWORD";

    /**
     * 策略配置
     */
    public static final String STRATEGY_CONF = "strategyConf";

    /**
     * 下载APK任务
     */
    public static final String DOWNLOADING_APP_TASKS = "downloadingTasks";

    /**
     * 自动删除安装包设置
     */
    public static final String AUTO_DELETE_APKS = "autoDeleteApk";

    //第三方分享帐号
    public static final String QQ_APPID = "YOUR_QQ_APPID";
    public static final String QQ_APPKEY = "YOUR_QQ_APPKEY";
    public static final String SINA_APPKEY = "YOUR_SINA_APPKEY";
    public static final String SINA_APPSECRET = "YOUR_SINA_APPSECRET";
    public static final String WEI_XIN_APPID = "YOUR_WEI_XIN_APPID";
    public static final String WEI_XIN_APPSECRET ="YOUR_WEI_XIN_APPSECRET";

    //显示第三方分享平台
    public static final SHARE_MEDIA[] DISPLAY_LIST = new SHARE_MEDIA[ ]{ SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
}
