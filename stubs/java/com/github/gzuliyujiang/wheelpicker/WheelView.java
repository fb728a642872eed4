// Part of the stand-in for WheelPicker (com.github.gzuliyujiang.wheelpicker): one wheel over a list of items.
package com.github.gzuliyujiang.wheelpicker;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A NumberPicker here, where the library's wheel is its own drawn view.
 */
public class WheelView extends NumberPicker {

    private List<?> items = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        setWrapSelectorWheel(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    void setItems(List<?> items, int position) {
        this.items = items;
        String[] names = new String[Math.max(1, items.size())];
        for (int i = 0; i < names.length; i++) names[i] = formatItem(i);
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(names.length - 1);
        setDisplayedValues(names);
        setValue(Math.max(0, Math.min(position, names.length - 1)));
    }

    public String formatItem(int position) {
        return position >= 0 && position < items.size() ? String.valueOf(items.get(position)) : "";
    }
}
