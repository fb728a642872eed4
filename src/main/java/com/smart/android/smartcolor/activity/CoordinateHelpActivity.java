/*
 * Shows the static color scheme help page with a back button.
 */
package com.smart.android.smartcolor.activity;

import android.os.Bundle;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.base.BaseActivity;

/**
 * 配色方案说明
 */
public class CoordinateHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate_help);
        setTitle("配色说明");
        showBackwardView("返回", true);
    }
}
