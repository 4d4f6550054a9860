/*
 * Describes one reply to the user: the author's name and avatar, the message and its time, the
 * post's subject, subject id and URL, and the video type and URL. It has only getters and setters
 * apart from toString.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 回复我的信息
 */
public class ReplyMeInfo {
    private String auth_name;
    private String author_img;
    private String message;
    private String dtime;
    private String subject;
    private String subject_id;
    private String post_url;
    /**
     * An int with no range check. It reads 0 until it is set.
     */
    private int videoType;
    private String videoUrl;
    /**
     * Has a setter but no getter; toString is the only place the value is read.
     */
    private boolean collection;

    public String getAuth_name() {
        return auth_name;
    }

    public void setAuth_name(String auth_name) {
        this.auth_name = auth_name;
    }

    public String getAuthor_img() {
        return author_img;
    }

    public void setAuthor_img(String author_img) {
        this.author_img = author_img;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDtime() {
        return dtime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject_id() {
        return subject_id;
    }

    public void setSubject_id(String subject_id) {
        this.subject_id = subject_id;
    }

    public String getPost_url() {
        return post_url;
    }

    public void setPost_url(String post_url) {
        this.post_url = post_url;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    @Override
    public String toString() {
        // Lists all ten fields. Strings are wrapped in single quotes and unset ones print as null.
        // For example, a reply with only message "hi" set gives auth_name='null', message='hi',
        // videoType=0 and collection=false.
        return "ReplyMeInfo{" +
                "auth_name='" + auth_name + '\'' +
                ", author_img='" + author_img + '\'' +
                ", message='" + message + '\'' +
                ", dtime='" + dtime + '\'' +
                ", subject='" + subject + '\'' +
                ", subject_id='" + subject_id + '\'' +
                ", post_url='" + post_url + '\'' +
                ", videoType=" + videoType +
                ", videoUrl='" + videoUrl + '\'' +
                ", collection=" + collection +
                '}';
    }
}
