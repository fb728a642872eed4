// Stand-in for ColorPickerView (com.shixia.colorpickerview): a hue/saturation wheel; touching reports the colour of the touched pixel.
package com.shixia.colorpickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a hue and saturation wheel sized to the view's shorter side and, on touch, reports the
 * touched pixel's colour and marks it with a ring. Pixels outside the circle stay transparent, and
 * touches on them or off the bitmap are consumed without a report.
 */
public class ColorPickerView extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap wheel;
    private float touchX = -1, touchY = -1;
    private OnColorChangeListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4);
        ring.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int size = Math.min(w, h);
        if (size <= 0) return;
        int[] px = new int[size * size];
        float r = size / 2f;
        float[] hsv = {0, 0, 1};
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - r, dy = y - r, d = Math.hypot(dx, dy);
                if (d > r) continue;
                hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                hsv[1] = (float) (d / r);
                px[y * size + x] = Color.HSVToColor(hsv);
            }
        }
        wheel = Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheel == null) return;
        canvas.drawBitmap(wheel, 0, 0, null);
        if (touchX >= 0) canvas.drawCircle(touchX, touchY, 12, ring);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wheel == null) return false;
        int x = (int) event.getX(), y = (int) event.getY();
        if (x < 0 || y < 0 || x >= wheel.getWidth() || y >= wheel.getHeight()) return true;
        int color = wheel.getPixel(x, y);
        if (Color.alpha(color) == 0) return true;
        touchX = x;
        touchY = y;
        invalidate();
        if (listener != null) listener.onColorChanged(color);
        return true;
    }
}
