/*
 * Pairs a favourited PostInfo with its time. dtime has a setter but no getter, so it can be stored
 * but never read back through this class.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 收藏信息：收藏的帖子及收藏时间
 */
public class KeepInfo {
    private PostInfo postInfo;
    private String time;
    private String dtime;

    public PostInfo getPostInfo() {
        return postInfo;
    }

    public void setPostInfo(PostInfo postInfo) {
        this.postInfo = postInfo;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }
}
