// Stand-in for UpdateAppUtils' UiConfig (model): plain, like UpdateAppUtils; takes the look of the update dialog.
package model;

public class UiConfig {

    /**
     * Every setter ignores its value; the real config stores it.
     */
    public void setUiType(String uiType) {
    }

    public void setCancelBtnText(String text) {
    }

    public void setUpdateLogoImgRes(int resId) {
    }
}
