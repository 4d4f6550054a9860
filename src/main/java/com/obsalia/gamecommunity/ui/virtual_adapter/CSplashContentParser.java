/*
 * Turns the splash description JSON into per-screen records in two steps. parseSplashContent reads
 * the root play_mode and version, plus each entry of the screens array, into a ContentValues row
 * whose keys match the screensInfo columns. parseSplashContentInfo then converts such rows into
 * CSplashInfo objects. The String overload chains both steps, while the List overload is also used
 * directly on rows read back from the database, so both sources share one conversion. Integer
 * codes for play mode, gesture, action and screen type become enum constants by ordinal, with a
 * default when the code is out of range.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:根据服务器传回来的欢迎页的信息进行解析
 */
public class CSplashContentParser
{
    /**
     * 将字符串解析，提取每个节目的属性到对应的ContentValues
     */
    public List<ContentValues> parseSplashContent(String strInfo)
    {
        // A JSONException at any point stops parsing, and the rows built so far are returned,
        // possibly none; the error is only logged.
        List<ContentValues> listRet = new ArrayList<ContentValues>();
        try
        {
            /*↓......获取第1层json对象信息......*/
            JSONObject jsonObjectRoot = new JSONObject(strInfo);                      //外部的json数据
            // play_mode and version sit at the root but are copied into every screen row, so each
            // stored row carries its own version.
            int iPlayMode = jsonObjectRoot.getInt("play_mode");
            String strVersion = jsonObjectRoot.getString("version");

            JSONArray jsonArray = jsonObjectRoot.getJSONArray("screens");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObjectScreen = (JSONObject) jsonArray.opt(i);
                /*↓......获取第２层json对象信息......*/
                int iIndex = jsonObjectScreen.getInt("index");
                // Every key read here is required: getInt and getString throw JSONException when a
                // key is missing or cannot be converted, which ends the loop at that screen.
                int iGesture = jsonObjectScreen.getInt("gesture");
                int iKeepTime = jsonObjectScreen.getInt("keep_time");
                int iAction = jsonObjectScreen.getInt("action");
                String strActionValue = jsonObjectScreen.getString("action_value");
                String strActionParam = jsonObjectScreen.getString("action_param");

                int iScreenType = jsonObjectScreen.getInt("screen_type");
                String strScreenContent = jsonObjectScreen.getString("screen_content");
                String strScreenParam = jsonObjectScreen.getString("screen_content_param");
                ContentValues contentValues = new ContentValues();
                contentValues.put("version",strVersion);
                contentValues.put("play_mode",iPlayMode);
                contentValues.put("screen_index",iIndex);
                contentValues.put("gesture",iGesture);
                contentValues.put("keep_time",iKeepTime);
                contentValues.put("action",iAction);
                contentValues.put("action_value",strActionValue);
                contentValues.put("action_param",strActionParam);
                contentValues.put("screen_type",iScreenType);
                contentValues.put("screen_content",strScreenContent);
                contentValues.put("screen_content_param",strScreenParam);
                // The save location starts empty and is filled only after the image is downloaded
                // and verified; empty values keep a row out of the database.
                contentValues.put("save_folder","");
                contentValues.put("save_name","");
                listRet.add(contentValues);


            }

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return listRet;
    }
    /**
     * desc:根据外部的信息进行信息的分析
     */

    public List<CSplashInfo> parseSplashContentInfo(String strInfo)
    {
        // Builds the rows first, so a malformed string gives the same partial or empty list.
        List<ContentValues> listContentValues = parseSplashContent(strInfo);
        return parseSplashContentInfo(listContentValues);
    }

    public List<CSplashInfo> parseSplashContentInfo(List<ContentValues> listContentValues)
    {
        List<CSplashInfo> listRet = new  ArrayList<CSplashInfo>();
        for(int iLoop = 0;iLoop < listContentValues.size();iLoop++)
        {
            ContentValues contentValues = listContentValues.get(iLoop);
            String strVersion = contentValues.getAsString("version");
            // Each integer is unboxed from getAsInteger, so a row missing one of these keys throws
            // NullPointerException; rows from parseSplashContent always carry every key.
            int iPlayMode = contentValues.getAsInteger("play_mode");
            int iIndex = contentValues.getAsInteger("screen_index");
            int iGesture = contentValues.getAsInteger("gesture");
            int iKeepTime = contentValues.getAsInteger("keep_time");
            int iAction = contentValues.getAsInteger("action");
            String strActionValue = contentValues.getAsString("action_value");
            String strActionParam = contentValues.getAsString("action_param");

            int iScreenType = contentValues.getAsInteger("screen_type");
            String strScreenContent = contentValues.getAsString("screen_content");
            String strScreenParam = contentValues.getAsString("screen_content_param");

            String strSaveFolder = contentValues.getAsString("save_folder");
            String strSaveName = contentValues.getAsString("save_name");

               CSplashInfo cSplashInfo = new CSplashInfo();
            cSplashInfo.setM_strVersion(strVersion);
            // Example: play_mode 1 maps to em_loop, while 5 or -1 falls back to em_order.
            cSplashInfo.setM_emPlayMode(valueAt(CSplashInfo.em_playMode.values(), iPlayMode,
                                                CSplashInfo.em_playMode.em_order));
            cSplashInfo.setM_iIndex(iIndex);
            cSplashInfo.setM_emGesture(valueAt(CSplashInfo.em_gesture.values(), iGesture,
                                               CSplashInfo.em_gesture.em_click));
            cSplashInfo.setM_iKeepTime(iKeepTime);
            cSplashInfo.setM_emAction(valueAt(CSplashInfo.em_action.values(), iAction,
                                              CSplashInfo.em_action.em_activity));
            cSplashInfo.setM_strActionValue(strActionValue);
            cSplashInfo.setM_strActionParam(strActionParam);
            cSplashInfo.setM_emScreenType(valueAt(CSplashInfo.em_screenType.values(), iScreenType,
                                                  CSplashInfo.em_screenType.em_image));
            cSplashInfo.setM_strScreenContent(strScreenContent);
            cSplashInfo.setM_strScreenParam(strScreenParam);
            // Rows from parseSplashContent carry empty save fields here.
            cSplashInfo.setM_strSaveFolder(strSaveFolder);
            cSplashInfo.setM_strSaveName(strSaveName);
            listRet.add(cSplashInfo);
        }
        return listRet;
    }

    /**
     * Maps a numeric code to the enum constant with that ordinal, so the declaration order in
     * CSplashInfo is part of the data format; reordering an enum changes what served and stored
     * codes mean.
     */
    private static <E> E valueAt(E[] values, int index, E fallback)
    {
        if(index >= 0 && index < values.length)
        {
            return values[index];
        }
        return fallback;
    }



}
