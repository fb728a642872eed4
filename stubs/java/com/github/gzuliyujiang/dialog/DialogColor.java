// Stand-in for DialogColor (com.github.gzuliyujiang.dialog): text colours of the pickers' cancel and OK buttons.
package com.github.gzuliyujiang.dialog;

public class DialogColor {

    private int cancelTextColor = 0xFF999999, okTextColor = 0xFF0099CC;

    public DialogColor cancelTextColor(int color) {
        cancelTextColor = color;
        return this;
    }

    public DialogColor okTextColor(int color) {
        okTextColor = color;
        return this;
    }

    public int cancelTextColor() {
        return cancelTextColor;
    }

    public int okTextColor() {
        return okTextColor;
    }
}
