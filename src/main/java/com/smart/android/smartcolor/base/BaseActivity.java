/*
 * Provides a shared activity shell for subclasses. onCreate registers the activity with MyApp,
 * sets the window to lay out in screen and hides the action bar, then installs activity_base,
 * which has a title text, share and back buttons around a FrameLayout content area. The
 * setContentView overrides put a subclass's layout inside that FrameLayout instead of replacing
 * the shell, so setupViews must run before any subclass content is set. Back-button taps and the
 * hardware back key both go through onBackward, which subclasses may override.
 */
package com.smart.android.smartcolor.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;

public class BaseActivity extends AppCompatActivity {

    private TextView mTitleTextView;
    private FrameLayout mContentLayout;
    protected Button mSharebButton, mBackwardbButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with MyApp pairs with MyApp.finishActivity(this) in onBackward, so the
        // activity is closed through the same app-level registry.
        MyApp.getInstance().addActivity(this);
        hideVirtualButtons();//隐藏虚拟按键
        setupViews();
    }

    /**
     * 隐藏虚拟按键
     */
    private void hideVirtualButtons() {
        // Passing the same value as both flags and mask turns on FLAG_LAYOUT_IN_SCREEN and leaves
        // every other window flag as it was.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) actionBar.hide();
    }

    /**
     * 初始化基础视图
     */
    private void setupViews(){
        // Calls super directly because this class's own setContentView overrides write into
        // mContentLayout, which is still null at this point.
        super.setContentView(R.layout.activity_base);

        //标题
        mTitleTextView = findViewById(R.id.text_title);
        //内容区域
        mContentLayout = findViewById(R.id.layout_content);
        //分享按钮
        mSharebButton = findViewById(R.id.btn_share);
        //返回按钮
        mBackwardbButton = findViewById(R.id.btn_back);
        // The back button's clicks go through NoDoubleClickListener, whose onNoDoubleClick hook
        // calls onBackward.
        mBackwardbButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackward();
            }
        });
    }

    /**
     * 显示分享按钮，带文字
     * @param text 文字内容
     * @param visible 是否显示
     */
    protected void showShareView(String text, boolean visible) {
        if (mSharebButton != null) {
            if (visible) {
                mSharebButton.setText(text);
                mSharebButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space reserved in the layout.
                mSharebButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 显示分享按钮，带图片
     * @param resId 图片内容
     * @param visible 是否显示
     */
    protected void showShareView(int resId, boolean visible) {
        if (mSharebButton != null) {
            if (visible) {
                // Clears any text left by an earlier showShareView(String, boolean) call, so only
                // the image shows.
                mSharebButton.setText(null);
                mSharebButton.setBackgroundResource(resId);
                mSharebButton.setVisibility(View.VISIBLE);
            } else {
                mSharebButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 显示后退按钮，带文字
     * @param text 文字内容
     * @param visible 是否显示
     */
    protected void showBackwardView(String text, boolean visible) {
        if (mBackwardbButton != null) {
            if (visible) {
                mBackwardbButton.setText(text);
                mBackwardbButton.setVisibility(View.VISIBLE);
            } else {
                mBackwardbButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the soft keyboard before finishing so it is not left open when the activity closes;
     * subclasses override this to change what back does.
     */
    protected void onBackward() {
        KeyboardUtils.hideSoftInput(this);
        MyApp.getInstance().finishActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Makes the title visible on every call and reports it to ClassFun as a page trace; title
        // must be non-null because of toString().
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(title);
        ClassFun.getInstance().appPagesTrace(title.toString());
    }

    @Override
    public void setContentView(int layoutResId) {
        // Each overload clears the content area first, so a second call replaces the content
        // rather than stacking it. onContentChanged is called by hand because the base
        // setContentView is not called here.
        mContentLayout.removeAllViews();
        View.inflate(this, layoutResId, mContentLayout);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view, params);
        onContentChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After onBackward runs, the event is still passed to super, and the return value comes
        // from that default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //返回键
            onBackward();
        }
        return super.onKeyDown(keyCode, event);
    }
}
