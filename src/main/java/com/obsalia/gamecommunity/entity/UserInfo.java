/*
 * Holds the logged-in user's profile: ids, names, avatar, contact fields, favourite and point
 * counts, and the URLs of the user's favourites, points, posts and replies. It is rebuilt from the
 * stored "userInfo" JSON each time it is parsed, and most fields are plain getters and setters.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 用户信息：登录后由 JsonHelper.jsonUserInfo 从保存的 userInfo JSON 解析而来
 */
public class UserInfo {
    private String uid;
    // 登录信息里没有 sid，也没有人设置它：读出为空串，请求头和签名里不会出现 "null"
    private String sid = "";
    private String userName;
    private String nickName;
    private String userAvatar;
    /**
     * email and phone have setters but no getters, so nothing can read them back through this
     * class.
     */
    private String email;
    private String phone;
    /**
     * Kept as a String. App parses it with Integer.parseInt into the KEEP_NUMBER preference, and
     * only when it is non-empty, so "12" stores 12 while an empty value leaves the stored count
     * unchanged.
     */
    private String collectNum;
    private String pointsNum;
    private String collectUrl;
    private String pointsUrl;
    private String postUrl;
    private String replyUrl;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCollectNum() {
        return collectNum;
    }

    public void setCollectNum(String collectNum) {
        this.collectNum = collectNum;
    }

    public String getPointsNum() {
        return pointsNum;
    }

    public void setPointsNum(String pointsNum) {
        this.pointsNum = pointsNum;
    }

    public String getCollectUrl() {
        return collectUrl;
    }

    public void setCollectUrl(String collectUrl) {
        this.collectUrl = collectUrl;
    }

    public String getPointsUrl() {
        return pointsUrl;
    }

    public void setPointsUrl(String pointsUrl) {
        this.pointsUrl = pointsUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getReplyUrl() {
        return replyUrl;
    }

    public void setReplyUrl(String replyUrl) {
        this.replyUrl = replyUrl;
    }
}
