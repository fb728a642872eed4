/*
 * Shows one picked color from the intent as a swatch, hex text and Lab values. When a source Lab
 * value is passed too, it also shows that value and the CIEDE2000 difference between the two.
 */
package com.smart.android.smartcolor.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.colorspace.DeltaE;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;

/**
 * 颜色分析结果：显示所点的颜色，以及它与分析颜色的 Lab 和色差
 */
public class ColorAnalyseResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_analyse_result);
        setTitle("颜色详情");
        showBackwardView("返回", true);

        // A missing color extra reads as 0, and that value is shown as is.
        int color = getIntent().getIntExtra("color", 0);
        LAB source = (LAB) getIntent().getSerializableExtra("lab");
        LAB lab = ColorSpaceHelper.getInstance().Color2Lab(color);
        findViewById(R.id.view_color).setBackgroundColor(color);
        ((TextView) findViewById(R.id.text_hex)).setText(ColorSpaceHelper.getInstance().Color2String(color));
        ((TextView) findViewById(R.id.text_lab)).setText(String.format("Lab [%.2f, %.2f, %.2f]", lab.getL(), lab.getA(), lab.getB()));
        // Without a lab extra the source and difference fields stay as the layout left them. The
        // difference is taken from the source to the picked color.
        if (source != null) {
            ((TextView) findViewById(R.id.text_source)).setText(String.format("Lab [%.2f, %.2f, %.2f]", source.getL(), source.getA(), source.getB()));
            ((TextView) findViewById(R.id.text_delta)).setText(String.format("ΔE2000: %.2f", DeltaE.CIE2000Δ.calculate(source, lab)));
        }
    }
}
