// Stand-in for UpdateAppUtils' UpdateConfig (model): plain, like UpdateAppUtils; takes the download settings.
package model;

public class UpdateConfig {

    /**
     * Every setter ignores its value; the real config stores it for the download.
     */
    public void setShowNotification(boolean showNotification) {
    }

    public void setCheckWifi(boolean checkWifi) {
    }

    public void setForce(boolean force) {
    }

    public void setNotifyImgRes(int resId) {
    }

    public void setServerVersionCode(int versionCode) {
    }

    public void setServerVersionName(String versionName) {
    }

    public void setApkSavePath(String path) {
    }

    public void setApkSaveName(String name) {
    }
}
