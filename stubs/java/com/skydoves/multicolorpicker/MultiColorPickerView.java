// Stand-in for MultiColorPickerView (com.skydoves.multicolorpicker): shows a picture; touching moves the nearest selector and reports the pixel under it.
package com.skydoves.multicolorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.skydoves.multicolorpicker.listeners.ColorListener;

import java.util.ArrayList;
import java.util.List;

public class MultiColorPickerView extends View {

    public enum FlagMode { LAST }

    private Bitmap palette;
    private final RectF frame = new RectF();
    private final List<Drawable> selectors = new ArrayList<>();
    private final List<ColorListener> listeners = new ArrayList<>();
    private final List<PointF> points = new ArrayList<>();
    private int active = -1;
    private float selectedAlpha = 1f;

    public MultiColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Alpha of the selectors other than the one last moved. */
    public void setSelectedAlpha(float alpha) {
        selectedAlpha = alpha;
        invalidate();
    }

    public void setPaletteDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            palette = ((BitmapDrawable) drawable).getBitmap();
        } else {
            palette = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, palette.getWidth(), palette.getHeight());
            drawable.draw(new Canvas(palette));
        }
        fit();
    }

    public void addSelector(Drawable selector, ColorListener listener) {
        selectors.add(selector);
        listeners.add(listener);
        points.add(new PointF(frame.centerX(), frame.centerY()));
        active = selectors.size() - 1;
        invalidate();
    }

    /**
     * Ignored here, as is setFlagFlipable; the real view can show a flag beside the selector.
     */
    public void setFlagMode(FlagMode mode) {
    }

    public void setFlagFlipable(boolean flipable) {
    }

    private void fit() {
        if (palette == null || getWidth() == 0) return;
        float scale = Math.min((float) getWidth() / palette.getWidth(), (float) getHeight() / palette.getHeight());
        float w = palette.getWidth() * scale, h = palette.getHeight() * scale;
        frame.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        for (PointF p : points) p.set(frame.centerX(), frame.centerY());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (palette != null) canvas.drawBitmap(palette, null, frame, null);
        for (int i = 0; i < selectors.size(); i++) {
            Drawable d = selectors.get(i);
            int r = Math.max(d.getIntrinsicWidth(), 24) / 2;
            PointF p = points.get(i);
            d.setBounds((int) p.x - r, (int) p.y - r, (int) p.x + r, (int) p.y + r);
            d.setAlpha(i == active ? 255 : (int) (selectedAlpha * 255));
            d.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (palette == null || selectors.isEmpty() || frame.isEmpty()) return false;
        float x = Math.max(frame.left, Math.min(event.getX(), frame.right - 1));
        float y = Math.max(frame.top, Math.min(event.getY(), frame.bottom - 1));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float best = Float.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                float d = (float) Math.hypot(points.get(i).x - x, points.get(i).y - y);
                if (d < best) { best = d; active = i; }
            }
        }
        points.get(active).set(x, y);
        int px = (int) ((x - frame.left) * palette.getWidth() / frame.width());
        int py = (int) ((y - frame.top) * palette.getHeight() / frame.height());
        int color = palette.getPixel(Math.min(px, palette.getWidth() - 1), Math.min(py, palette.getHeight() - 1));
        listeners.get(active).onColorSelected(new ColorEnvelope(color));
        invalidate();
        return true;
    }
}
