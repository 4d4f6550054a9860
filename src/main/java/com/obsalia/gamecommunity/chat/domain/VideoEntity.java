package com.obsalia.gamecommunity.chat.domain;

/**
 * Plain holder with public fields and no checks; duration and size carry no unit in this class, so
 * callers must agree on one.
 */
public class VideoEntity {

    public String title; // 视频标题
    public String filePath; // 文件路径
    public int ID;// 文件的ID
    public int duration;// 视频时长
    public int size;// 视频文件的大小

}
