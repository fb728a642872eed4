/*
 * Builds a horizontal settings row in code: a 20 dp icon, a left label, an input box and a right
 * text sharing the free width, and an arrow glyph. init and initMine set up a display row with
 * right text and an optional arrow. initItemWidthEdit switches to an input row, where the right
 * text shrinks to its content after the box. Sizes are in dp and text in sp, so the row scales
 * with screen density and font settings.
 */
package com.smart.android.smartcolor.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

// One settings row: icon, left text, then an input box or a right text, and an arrow.
public class MyOneLineView extends LinearLayout {
    private final ImageView ivIcon;
    private final TextView tvLeft;
    private final EditText etContent;
    private final TextView tvRight;
    private final TextView tvArrow;

    public MyOneLineView(Context context) {
        this(context, null);
    }

    public MyOneLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is at least 50 dp tall with 15 dp side padding, and its children are centered
        // vertically.
        setMinimumHeight(dp(50));
        setPadding(dp(15), 0, dp(15), 0);
        ivIcon = new ImageView(context);
        addView(ivIcon, new LayoutParams(dp(20), dp(20)));
        tvLeft = text(context, 15, Color.parseColor("#333333"));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(10);
        addView(tvLeft, lp);
        etContent = new EditText(context);
        // A null background removes the input's underline, so the box blends into the row.
        etContent.setBackground(null);
        etContent.setSingleLine();
        etContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The input starts hidden; only initItemWidthEdit shows it.
        etContent.setVisibility(GONE);
        // Zero width with weight 1 gives the input the free width. The right text has the same
        // weight, so when both show, the space splits evenly unless initItemWidthEdit changes it.
        addView(etContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tvRight = text(context, 14, Color.GRAY);
        tvRight.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(tvRight, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tvArrow = text(context, 20, Color.LTGRAY);
        tvArrow.setText("›");
        tvArrow.setPadding(dp(8), 0, 0, 0);
        addView(tvArrow);
    }

    private TextView text(Context context, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. For example, 15 dp at density 2.75 gives 41.25, plus 0.5 is
        // 41.75, truncated to 41.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void init(int iconRes, String textLeft) {
        // Shorthand for a display row with empty right text and the arrow shown.
        initMine(iconRes, textLeft, "", true);
    }

    public void initMine(int iconRes, String textLeft, String textRight, boolean showArrow) {
        ivIcon.setImageResource(iconRes);
        tvLeft.setText(textLeft);
        etContent.setVisibility(GONE);
        // The right text gets its weight back, undoing the wrap-content width an input row sets,
        // so one row can switch between the two modes.
        tvRight.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tvRight.setText(textRight);
        showArrow(showArrow);
    }

    /**
     * Row with an input box after the left text; the right text (empty at first) follows the box.
     */
    public void initItemWidthEdit(int iconRes, String textLeft, String hint) {
        ivIcon.setImageResource(iconRes);
        tvLeft.setText(textLeft);
        etContent.setHint(hint);
        etContent.setVisibility(VISIBLE);
        // Wrap-content width on the right text leaves the input box the free width.
        tvRight.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvRight.setText("");
        showArrow(false);
    }

    public void setRightText(String text) {
        tvRight.setText(text);
    }

    public void setRightTextColor(int colorRes) {
        // Takes a color resource id, not a color value, and resolves it against the view's
        // context.
        tvRight.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void showArrow(boolean show) {
        tvArrow.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A tap anywhere on the row but the input box calls listener; the row's tag becomes tag.
     */
    public void setOnRootClickListener(OnClickListener listener, int tag) {
        // The int is stored as a boxed Integer tag, so one shared listener can read it to tell
        // rows apart.
        setTag(tag);
        setOnClickListener(listener);
    }

    public String getEditContent() {
        // Returns an empty string when nothing has been typed.
        return etContent.getText().toString();
    }

    public void setEditContent(String content) {
        etContent.setText(content);
    }
}
