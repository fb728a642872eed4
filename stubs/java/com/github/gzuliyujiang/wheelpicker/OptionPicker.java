// Stand-in for OptionPicker (com.github.gzuliyujiang.wheelpicker): a wheel of options; OK reports the chosen position and item.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class OptionPicker extends WheelDialog {

    public interface OnOptionPickedListener {
        void onOptionPicked(int position, Object item);
    }

    protected final WheelView wheel;
    private List<?> data = new ArrayList<>();
    private OnOptionPickedListener listener;

    public OptionPicker(Activity activity) {
        super(activity);
        wheel = addWheel();
        wheel.setItems(data, 0);
    }

    public void setData(List<?> data) {
        this.data = data;
        wheel.setItems(data, wheel.getValue());
    }

    public void setDefaultPosition(int position) {
        wheel.setItems(data, position);
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onOk() {
        int position = wheel.getValue();
        if (listener != null && position < data.size()) listener.onOptionPicked(position, data.get(position));
    }
}
