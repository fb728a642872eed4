// Stand-in for KProgressHUD (com.kaopiz.kprogresshud): a progress dialog showing a label and details.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE, PIE_DETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label, details;
    private int backgroundColor = 0xCC000000, width, height, maxProgress = 100, progress;
    private Dialog dialog;
    private ProgressBar bar;
    private TextView labelView, detailsView;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        onMain(this::refresh);
        return this;
    }

    public KProgressHUD setDetailsLabel(String details) {
        this.details = details;
        onMain(this::refresh);
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public KProgressHUD setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        onMain(this::refresh);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        onMain(this::refresh);
    }

    public KProgressHUD show() {
        onMain(() -> {
            if (dialog == null) build();
            refresh();
            if (!dialog.isShowing()) dialog.show();
        });
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        onMain(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        });
    }

    private void build() {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding((int) (20 * dp), (int) (16 * dp), (int) (20 * dp), (int) (16 * dp));
        box.setMinimumWidth((int) (width * dp));
        box.setMinimumHeight((int) (height * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(10 * dp);
        box.setBackground(bg);
        if (style == Style.PIE_DETERMINATE) {
            // Draws a horizontal bar where the real library draws a pie.
            bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            box.addView(bar, new LinearLayout.LayoutParams((int) (120 * dp), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            bar = new ProgressBar(context);
            box.addView(bar);
        }
        labelView = new TextView(context);
        detailsView = new TextView(context);
        for (TextView t : new TextView[]{labelView, detailsView}) {
            t.setTextColor(Color.WHITE);
            t.setGravity(Gravity.CENTER);
            box.addView(t);
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void refresh() {
        if (dialog == null) return;
        bar.setMax(maxProgress);
        bar.setProgress(progress);
        labelView.setText(label);
        labelView.setVisibility(label == null ? TextView.GONE : TextView.VISIBLE);
        detailsView.setText(details);
        detailsView.setVisibility(details == null ? TextView.GONE : TextView.VISIBLE);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
