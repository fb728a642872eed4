// Stand-in for UpdateAppUtils (update): plain; keeps the link and title of the update it was last handed (tests read them) and downloads nothing.
package update;

import model.UiConfig;
import model.UpdateConfig;

public class UpdateAppUtils {

    public interface OnBtnClickListener {
        boolean onClick();
    }

    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();
    private String apkUrl, updateTitle;

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils apkUrl(String url) {
        apkUrl = url;
        return this;
    }

    public UpdateAppUtils updateTitle(String title) {
        updateTitle = title;
        return this;
    }

    public UpdateAppUtils updateContent(String content) {
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig config) {
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig config) {
        return this;
    }

    public UpdateAppUtils setCancelBtnClickListener(OnBtnClickListener listener) {
        return this;
    }

    /**
     * Does nothing; the real library shows the update dialog and downloads the APK.
     */
    public void update() {
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getUpdateTitle() {
        return updateTitle;
    }
}
