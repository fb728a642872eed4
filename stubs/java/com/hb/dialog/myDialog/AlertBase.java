// Part of the stand-in for the hb dialogs (com.hb.dialog.myDialog): the alert box MyAlertDialog and MyAlertInputDialog share.
package com.hb.dialog.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class AlertBase<T extends AlertBase<T>> {

    protected final Context context;
    protected final Dialog dialog;
    protected final LinearLayout body;
    private final TextView title, msg, negative, positive;
    private final boolean positiveDismisses;

    AlertBase(Context context, boolean positiveDismisses) {
        this.context = context;
        this.positiveDismisses = positiveDismisses;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        body.setBackgroundColor(Color.WHITE);
        title = text(18, Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        msg = text(15, Color.DKGRAY);
        negative = text(16, Color.GRAY);
        positive = text(16, 0xFF0099CC);
        body.addView(title);
        body.addView(msg);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(negative, new LinearLayout.LayoutParams(0, pad * 3, 1));
        buttons.addView(positive, new LinearLayout.LayoutParams(0, pad * 3, 1));
        body.addView(buttons);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(body);
    }

    private TextView text(int sp, int color) {
        TextView t = new TextView(context);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setVisibility(View.GONE);
        return t;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T builder() {
        return self();
    }

    public T setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return self();
    }

    public T setMsg(String text) {
        msg.setText(text);
        msg.setVisibility(View.VISIBLE);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    public T setPositiveButton(String text, View.OnClickListener listener) {
        positive.setText(text);
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(v -> {
            if (positiveDismisses) dialog.dismiss();
            if (listener != null) listener.onClick(v);
        });
        return self();
    }

    public T setNegativeButton(String text, View.OnClickListener listener) {
        negative.setText(text);
        negative.setVisibility(View.VISIBLE);
        negative.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(v);
        });
        return self();
    }

    public void show() {
        if (positive.getVisibility() == View.GONE && negative.getVisibility() == View.GONE) setPositiveButton("确定", null);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85), -2);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
