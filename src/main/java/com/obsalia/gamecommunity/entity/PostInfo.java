/*
 * Describes one post both as a row of the xUtils table post and as a Parcelable that can pass
 * between Android components. Most fields carry @Column and map to a column of that name, with tid
 * as the primary key. imgs and the three spannable fields are not mapped. writeToParcel writes 27
 * values and the Parcel constructor reads them back in the same order, so the two must always be
 * edited together. The spannable fields hold rendered text and are neither stored nor parcelled,
 * so they must be rebuilt after either round trip.
 */
package com.obsalia.gamecommunity.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Description 实体类
 * 用来存储post信息
 */
@Table(name = "post")
public class PostInfo implements Parcelable {
    /**
     * isId makes tid the primary key, but its column is named id rather than tid, so queries on
     * the table must use the column name id.
     */
    @Column(isId = true, name = "id")
    private String tid;
    @Column(name = "subject")
    private String subject;
    @Column(name = "ctype")
    private int ctype;
    @Column(name = "videoType")
    private int videoType;
    @Column(name = "tag")
    private String tag;
    @Column(name = "isTop")
    private int isTop;
    private List<String> imgs;
    @Column(name = "viewType")
    private int viewType;
    @Column(name = "preview")
    private String preview;
    @Column(name = "postUrl")
    private String postUrl;
    @Column(name = "timestamp")
    private String timestamp;
    @Column(name = "readNumber")
    private int readNumber;
    @Column(name = "messageNumber")
    private int messageNumber;
    @Column(name = "videoThumbnail")
    private String videoThumbnail;
    @Column(name = "videoUrl")
    private String videoUrl;
    @Column(name = "videoId")
    private String videoId;
    @Column(name = "videoNickname")
    private String videoNickname;
    @Column(name = "videoAvatar")
    private String videoAvatar;
    @Column(name = "name")
    private String name;
    @Column(name = "icon")
    private String icon;
    @Column(name = "pkg")
    private String pkg;
    @Column(name = "fid")
    private String fid;
    @Column(name = "gameUrl")
    private String gameUrl;
    @Column(name = "gameFollowLabel")
    private String gameFollowLabel;
    @Column(name = "gameFollowNum")
    private String gameFollowNum;
    @Column(name = "gameAnnouncement")
    private String gameAnnouncement;
    @Column(name = "postSize")
    private String postSize;

    //不需要存储在数据库中
    private SpannableStringBuilder subjectSS;
    /**
     * Like subjectSS and nameSS, this field is also left out of writeToParcel, so a copy rebuilt
     * from a Parcel has all three null.
     */
    private SpannableStringBuilder previewSS;
    private SpannableStringBuilder nameSS;



    /**
     * 图片帖子内容
     */
    @Column(name = "detailImgs")
    private String detailImgs;
    /**
     * httpUrl and detailImgs are stored columns but are not written to the Parcel, so an
     * unparcelled copy has both null even when the sender had values.
     */
    @Column(name = "httpUrl")
    private String httpUrl;

    /**
     * Creates an empty instance with every int 0 and every reference null, to be filled through
     * the setters. The Parcel constructor is protected, so this is the only public way to create a
     * PostInfo apart from CREATOR.
     */
    public PostInfo(){

    }

    /**
     * Returns 0 because no field is a file descriptor, which is the only special content this
     * method reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes is the wire format. The Parcel constructor reads the same 27
     * values in the same sequence, so adding or moving one write without the matching read shifts
     * every later value into the wrong field or type. flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tid);
        dest.writeString(this.subject);
        dest.writeInt(this.ctype);
        dest.writeInt(this.videoType);
        dest.writeString(this.tag);
        dest.writeInt(this.isTop);
        // A null list is written as a length of -1, which createStringArrayList turns back into
        // null rather than an empty list.
        dest.writeStringList(this.imgs);
        dest.writeInt(this.viewType);
        dest.writeString(this.preview);
        dest.writeString(this.postUrl);
        dest.writeString(this.timestamp);
        dest.writeInt(this.readNumber);
        dest.writeInt(this.messageNumber);
        dest.writeString(this.videoThumbnail);
        dest.writeString(this.videoUrl);
        dest.writeString(this.videoId);
        dest.writeString(this.videoNickname);
        dest.writeString(this.videoAvatar);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.pkg);
        dest.writeString(this.fid);
        dest.writeString(this.gameUrl);
        dest.writeString(this.gameFollowLabel);
        dest.writeString(this.gameFollowNum);
        dest.writeString(this.gameAnnouncement);
        dest.writeString(this.postSize);

    }

    /**
     * Reads in exactly the order writeToParcel writes. A String comes back null when null was
     * written, and each int returns its written value, including the default 0.
     */
    protected PostInfo(Parcel in) {
        this.tid = in.readString();
        this.subject = in.readString();
        this.ctype = in.readInt();
        this.videoType = in.readInt();
        this.tag = in.readString();
        this.isTop = in.readInt();
        // Builds a new ArrayList, so the rebuilt object does not share the sender's list object.
        this.imgs = in.createStringArrayList();
        this.viewType = in.readInt();
        this.preview = in.readString();
        this.postUrl = in.readString();
        this.timestamp = in.readString();
        this.readNumber = in.readInt();
        this.messageNumber = in.readInt();
        this.videoThumbnail = in.readString();
        this.videoUrl = in.readString();
        this.videoId = in.readString();
        this.videoNickname = in.readString();
        this.videoAvatar = in.readString();
        this.name = in.readString();
        this.icon = in.readString();
        this.pkg = in.readString();
        this.fid = in.readString();
        this.gameUrl = in.readString();
        this.gameFollowLabel = in.readString();
        this.gameFollowNum = in.readString();
        this.gameAnnouncement = in.readString();
        this.postSize = in.readString();

    }

