/*
 * Holds one splash screen's settings: defaults that match the parser's fallback constants, plain
 * getters and setters, and nested enums whose declaration order gives the numeric codes used in
 * the JSON and in the database. CSplashContentParser fills it, CSplashContentCatcher sets the save
 * folder and name after a verified download, and CSplashScreensInfo copies those back into rows.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

/**
 * desc:欢迎页的内容的实体
 */
public class CSplashInfo
{
    /**
     * Copied from the root of the description into every screen; CSplashInfoCatcher sends the
     * first stored screen's value to the server.
     */
    private String m_strVersion = "";                                                       //欢迎页的版本信息

    /**
     * Taken from the screen's index; it is also the primary key in screensInfo and, for images,
     * the file name under splashSrc.
     */
    private int m_iIndex = 0;

    private em_gesture m_emGesture = em_gesture.em_click;                                   //欢迎页响应的手势
    private int m_iKeepTime = 1000;                                                         //欢迎页的时间信息

    private em_action m_emAction = em_action.em_activity;                                   //欢迎页的触发动作
    private String m_strActionValue = "";                                                   //欢迎页的触发对象
    private String m_strActionParam = "";                                                   //欢迎页的触发参数
    private em_screenType m_emScreenType = em_screenType.em_image;                          //欢迎页的内容类型
    private String m_strScreenContent = "";                                                 //欢迎页的内容显示
    /**
     * For image screens, the expected MD5 of the downloaded file, compared ignoring case by
     * verifyPic.
     */
    private String m_strScreenParam = "";

    /**
     * Per-screen copy of the root play_mode; CSplashScreensInfo also keeps the latest one in a
     * static field.
     */
    private em_playMode m_emPlayMode = em_playMode.em_order;

    /**
     * Both stay empty until the image is downloaded and its digest matches; an empty value keeps
     * the screen out of screensInfo.
     */
    private String m_strSaveFolder = "";
    private String m_strSaveName = "";

    public String getM_strVersion()
    {
        return m_strVersion;
    }

    public void setM_strVersion(String m_strVersion)
    {
        this.m_strVersion = m_strVersion;
    }

    public String getM_strSaveFolder()
    {
        return m_strSaveFolder;
    }

    public void setM_strSaveFolder(String m_strSaveFolder)
    {
        this.m_strSaveFolder = m_strSaveFolder;
    }

    public String getM_strSaveName()
    {
        return m_strSaveName;
    }

    public void setM_strSaveName(String m_strSaveName)
    {
        this.m_strSaveName = m_strSaveName;
    }

    public int getM_iIndex()
    {
        return m_iIndex;
    }

    public void setM_iIndex(int m_iIndex)
    {
        this.m_iIndex = m_iIndex;
    }

    public em_gesture getM_emGesture()
    {
        return m_emGesture;
    }

    public void setM_emGesture(em_gesture m_emGesture)
    {
        this.m_emGesture = m_emGesture;
    }

    public int getM_iKeepTime()
    {
        return m_iKeepTime;
    }

    public void setM_iKeepTime(int m_iKeepTime)
    {
        this.m_iKeepTime = m_iKeepTime;
    }

    public em_action getM_emAction()
    {
        return m_emAction;
    }

    public void setM_emAction(em_action m_emAction)
    {
        this.m_emAction = m_emAction;
    }

    public String getM_strActionValue()
    {
        return m_strActionValue;
    }

    public void setM_strActionValue(String m_strActionValue)
    {
        this.m_strActionValue = m_strActionValue;
    }

    public em_screenType getM_emScreenType()
    {
        return m_emScreenType;
    }

    public void setM_emScreenType(em_screenType m_emScreenType)
    {
        this.m_emScreenType = m_emScreenType;
    }

    public String getM_strActionParam()
    {
        return m_strActionParam;
    }

    public void setM_strActionParam(String m_strActionParam)
    {
        this.m_strActionParam = m_strActionParam;
    }

    public String getM_strScreenContent()
    {
        return m_strScreenContent;
    }

    public void setM_strScreenContent(String m_strScreenContent)
    {
        this.m_strScreenContent = m_strScreenContent;
    }

    public String getM_strScreenParam()
    {
        return m_strScreenParam;
    }

    public void setM_strScreenParam(String m_strScreenParam)
    {
        this.m_strScreenParam = m_strScreenParam;
    }

    public em_playMode getM_emPlayMode()
    {
        return m_emPlayMode;
    }

    public void setM_emPlayMode(em_playMode m_emPlayMode)
    {
        this.m_emPlayMode = m_emPlayMode;
    }

    /**
     * Codes: 0 em_click, 1 em_db_click, 2 em_swipe_up; the parser turns other codes into em_click.
     */
    public enum em_gesture                                      //节目的操作手势
    {
        em_click,                                               //手势的鼠标点击
        em_db_click,
        em_swipe_up,                                            //手势的鼠标滑动
    }
    /**
     * Codes: 0 em_activity, 1 em_web; other codes fall back to em_activity.
     */
    public enum em_action                                       //节目的操作动作
    {
        em_activity,                                            //页面的跳转
        em_web                                                  //网页的网址（外链）
    }
    /**
     * Codes: 0 em_image, 1 em_txt, 2 em_url; only em_image screens are downloaded and stored.
     */
    public enum em_screenType                                   //节目单的节目类型
    {
        em_image,
        em_txt,
        em_url
    }

    /**
     * Codes: 0 em_order, 1 em_loop, 2 em_keep; other codes fall back to em_order.
     */
    public enum em_playMode                                     //欢迎页的播放模式
    {
        em_order,
        em_loop,
        em_keep
    }
}
