/*
 * Mutable holder for an update record: app name, version code and name, APK path, update content
 * text, an update type and a color version, each exposed through a getter and setter with no
 * validation.
 */
package com.smart.android.smartcolor.base;

public class UpdateInfo {
    private String mAppName;
    /**
     * The int version code is kept separately from the display name in mServerVersionName.
     */
    private int mServerVersionCode;
    private String mServerVersionName;
    private String mApkPath;
    private String mUpdateContent;
    /**
     * Any int is accepted; no range is enforced here.
     */
    private int mUpdateType;
    /**
     * Int fields read 0 and String fields read null until their setters are called.
     */
    private int mColorVersion;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public int getServerVersionCode() {
        return mServerVersionCode;
    }

    public void setServerVersionCode(int serverVersionCode) {
        mServerVersionCode = serverVersionCode;
    }

    public String getServerVersionName() {
        return mServerVersionName;
    }

    public void setServerVersionName(String serverVersionName) {
        mServerVersionName = serverVersionName;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public void setApkPath(String apkPath) {
        mApkPath = apkPath;
    }

    public String getUpdateContent() {
        return mUpdateContent;
    }

    public void setUpdateContent(String updateContent) {
        mUpdateContent = updateContent;
    }

    public int getUpdateType() {
        return mUpdateType;
    }

    public void setUpdateType(int updateType) {
        mUpdateType = updateType;
    }

    public int getColorVersion() {
        return mColorVersion;
    }

    public void setColorVersion(int colorVersion) {
        mColorVersion = colorVersion;
    }
}
