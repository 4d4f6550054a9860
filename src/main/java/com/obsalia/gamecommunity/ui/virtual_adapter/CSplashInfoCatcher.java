/*
 * Fetches the splash description from the server with a synchronous xUtils POST that sends the
 * version stored in the local table. It unwraps the content field from the reply and remembers
 * whether the reply's code was 1. checkSplashUpdate only reports that flag, so its answer is
 * meaningful only after catchSplashInfo has run on the same instance.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.content.Context;

import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * desc:通过http方式从服务器得到欢迎页的信息内容
 * 并且与本地的数据库内容比较,不相同进行更替
 */
public class CSplashInfoCatcher
{
    /**
     * Set to true once a reply has code 1 and never reset.
     */
    private boolean m_newVersion = false;
    /**
     * 以本地版本请求服务器，返回欢迎页的信息内容
     */
    public String catchSplashInfo(Context context)
    {
        /**
         * 实验口子
         */
        String strInfo =
                "{\n    \"play_mode\": 0,\n    \"version\": \"889E85FEFCD9D6E6B46B663B6281E579\",\n    \"screens\": [\n      {\n        \"index\": "
                + "0,\n        \"gesture\": 0,\n        \"keep_time\": 3000,\n        \"action\": "
                + "0,\n        \"action_value\": \"GameGiftActivity\",\n        \"action_param\": \"bb\",\n        \"screen_type\": 0,\n        \"screen_content\": \"https://www.baidu.com/img/bd_logo1.png\",\n        \"screen_content_param\": \"889E85FEFCD9D6E6B46B663B6281E579\"\n      }\n   "
                + " ]\n  }";


        //后期不要忘记删除
        /**
         * 从数据库中拿到的就是请求服务器的可行版本
         */
        CSplashContentCatcher cSplashContentCatcher = new CSplashContentCatcher(context);
        // Reads the stored rows and takes the version from the first one; with an empty table an
        // empty version is sent.
        List<CSplashInfo> cSplashInfoList = cSplashContentCatcher.getCurrentSplash();
        String strVersion = "";
        if(cSplashInfoList.size() > 0)
        {
            CSplashInfo cSplashInfo = cSplashInfoList.get(0);
            strVersion = cSplashInfo.getM_strVersion();
        }
        /**
         * 通过http请求
         */

        String url = UrlHelper.SPLASH_INFO;        //网站。。。    【可以更换】
        //请求方法

        RequestParams params = new RequestParams(url);
        // The reply is expected as JSON with a code field and a content field.
        params.addBodyParameter("version", strVersion);
        //添加到请求body体内的数据
        StringHelper.addHttpHeader(context, params);
        /*
        * 返回参数约定：jsonobject的字段
            1. code:1=获取到新的更新
            2. content:更新内容，更新的时候将此获取到的内容进行解析就可以
        * */
        try
        {
            // A blocking call, run inside prepareScreenContent's worker thread. If it throws,
            // strInfo stays the built-in sample JSON and the flag stays false.
            strInfo = x.http()
                       .postSync(params, String.class);


            try
            {
                JSONObject jsonObject = new JSONObject(strInfo);
                int iCode = jsonObject.getInt("code");
                if(iCode == 1)
                {
                    m_newVersion = true;
                }
                // content is returned whatever the code is; if the reply is not JSON or lacks code
                // or content, strInfo keeps the raw reply body.
                strInfo = jsonObject.getString("content");

            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return strInfo;
    }
    /**
     * 检查欢迎页的信息是否更新
     * @return
     */

    public boolean checkSplashUpdate(String strJson)
    {
        // Ignores strJson and returns the flag set in catchSplashInfo.
        return m_newVersion;
    }

}
