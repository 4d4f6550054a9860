/*
 * Plain mutable record of one script entry: an int id plus the strings name, icon, detail_url,
 * save_name and fun_explain, each set and read only through its own accessor pair. No field is
 * checked or derived from another, and toString prints all six for logging.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 */

public class ScriptInfo {
    private String detail_url;
    /**
     * Because id is a primitive, an unset id reads as 0 rather than null, so a real id of 0 looks
     * the same as a missing one.
     */
    private int id;
    private String name;
    private String icon;
    private String save_name;
    private String fun_explain;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getSave_name() {
        return save_name;
    }

    public void setSave_name(String save_name) {
        this.save_name = save_name;
    }

    public String getFun_explain() {
        return fun_explain;
    }

    public void setFun_explain(String fun_explain) {
        this.fun_explain = fun_explain;
    }

    @Override
    public String toString() {
        return "ScriptInfo{" +
                "detail_url='" + detail_url + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", save_name='" + save_name + '\'' +
                ", fun_explain='" + fun_explain + '\'' +
                '}';
    }
}
