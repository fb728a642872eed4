// Part of the stand-in for WheelPicker (com.github.gzuliyujiang.wheelpicker): a bottom dialog with title, cancel/OK and a row of wheels.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.gzuliyujiang.dialog.DialogConfig;

public abstract class WheelDialog extends Dialog {

    public interface OnLinkageSelectedListener {
        void onLinkageSelected(int first, int second, int third);
    }

    /** The row of wheels; reports the positions of all wheels when one turns. */
    public static class WheelLayout extends LinearLayout {
        OnLinkageSelectedListener listener;

        WheelLayout(Context context) {
            super(context);
        }

        public void setOnLinkageSelectedListener(OnLinkageSelectedListener listener) {
            this.listener = listener;
        }
    }

    protected final WheelLayout wheels;
    private final TextView titleView;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected WheelDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        int pad = (int) (12 * c.getResources().getDisplayMetrics().density);
        TextView cancel = new TextView(c), ok = new TextView(c);
        titleView = new TextView(c);
        titleView.setGravity(Gravity.CENTER);
        cancel.setText("取消");
        cancel.setTextColor(DialogConfig.getDialogColor().cancelTextColor());
        cancel.setOnClickListener(v -> dismiss());
        ok.setText("确定");
        ok.setTextColor(DialogConfig.getDialogColor().okTextColor());
        ok.setOnClickListener(v -> {
            dismiss();
            onOk();
        });
        LinearLayout bar = new LinearLayout(c);
        bar.setPadding(pad, pad, pad, pad);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(ok);
        wheels = new WheelLayout(c);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar);
        root.addView(wheels, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    protected WheelView addWheel() {
        WheelView wheel = new WheelView(getContext());
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, -1, 1));
        return wheel;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    protected abstract void onOk();
}
