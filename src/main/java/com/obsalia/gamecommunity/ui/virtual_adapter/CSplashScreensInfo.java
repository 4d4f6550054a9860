/*
 * Holds one parsed splash description as two parallel lists, CSplashInfo objects and ContentValues
 * rows built from the same JSON, plus the play mode in a static field. prepareScreens must run
 * before updateContentValues, which copies each object's save folder and name into the row at the
 * same index.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.content.ContentValues;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CSplashScreensInfo
{
    /**
     * Static, so the last parsed play mode is shared by all instances; it keeps its previous value
     * when play_mode is missing or out of range.
     */
    public static CSplashInfo.em_playMode m_emPlayMode = CSplashInfo.em_playMode.em_order;
    /**
     * Both lists stay null until prepareScreens runs.
     */
    public List<CSplashInfo> m_listSplashInfo = null;
    public List<ContentValues> m_listContentValues = null;


    public void prepareScreens(String strInfo)
    {
        parsePlayMode(strInfo);
        CSplashContentParser cSplashContentParser = new CSplashContentParser();
        m_listContentValues = cSplashContentParser.parseSplashContent(strInfo);
        // Parsing both lists from the same string keeps index i aligned between them.
        m_listSplashInfo = cSplashContentParser.parseSplashContentInfo(strInfo);
    }

    /**
     * 传入进来的是JSON格式的
     * @param strInfo
     */
    private void parsePlayMode(String strInfo)
    {
        try
        {
            JSONObject jsonObjectRoot = new JSONObject(strInfo);                //外部的json数据
            int iPlayMode= jsonObjectRoot.getInt("play_mode");        //播放模式
            /*↓......获取播放模式......*/
            CSplashInfo.em_playMode[] playModes = CSplashInfo.em_playMode.values();
            if(iPlayMode >= 0 && iPlayMode < playModes.length)
            {
                m_emPlayMode = playModes[iPlayMode];
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 这里的原则是
     * 如果关键字段没有设置，那么对应的内容需要重写。
     * 如果不重写，那么关键字段会变成空；
     * 如果关键字段已经设置，就无需改变，不需要强制修改
     * @param listSplashInfo
     */
    public void updateContentValues(List<CSplashInfo> listSplashInfo)
    {
        // A non-empty save location overwrites the row's empty strings. Example: screen 0,
        // verified at .../splashSrc/0, gets those values in its row, while an unverified screen 1
        // keeps its empty ones.
        for(int iLoop = 0;iLoop < listSplashInfo.size();iLoop++)
        {
            CSplashInfo splashInfo = m_listSplashInfo.get(iLoop);
            ContentValues contentValues = m_listContentValues.get(iLoop);
            if(contentValues != null
               &&splashInfo != null)
            {
                String strSaveFolder = splashInfo.getM_strSaveFolder();
                String strSaveName = splashInfo.getM_strSaveName();
                if(!(strSaveFolder.isEmpty())
                   && !(strSaveName.isEmpty())
                   )
                {
                    contentValues.put("save_folder",strSaveFolder);
                    contentValues.put("save_name",strSaveName);

                }

            }

        }

    }


}
