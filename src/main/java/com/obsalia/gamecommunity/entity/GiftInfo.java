/*
 * Carries one gift pack's fields: id, name, title, icon, platform, detail URL, usage, expiry time,
 * content and code. It has only getters and setters with no checks. GameGiftActivity passes id,
 * title, icon, detail_url, usage and code on to the gift detail screen.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 礼包信息
 */
public class GiftInfo {
    /**
     * An int here, but handed on as its decimal string. For example, 42 becomes "42" in
     * GameGiftActivity.
     */
    private int id;
    private String name;
    private String title;
    private String icon;
    private String platform;
    private String detail_url;
    private String usage;
    /**
     * Kept as the raw string from the server; nothing in this class parses it.
     */
    private String etime;
    private String content;
    private String code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getEtime() {
        return etime;
    }

    public void setEtime(String etime) {
        this.etime = etime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
