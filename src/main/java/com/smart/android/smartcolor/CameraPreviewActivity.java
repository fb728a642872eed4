/*
 * Shows a camera preview. On a button tap it grabs the current preview frame as a bitmap, saves it
 * to local storage and returns its path to the caller as the ImagePath extra with RESULT_OK.
 */
package com.smart.android.smartcolor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.wanjian.preview.PreviewView;

/**
 * 拍照：相机预览，拍下的照片保存后以 ImagePath 返回
 */
public class CameraPreviewActivity extends BaseActivity {

    private PreviewView mCameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        setTitle("拍照");
        showBackwardView("返回", true);
        mCameraView = findViewById(R.id.camera_view);
        // NoDoubleClickListener drops taps that come within a second of the last one, so a burst
        // of taps saves one photo.
        findViewById(R.id.btn_takephoto).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Bitmap bitmap = mCameraView.getBitmap();
                // A null frame and a failed save both leave a null path, which shows a toast and
                // keeps the activity open. The file name carries the current milliseconds, so each
                // shot gets its own name.
                String path = bitmap == null ? null : ImageUtil.saveImageToLocal(bitmap, "camera_" + System.currentTimeMillis());
                if (path == null) {
                    ToastUtility.showShort("拍照失败");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("ImagePath", path);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(CameraPreviewActivity.this);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The preview view is told of every window focus change, passing on the same flag.
        mCameraView.onWindowFocusChanged(hasFocus);
    }
}
