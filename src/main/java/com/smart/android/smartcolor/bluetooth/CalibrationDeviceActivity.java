/*
 * Shows whether the connected device needs calibration, starts calibration when the button is
 * pressed and reports the outcome. The screen registers itself as the calibration delegate in
 * onCreate, so result and hasWarning arrive here. A successful result closes the screen, and a
 * failed one leaves it open for another try.
 */
package com.smart.android.smartcolor.bluetooth;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ToastUtility;

/**
 * 注册后校正设备
 */
public class CalibrationDeviceActivity extends BaseActivity implements BluetoothUtils.BluetoothCalibrationDelegate {

    private View caliView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_equipment_cali);
        setTitle("校正设备");
        showBackwardView("返回", true);
        // Takes the window's root view so showStatus can find both status rows and the text under
        // one parent.
        caliView = findViewById(R.id.textcalistatus).getRootView();
        BluetoothUtils.getInstance().setBluetoothCalibrationDelegate(this);
        // Both starting messages pass ok as false, so the success row only appears after a
        // successful calibration.
        showStatus(BluetoothUtils.getInstance().needsCalibration() ? "该设备需要校正" : "该设备已校正", false);
        findViewById(R.id.btn_cali).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Calibration needs a live connection; without one the user only gets a toast and
                // nothing is sent.
                if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
                    ToastUtility.showShort("请先连接设备");
                    return;
                }
                BluetoothUtils.getInstance().getDciCaranLib().calibrate();
            }
        });
    }

    private void showStatus(String text, boolean ok) {
        // The two rows are exclusive: for any value of ok, exactly one of them is visible.
        caliView.findViewById(R.id.lineok).setVisibility(ok ? View.VISIBLE : View.GONE);
        caliView.findViewById(R.id.linenook).setVisibility(ok ? View.GONE : View.VISIBLE);
        ((TextView) caliView.findViewById(R.id.textcalistatus)).setText(text);
    }

    @Override
    public void result(boolean success) {
        showStatus(success ? "校正成功" : "校正失败，请把设备放在校正板上重试", success);
        if (success) MyApp.getInstance().finishActivity(this);
    }

    @Override
    public void hasWarning(boolean warning) {
        if (warning) ToastUtility.showShort("校正成功，但校正板可能需要清洁");
    }
}
