/*
 * Describes one video post: ids, subject, an optionally highlighted subject, message, author,
 * thumbnail, detail URL, tag, timestamp, read and message counts, video type and URL, and a
 * collection flag. Several fields have setters only (id, pid, message, authorid, collection), so
 * they can be filled in but only toString reads them.
 */
package com.obsalia.gamecommunity.entity;

import android.text.SpannableStringBuilder;

/**
 * Description 实体类
 * 视频帖子信息；subjectSS 为搜索时关键字高亮后的标题
 */
public class VideoInfo {
    private String id;
    private String tid;
    private int pid;
    private String subject;
    /**
     * Stores the reference it is given. A caller that later changes the same builder changes what
     * getSubjectSS returns here.
     */
    private SpannableStringBuilder subjectSS;
    private String message;
    private String author;
    private String author_img;
    private String authorid;
    private String thumbnail;
    private String detailUrl;
    private String tag;
    private String timestamp;
    /**
     * readNumber and messageNumber are ints that read 0 until set. They are counts only and are
     * never checked against each other.
     */
    private int readNumber;
    private int messageNumber;
    private int videoType;
    private String videoUrl;
    private boolean collection;

    public void setId(String id) {
        this.id = id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public SpannableStringBuilder getSubjectSS() {
        return subjectSS;
    }

    public void setSubjectSS(SpannableStringBuilder subjectSS) {
        this.subjectSS = subjectSS;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor_img() {
        return author_img;
    }

    public void setAuthor_img(String author_img) {
        this.author_img = author_img;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getReadNumber() {
        return readNumber;
    }

    public void setReadNumber(int readNumber) {
        this.readNumber = readNumber;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.messageNumber = messageNumber;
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
        // Leaves out subjectSS, message, author_img and thumbnail, so two posts that differ only
        // in those fields print the same. Unset strings print as null, for example tid='null' when
        // no tid was set.
        return "VideoInfo{" +
                "id='" + id + '\'' +
                ", tid='" + tid + '\'' +
                ", pid=" + pid +
                ", subject='" + subject + '\'' +
                ", author='" + author + '\'' +
                ", authorid='" + authorid + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                ", tag='" + tag + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", readNumber=" + readNumber +
                ", messageNumber=" + messageNumber +
                ", videoType=" + videoType +
                ", videoUrl='" + videoUrl + '\'' +
                ", collection=" + collection +
                '}';
    }
}
