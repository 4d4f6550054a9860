/*
 * Callback contract that receives a download's local path as a single string.
 */
package com.obsalia.gamecommunity.listener;

public interface OnDownloadCompleteListener {
    public void onDownloadComplete(String strLocalPath);
}
