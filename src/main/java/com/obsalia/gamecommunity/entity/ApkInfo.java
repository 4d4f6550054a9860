/*
 * Holds one installed app's package name, version name, version code and an exist flag. It is a
 * plain bean with no logic: versionCode reads 0 and exist reads false until they are set.
 */
package com.obsalia.gamecommunity.entity;

/**
 * Description 实体类
 * 已安装应用的包信息
 */
public class ApkInfo {
    private String packageName;
    private String versionName;
    private int versionCode;
    private boolean exist;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
