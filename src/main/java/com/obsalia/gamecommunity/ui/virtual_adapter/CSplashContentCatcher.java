/*
 * Downloads splash-screen content in the background, records the screens that were fetched and
 * verified in a local SQLite table, and reads that table back as CSplashInfo objects.
 * prepareScreenContent starts a thread that asks CSplashInfoCatcher for the server description.
 * Only when that catcher reports a new version does the thread continue: it parses the screens
 * through m_splashScreensInfo, downloads each image-type screen into the external files directory
 * under splashSrc, and compares the file's MD5 with the screen's content parameter. Screens that
 * pass get a save folder and name, and updateSplashDataBase then copies these into the parsed rows
 * and replaces those rows into screensInfo in splash.db. getCurrentSplash is the read side, and
 * CSplashInfoCatcher also calls it to find the version to send.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsalia.gamecommunity.utils.CSqlTool;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.MD5Helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * desc:欢迎页内容处理的类
 */
public class CSplashContentCatcher
{
/**
 * Fetches images over HttpURLConnection and saves them as JPEG; getImage uses it, while
 * prepareScreenContent downloads through getHttpFile.
 */
ImageHelper m_imageHelper = null;
Context m_associatedContext = null;

 /**
  * Shared by the worker thread and updateSplashDataBase: prepareScreens fills its two parallel
  * lists, the thread fills in save locations, and updateSplashDataBase reads both lists.
  */
 CSplashScreensInfo m_splashScreensInfo = null;


