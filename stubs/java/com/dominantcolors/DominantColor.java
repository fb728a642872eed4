// Stand-in for DominantColor (com.dominantcolors): one dominant colour and its share of the picture in percent.
package com.dominantcolors;

public class DominantColor {
    public final int color;
    public final float percentage;

    public DominantColor(int color, float percentage) {
        this.color = color;
        this.percentage = percentage;
    }
}
