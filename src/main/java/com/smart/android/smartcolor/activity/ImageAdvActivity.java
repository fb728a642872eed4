/*
 * Shows an image loaded from the imageUrl extra, titled with the title extra. A missing title
 * becomes an empty title rather than null.
 */
package com.smart.android.smartcolor.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ClassFun;

/**
 * 图片广告：显示传入的图片和标题
 */
public class ImageAdvActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_adv);
        setTitle(getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title"));
        showBackwardView("返回", true);
        ClassFun.getInstance().imageFromUrl((ImageView) findViewById(R.id.image_adv), getIntent().getStringExtra("imageUrl"));
    }
}