 public CSplashContentCatcher(Context context)
 {
     m_imageHelper = new ImageHelper();
     m_associatedContext = context;
     m_splashScreensInfo = new CSplashScreensInfo();
 }

/**
 * 获取资源文件，下载到指定的目录和文件名
 */
private boolean getHttpFile(String strUrl,String strSaveFolder,String strSaveName)
{
    // Returns true only when the xUtils synchronous GET completed without throwing; the written
    // file is not checked here, which is why the caller verifies it by MD5 afterwards.
    boolean bGet = false;
    RequestParams requestParams = new RequestParams(strUrl);
    String strSavePath = strSaveFolder + File
            .separator + strSaveName;                                    //文件保存的路径
    requestParams.setSaveFilePath(strSavePath);          //设置文件下载保存路径

    try
    {
        // Blocks the calling thread until the download finishes, so it must run off the main
        // thread, as it does in prepareScreenContent.
        x.http()
         .getSync(requestParams, File.class);  //获取服务器数据，并保存到文件
        bGet = true;
    }
    catch(Throwable throwable)                      //捕获所有的可能异常,避免闪退
    {
        // Any failure, network errors included, is swallowed here, so bGet stays false.
        throwable.printStackTrace();
    }
    return bGet;
}

private void getImage(String strImageUrl,String strSaveFolder,String strSaveName)
{
    // DownloadImageFromNet returns null on a non-200 response or on any exception, and then
    // nothing is written.
    Bitmap bitmap = m_imageHelper.DownloadImageFromNet(strImageUrl);
    if(bitmap != null)
    {
        try
        {
            // Re-encodes the decoded bitmap as JPEG at quality 80 rather than saving the
            // downloaded bytes as received.
            m_imageHelper.saveFile(bitmap,strSaveName,strSaveFolder);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
/**
 * 对图片进行md5校验
 */

private boolean verifyPic(String strPicPath,String strMd5)
{
    boolean bReady = false;

    // A missing file counts as not ready; otherwise the file's MD5 must equal strMd5, and digests
    // that differ only in letter case still match.
    if(FileHelper.fileIsExists(strPicPath))
    {
        String strMd5Actual = MD5Helper.md5sum(strPicPath);
        if(strMd5.equalsIgnoreCase(strMd5Actual))
        {
            bReady = true;
        }
    }

    return bReady;
}
/**
 * desc:跟新欢迎页信息到数据库
 */
private void updateSplashDataBase()
{
    CSqlTool sqlTool = new CSqlTool();
    // The pieces join to "INTEGER PRIMARY KEY", so there is at most one row per screen_index. The
    // column names equal the ContentValues keys set in CSplashContentParser.parseSplashContent, so
    // renaming one side means renaming the other.
    String strSqlCreateTable = "CREATE TABLE IF NOT EXISTS screensInfo (screen_index " +
                               "INTEGER " +
             "PRIMARY" +
             " " +
             "" +
             "KEY, " +
              "version VARCHAR, " +
              "gesture INTEGER, " +
              "keep_time UNSIGNED BIG INT, " +
              "play_mode INTEGER, " +
              "action INTEGER, " +
              "action_value TEXT, " +
              "action_param TEXT, " +
              "screen_type INTEGER, " +
              "screen_content TEXT, " +
              "screen_content_param VARCHAR, " +
              "save_folder VARCHAR, " +
              "save_name VARCHAR"+" )";

    // Runs on every update; IF NOT EXISTS makes it a no-op once the table exists.
    sqlTool.execSql(m_associatedContext,"splash.db",strSqlCreateTable);
    /**
     * 存储的内容是最终经过调整后的内容，可能会有多个，也可能不存在
     * 只有已经保存到本地的内容才写入数据表
     */
    m_splashScreensInfo.updateContentValues(m_splashScreensInfo.m_listSplashInfo);
    // The call just above copies save_folder and save_name from m_listSplashInfo into the row at
    // the same position. This relies on prepareScreens having parsed both lists from one string,
    // so that index i is the same screen in both lists.
    for(int iLoop = 0;iLoop < m_splashScreensInfo.m_listContentValues.size();iLoop++)
    {
        ContentValues contentValues = m_splashScreensInfo.m_listContentValues.get(iLoop);
        String strSaveFolder = (String)contentValues.get("save_folder");
        String strSaveName = (String)contentValues.get("save_name");
        // A row keeps the parser's empty save_folder and save_name unless its image was downloaded
        // and verified, so only screens with a local file reach the table. Rows already stored
        // under other indexes are not touched.
        if(strSaveFolder != null
           && strSaveName != null
           && !strSaveFolder.isEmpty()
           && !strSaveName.isEmpty())
        {
            sqlTool.execSqlReplace(m_associatedContext,
                                   "splash.db",
                                   "screensInfo",
                                   contentValues);
        }
    }
}
/**
 * desc:下载欢迎页的内容到本地
 */
       public void prepareScreenContent()

    {

        // Runs on a new thread because catchSplashInfo and getHttpFile make blocking HTTP calls;
        // the method returns at once and gives no completion signal.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //初始化内容：
                //
                // 1:从http获得欢迎页的信息内容
                CSplashInfoCatcher splashInfoCatcher = new CSplashInfoCatcher();
                // Gets the server's content field, or the built-in sample JSON if the request
                // fails, and records whether the server's code was 1, which checkSplashUpdate then
                // reports.
                String strSplashInfo = splashInfoCatcher.catchSplashInfo(m_associatedContext);
                // 2:是否有新的版本?
                // 没有不需要更新;
                // 有则更新，走到下步骤
                if(splashInfoCatcher.checkSplashUpdate(strSplashInfo))
                {       //获得信息内容
                    // Fills the parallel CSplashInfo and ContentValues lists from the same JSON.
                    m_splashScreensInfo.prepareScreens(strSplashInfo);
                    boolean bNeedUpdate = false;
                    for(int iLoop = 0;iLoop < m_splashScreensInfo.m_listSplashInfo.size();iLoop++)
                    {
                        CSplashInfo cSplashInfo = m_splashScreensInfo.m_listSplashInfo.get(iLoop);
                        // Only em_image screens are downloaded; other types never get a save
                        // location and so never reach the database.
                        switch(cSplashInfo.getM_emScreenType())
                        {
                            case em_image:
                            {
                                // Each image is named by its screen index alone, e.g. index 0
                                // gives .../splashSrc/0 with no extension, so a later download for
                                // the same index overwrites the earlier file.
                                String strSaveFolder =
                                        m_associatedContext.getExternalFilesDir(null)
                                                           .getAbsolutePath() +
                                        File.separator +
                                        "splashSrc";
                                String strSaveName = Integer.valueOf(cSplashInfo.getM_iIndex())
                                                            .toString();
                                String strPicPath = strSaveFolder + File.separator + strSaveName;
                                getHttpFile(cSplashInfo.getM_strScreenContent(),
                                            strSaveFolder,
                                            strSaveName);
                                // The MD5 check, not the download result, decides readiness: a
                                // screen is left without a save location unless the file on disk
                                // matches screen_content_param.
                                boolean bReady = verifyPic(strPicPath,cSplashInfo.getM_strScreenParam());
                                if(bReady)
                                {
                                    cSplashInfo.setM_strSaveFolder(strSaveFolder);
                                    cSplashInfo.setM_strSaveName(strSaveName);
                                    bNeedUpdate = true;
                                }
                            }
                            break;
                            default:
                            break;
                        }
                    }

                    // The table is written only if at least one image verified; a new version with
                    // no usable image leaves the old rows in place.
                    if(bNeedUpdate)
                    {
                        updateSplashDataBase();
                    }

                }
            }
        }).start();


    }

