// Stand-in for ColorEnvelope (com.skydoves.multicolorpicker): a picked colour as int, RGB and hex code.
package com.skydoves.multicolorpicker;

import android.graphics.Color;

public class ColorEnvelope {

    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int[] getRgb() {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /** RRGGBB without '#'. */
    public String getHtmlCode() {
        return String.format("%06x", color & 0xFFFFFF);
    }
}
