/*
 * Plain data holder passed to download callbacks, carrying a numeric task id and a path string.
 */
package com.obsalia.gamecommunity.listener;

//下载任务完成回调监听器的数据对象
public class CDownloadTaskInfo {
    public long id;
    public String strPath;
}
