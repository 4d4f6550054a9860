/*
 * Callback contract that takes a CDownloadTaskInfo carrying a download's id and path.
 */
package com.obsalia.gamecommunity.listener;

public interface IDownloadManagerComplete {
    void onDownloadComplete(CDownloadTaskInfo downloadTaskInfo);
}
