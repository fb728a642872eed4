// Stand-in for the camera PreviewView (com.wanjian.preview): a simulated camera whose frame is set by setFrame.
package com.wanjian.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stretches one frame, shared by every instance, over the view; when a touch lifts, it reports the
 * colour of the frame pixel beneath it, clamped to the frame's edges.
 */
public class PreviewView extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static Bitmap frame;
    private OnColorSelectedListener listener;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What the simulated camera sees. */
    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
    }

    /** The current frame, or null when the camera sees nothing. */
    public Bitmap getBitmap() {
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Empty: the simulated camera has no flash.
     */
    public void setIsOpenFlashMode(boolean open) {
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null || listener == null || getWidth() == 0 || getHeight() == 0) return true;
        int x = Math.min(frame.getWidth() - 1, Math.max(0, (int) (event.getX() * frame.getWidth() / getWidth())));
        int y = Math.min(frame.getHeight() - 1, Math.max(0, (int) (event.getY() * frame.getHeight() / getHeight())));
        if (event.getAction() == MotionEvent.ACTION_UP) listener.onColorSelected(frame.getPixel(x, y));
        return true;
    }
}