    /**
     * desc:获得有效的欢迎页内容
     */
    public List<CSplashInfo> getCurrentSplash()
    {
        // Returns every stored row, including rows from earlier versions at indexes the latest one
        // did not overwrite; no ORDER BY is given.
        String strSqlSelect = "select * from screensInfo";
        CSqlTool cSqlTool = new CSqlTool();
        List<ContentValues> listContentValues =
                cSqlTool.execSqlResult(m_associatedContext,"splash.db",
                                       strSqlSelect,
                                       new String[0]);
        CSplashContentParser splashContentParser = new CSplashContentParser();
        // Rows go through the same converter as server JSON, because the column names match the
        // JSON-derived keys.
        return splashContentParser.parseSplashContentInfo(listContentValues);
    }


/**
 * HttpURLConnection image download plus JPEG saving, separate from the xUtils path used by
 * getHttpFile.
 */
private class ImageHelper
{
    public ImageHelper()
    {

    }

    /**
     * 从网络请求图片，返回Bitamp
     * @param url
     * @return
     */
    public Bitmap DownloadImageFromNet(String url) {
        try {
            // getImageStream yields null when the status is not 200, and decodeStream then returns
            // null; exceptions from connecting are caught below.
            Bitmap bt= BitmapFactory.decodeStream(getImageStream(url));
            if(bt!=null)
            {
                return bt;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public InputStream getImageStream(String path) throws Exception
    {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect timeout is set, to 5000 ms; no read timeout is set here.
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        // Any status other than 200, including other 2xx codes, yields null.
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * 将图片以JPEG格式保存到指定目录
     */
    public   void saveFile(Bitmap bm,String fileName,String savePath) throws IOException
    {
        if(bm != null)
        {
            // mkdir creates only the last directory level and its result is not checked; if the
            // parent is missing, the FileOutputStream below throws IOException.
            File dirFile = new File(savePath);
            if(!dirFile.exists())
            {
                dirFile.mkdir();
            }

            File myCaptureFile =new File(savePath + File.separator + fileName);
            if(myCaptureFile != null)
            {
                // Deletes any existing file first so that the new JPEG replaces it.
                myCaptureFile.delete();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            // JPEG keeps no alpha channel, so any transparency in the bitmap is lost.
            bm.compress(Bitmap.CompressFormat.JPEG,80, bos);
            bos.flush();
            bos.close();
        }
    }

    /**
     * 本地大图片
     * @param localPath
     * @return
     */
    public  Bitmap getLocalImage(String localPath)
    {
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(localPath);
    }
}
}
