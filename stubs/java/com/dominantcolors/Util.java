// Stand-in for Util (com.dominantcolors): black or white text, whichever reads better on a background colour.
package com.dominantcolors;

import android.graphics.Color;

public class Util {
    public static int getTextColorForBackground(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma > 150 ? Color.BLACK : Color.WHITE;
    }
}
