/*
 * Collects the server endpoints the app calls, plus two helpers that decide how a link is opened.
 * Most endpoints are App's host url joined with a fixed path. All of them are computed once, when
 * the class is first loaded. isAppHost tells whether a link points to that same host, and
 * openOutside hands other links to the system.
 */
package com.obsalia.gamecommunity.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obsalia.gamecommunity.App;

public class UrlHelper {
    /**
     * Fixed addresses for the release and test servers; the endpoints below are built from
     * App.getHostUrl(), not from these fields.
     */
    public static final String HOST_URL = "https://app.community.example/v3";//正式
    public static final String HOST_DEBUG_URL = "http://app-debug.community.example/v3";//测试服

    public static final String SERVICE_URL = "https://static.meiqia.com/dist/standalone.html?eid=YOUR_MEIQIA_EID";//客服


    /**
     * Evaluated when the class loads, so App must already be set up, and a host change made later
     * is not reflected in these constants.
     */
    public static final String STRATEGY_CONF_URL = App.getInstance().getHostUrl() + "/obsalia/infoconf";//攻略中心所需要的配置数据
    public static final String STRATEGY_GIFT_ALL_URL = App.getInstance().getHostUrl() + "/obsalia/infogift";//礼包列表
    public static final String STRATEGY_GIFT_MY_URL = App.getInstance().getHostUrl() + "/obsalia/infomygift";//礼包列表
    public static final String GAME_GIFT_URL = App.getInstance().getHostUrl() + "/obsalia/gamegift";//游戏礼包
    public static final String GAME_SCRIPT_URL = App.getInstance().getHostUrl() + "/obsalia/gamescript";//游戏脚本
    public static final String SEARCH_URL = App.getInstance().getHostUrl() + "/obsalia/infostrategysearch";//搜索
    public static final String LOGIN_URL = App.getInstance().getHostUrl() + "/user/login";//登陆
    public static final String REGISTER_URL = App.getInstance().getHostUrl() + "/user/register";//注册
    public static final String GUILD_URL = App.getInstance().getHostUrl() + "/sociaty/index";//公会页面
    public static final String USER_INFO_URL = App.getInstance().getHostUrl() + "/user/info";//个人主页
    /**
     * Ends in "?fid=", so callers append the fid value directly; SEND_MY_POST_URL is the same path
     * without the query.
     */
    public static final String SEND_POST_URL = App.getInstance().getHostUrl() + "/thread/creat?fid=";//我要发帖第一步
    public static final String ADD_FOLLOWED_URL = App.getInstance().getHostUrl() + "/obsalia/folgame";//攻略中心勾选所关注的游戏
    public static final String FEED_BACK_URL = App.getInstance().getHostUrl() + "/obsalia/feedback";//意见反馈
    public static final String COLLECT_POST_URL = App.getInstance().getHostUrl() + "/obsalia/collectpost";//收藏或者取消收藏
    public static final String GET_GIFT_URL = App.getInstance().getHostUrl() + "/obsalia/giftget";//游戏圈中领取礼包

    /**
     * Already carries the query k=thread, so any extra parameters must be joined with & rather
     * than ?.
     */
    public static final String SEND_PIC_FOR_POST = App.getInstance().getHostUrl() + "/upload/file?k=thread";//我要发帖上传图片
    public static final String SEND_MY_POST_URL = App.getInstance().getHostUrl() + "/thread/creat";//我要发帖

    public static final String DELETE_GROUP_URL = App.getInstance().getHostUrl() + "/obsalia/delgroupmember";//友盟版社群删除自己的添加

    public static final String CHECK_UPDATE_URL = App.getInstance().getHostUrl() + "/obsalia/checkupdate";//更新

    /**
     * Ends in "?", ready for the caller's query string.
     */
    public static final String DOWNLOAD_OTHER_GAME_WEB = App.getInstance().getHostUrl() + "/page/gamedown?";//下载其他游戏


    public static final String HOT_RECOMMEND_THREAD = App.getInstance().getHostUrl() + "/obsalia/inforecommendsdefault";//推荐攻略的热门
    public static final String SEARCH_RECOMMEND_THREAD = App.getInstance().getHostUrl() + "/obsalia/inforecommendsresult";//推荐攻略的搜索
    public static final String HOT_VIDEO = App.getInstance().getHostUrl() + "/obsalia/infovideosdefault";//视频攻略的热门
    public static final String SEARCH_VIDEO = App.getInstance().getHostUrl() + "/obsalia/infovideosresult";//视频攻略的搜索
    public static final String HOT_RAIDERS = App.getInstance().getHostUrl() + "/obsalia/infostrategysdefault";//图文攻略的热门
    public static final String SEARCH_RAIDERS = App.getInstance().getHostUrl() + "/obsalia/infostrategysresult";//图文攻略的搜索
    public static final String HOT_FOLLOW = App.getInstance().getHostUrl() + "/obsalia/folsdefault";//我的关注的热门
    public static final String SEARCH_FOLLOW = App.getInstance().getHostUrl() + "/obsalia/folsresult";//我的关注的搜索
    public static final String GET_FOLLOWED_STATE_URL = App.getInstance().getHostUrl() + "/game/checkfolgame";//游戏圈获取关注也未关注状态
    public static final String GET_UNFOLLOW_RANDOM = App.getInstance().getHostUrl() + "/obsalia/random2fol";//刷新最热游戏随机数

    public static final String GET_GROUP_DETAIL_FOR_ID = App.getInstance().getHostUrl() + "/game/getgamebygid";//根据id获取群
    public static final String EDIT_NICK_NAME_URL = App.getInstance().getHostUrl() + "/user/upuinfo";//修改昵称


    public static final String GET_GROUP_DETAIL_INFO_URL = App.getInstance().getHostUrl() + "/obsalia/getgroupuserinfo";//得到群详情信息


    //启动提示
    public static final String SPLASH_INFO = App.getInstance().getHostUrl() + "/obsalia/splashscreen";//启动提示

    //闪屏
    public static final String SPLASH_TAG_URL = App.getInstance().getHostUrl() + "/obsalia/splashtag";//闪屏
    public static final String SPLASH_TAG_SAVE_URL = App.getInstance().getHostUrl() + "/obsalia/splashtagsave";//闪屏

    /**
     * 地址是否属于应用自己的服务器（协议、主机与端口都相同）
     */
    public static boolean isAppHost(String url) {
        // Scheme and host are compared case-insensitively and the port exactly. getPort() is -1
        // when no port is written, so a link with the same scheme and host and no port matches.
        // The same link over http, or with an explicit default port, does not.
        Uri uri = Uri.parse(url);
        Uri host = Uri.parse(App.getInstance().getHostUrl());
        // A link with no host, such as a relative path, never counts as the app host.
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase(host.getHost())
                && host.getScheme().equalsIgnoreCase(uri.getScheme()) && uri.getPort() == host.getPort();
    }

    /**
     * 应用服务器之外的地址交给系统打开，不在带桥接和请求头的WebView里加载；没有能打开它的应用时不做什么
     */
    public static void openOutside(Context context, String url) {
        try {
            // The intent carries no new-task flag, so the context passed in should be an Activity.
            // When no app can open the link, the exception is printed and nothing opens.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
