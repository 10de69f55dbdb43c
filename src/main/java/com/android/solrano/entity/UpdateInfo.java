/*
 * Carries an app's name, a numeric version, a version string and a description through plain
 * getters and setters; it does no parsing or comparison of versions itself.
 */
package com.android.solrano.entity;

public class UpdateInfo {
    private String AppName;
    private int VersionNum;
    private String AppVersion;
    private String Desc;

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public int getVersionNum() {
        return VersionNum;
    }

    public void setVersionNum(int versionNum) {
        VersionNum = versionNum;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }
}
