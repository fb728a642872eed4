// Stand-in for UpdateAppUtils (update): plain; takes the update's settings and downloads nothing.
package update;

import model.UiConfig;
import model.UpdateConfig;

public class UpdateAppUtils {

    public interface OnBtnClickListener {
        boolean onClick();
    }

    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils apkUrl(String url) {
        return this;
    }

    public UpdateAppUtils updateTitle(String title) {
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

    public void update() {
    }
}
