/*
 * Describes one strategy-centre tab: a display name, an int type and the list URL. It has only
 * getters and setters with no validation, so type reads 0 and the strings read null until set.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 攻略中心的标签页：名称、类型（CEnumInfoType 序号）与列表地址
 */
public class StrategyTabInfo {
    private String name;
    private int type;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
