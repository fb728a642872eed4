// Stand-in for OptionPicker (cn.qqtheme.framework.picker): a wheel of strings; OK reports the chosen index and string.
package cn.qqtheme.framework.picker;

import android.app.Activity;

import java.util.List;

public class OptionPicker extends com.github.gzuliyujiang.wheelpicker.OptionPicker {

    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }

    public OptionPicker(Activity activity, List<String> items) {
        super(activity);
        setData(items);
    }

    public void setSelectedIndex(int index) {
        setDefaultPosition(index);
    }

    public void setCycleDisable(boolean disable) {
        wheel.setWrapSelectorWheel(!disable);
    }

    /**
     * No-op here, like the two setters below; the library's picker styles its wheel with them.
     */
    public void setDividerRatio(float ratio) {
    }

    public void setShadowColor(int color, int alpha) {
    }

    public void setTextSize(int sp) {
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        setOnOptionPickedListener((index, item) -> listener.onOptionPicked(index, String.valueOf(item)));
    }
}