    /**
     * Android finds this field by the name CREATOR to rebuild PostInfo objects from parcels, for
     * example Intent extras. createFromParcel delegates to the protected constructor, and newArray
     * only allocates an array of null slots.
     */
    public static final Parcelable.Creator<PostInfo> CREATOR = new Parcelable.Creator<PostInfo>() {
        @Override
        public PostInfo createFromParcel(Parcel source) {
            return new PostInfo(source);
        }

        @Override
        public PostInfo[] newArray(int size) {
            return new PostInfo[size];
        }
    };

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public List<String> getImgs() {
        return imgs;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in
     * getImgs and in any parcel written afterwards.
     */
    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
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

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoNickname() {
        return videoNickname;
    }

    public void setVideoNickname(String videoNickname) {
        this.videoNickname = videoNickname;
    }

    public String getVideoAvatar() {
        return videoAvatar;
    }

    public void setVideoAvatar(String videoAvatar) {
        this.videoAvatar = videoAvatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public String getGameFollowLabel() {
        return gameFollowLabel;
    }

    public void setGameFollowLabel(String gameFollowLabel) {
        this.gameFollowLabel = gameFollowLabel;
    }

    public String getGameFollowNum() {
        return gameFollowNum;
    }

    public void setGameFollowNum(String gameFollowNum) {
        this.gameFollowNum = gameFollowNum;
    }

    public String getGameAnnouncement() {
        return gameAnnouncement;
    }

    public void setGameAnnouncement(String gameAnnouncement) {
        this.gameAnnouncement = gameAnnouncement;
    }

    public String getPostSize() {
        return postSize;
    }

    public void setPostSize(String postSize) {
        this.postSize = postSize;
    }

    /**
     * The spannable accessors only hold what a caller set. Nothing in this class builds subjectSS
     * from subject, previewSS from preview or nameSS from name.
     */
    public SpannableStringBuilder getSubjectSS() {
        return subjectSS;
    }

    public void setSubjectSS(SpannableStringBuilder subjectSS) {
        this.subjectSS = subjectSS;
    }

    public SpannableStringBuilder getPreviewSS() {
        return previewSS;
    }

    public void setPreviewSS(SpannableStringBuilder previewSS) {
        this.previewSS = previewSS;
    }

    public SpannableStringBuilder getNameSS() {
        return nameSS;
    }

    public void setNameSS(SpannableStringBuilder nameSS) {
        this.nameSS = nameSS;
    }

    /**
     * detailImgs is a single String column, while imgs is a List that is not stored, so the class
     * keeps two separate image holders and no method here copies one into the other.
     */
    public String getDetailImgs() {
        return detailImgs;
    }

    public void setDetailImgs(String detailImgs) {
        this.detailImgs = detailImgs;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * Builds a one-line debugging string by concatenation. Null fields print as the text null,
     * imgs prints through the list's own toString, and the spannable fields are not included.
     */
    @Override
    public String toString() {
        return "PostInfo{" +
                "tid='" + tid + '\'' +
                ", subject='" + subject + '\'' +
                ", ctype=" + ctype +
                ", videoType=" + videoType +
                ", tag='" + tag + '\'' +
                ", isTop=" + isTop +
                ", imgs=" + imgs +
                ", viewType=" + viewType +
                ", postUrl='" + postUrl + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", readNumber=" + readNumber +
                ", messageNumber=" + messageNumber +
                ", videoThumbnail='" + videoThumbnail + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoId='" + videoId + '\'' +
                ", videoNickname='" + videoNickname + '\'' +
                ", videoAvatar='" + videoAvatar + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", pkg='" + pkg + '\'' +
                ", fid='" + fid + '\'' +
                ", gameUrl='" + gameUrl + '\'' +
                ", gameFollowLabel='" + gameFollowLabel + '\'' +
                ", gameFollowNum='" + gameFollowNum + '\'' +
                ", gameAnnouncement='" + gameAnnouncement + '\'' +
                '}';
    }
}
