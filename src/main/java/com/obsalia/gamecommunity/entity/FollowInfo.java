/*
 * Mutable holder that pairs a chat SDK EMGroup with an unread-message flag and two display
 * strings, time and postSize. Callers fill it through the setters and read it back. Nothing here
 * derives one field from another, and the flag stays false until it is set.
 */
package com.obsalia.gamecommunity.entity;

import com.hyphenate.chat.EMGroup;

/**
 * Description 游戏关注实体类
 */

public class FollowInfo {
    private EMGroup group;
    private boolean hasUnReadMsg;
    private String time;
    private String postSize;
    public EMGroup getGroup() {
        return group;
    }

    public void setGroup(EMGroup group) {
        this.group = group;
    }

    public boolean isHasUnReadMsg() {
        return hasUnReadMsg;
    }

    public void setHasUnReadMsg(boolean hasUnReadMsg) {
        this.hasUnReadMsg = hasUnReadMsg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPostSize() {
        return postSize;
    }

    public void setPostSize(String postSize) {
        this.postSize = postSize;
    }
}
