// Stand-in for DialogConfig (com.github.gzuliyujiang.dialog): the style and button colours of the wheel pickers.
package com.github.gzuliyujiang.dialog;

public class DialogConfig {

    private static int dialogStyle;
    private static DialogColor dialogColor = new DialogColor();

    public static void setDialogStyle(int style) {
        dialogStyle = style;
    }

    public static void setDialogColor(DialogColor color) {
        dialogColor = color;
    }

    public static DialogColor getDialogColor() {
        return dialogColor;
    }
}
