// Stand-in for the camera PreviewView (com.wanjian.preview): plain; there is no camera, so no colour is reported.
package com.wanjian.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsOpenFlashMode(boolean open) {
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
    }
}
