/*
 * Paints the TextView's background with one GradientDrawable kept for the view's lifetime, so
 * later colour and stroke calls change that same drawable and then redraw the view.
 */
package com.smart.android.smartcolor.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// A colour swatch: a filled TextView with a border whose colour can be changed.
public class TextViewBorder extends AppCompatTextView {
    private final GradientDrawable shape = new GradientDrawable();

    public TextViewBorder(Context context) {
        this(context, null);
    }

    public TextViewBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setColor(Color.TRANSPARENT);
        setBackground(shape);
    }

    public void setWithBackgroundColor(int color) {
        shape.setColor(color);
        invalidate();
    }

    public void setWithStrokeColor(int color) {
        // The stroke is 2 dp rounded to whole pixels: density 3 gives 6.5, cast to 6 px, and
        // density 1.5 gives 3.5, cast to 3 px.
        shape.setStroke((int) (2 * getResources().getDisplayMetrics().density + 0.5f), color);
        invalidate();
    }
}
