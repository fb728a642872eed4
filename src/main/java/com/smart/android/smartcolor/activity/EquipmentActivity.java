/*
 * Shows and manages the Bluetooth colour reader already connected through BluetoothUtils, with a
 * pager holding a device-info page and a calibration page. onCreate asks for permissions in a
 * chain: Bluetooth scan/connect then coarse location on Android 12 and later, or location alone on
 * older versions. The location grant calls optBluetooth, which registers this activity as the
 * connect and calibration delegate and builds the pages. Calibration outcomes arrive later through
 * result(), and disconnects arrive through disConnetected. Unbinding makes two server calls in a
 * row, a POST that unbinds the serial number and then a PUT of the cleared user info, before it
 * disconnects and closes.
 */
package com.smart.android.smartcolor.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.lannolor.DCICaranLib;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class EquipmentActivity extends BaseActivity implements BluetoothUtils.BluetoothConnectDelegate, BluetoothUtils.BluetoothCalibrationDelegate {

    /**
     * Null until optBluetooth runs. The pages and their click handlers are built only after it is
     * set, so they can use it without checking.
     */
    private DCICaranLib dCICaranLib;
    private JSONObject userInfo;
    private KProgressHUD hud;
    /**
     * Holds the registration code from before saveDisbindUserInfo clears it, so the unbind notice
     * can still name the serial number.
     */
    private String deviceSerialNo;

    /**
     * Kept as a field so result() can update the calibration page after an asynchronous
     * calibration finishes.
     */
    private View caliView;
    private ViewPager vp;
    private Button buttonDevice;
    private Button buttonCalibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_equipment);

        setTitle("管理设备");
        showBackwardView("返回", true);

        // This spinner is shared by calibration, retry and unbinding. disBindDevice replaces it
        // with one carrying a different detail label, and later shows use whichever instance is
        // current.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在校准设备中...");

        userInfo = StaticVariable.getUserInfo();

        // Android 12 (S) introduced the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions.
        // Older versions go straight to the location request.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.S) {
            bluetoothPermission.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        }else {
            locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. onCreate then launches it.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermission = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // A missing entry, as happens when the request is cancelled and the result map is
                // empty, is handled the same as a denial and sends the user to the permission
                // settings prompt.
                if(result.get(Manifest.permission.BLUETOOTH_SCAN) != null && result.get(Manifest.permission.BLUETOOTH_CONNECT) != null) {
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN)) && Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            this.locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                    } else {
                        ClassFun.getInstance().showPermissionsConfig(this, "蓝牙");
                    }
                }else
                    ClassFun.getInstance().showPermissionsConfig(this, "蓝牙");
            });

    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Same rule as the Bluetooth check: only an explicit TRUE grant continues to
                // optBluetooth, and both a missing entry and a denial open the settings prompt.
                if(result.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        optBluetooth();
                    } else {
                        ClassFun.getInstance().showPermissionsConfig(this, "位置信息");
                    }
                }else
                    ClassFun.getInstance().showPermissionsConfig(this, "位置信息");
        }
    );

    /**
     * Without the early return on a null device, getInfoView would dereference the missing device
     * when it sets the serial text.
     */
    private void optBluetooth(){
        dCICaranLib = BluetoothUtils.getInstance().getDciCaranLib();
        BluetoothDevice device = dCICaranLib.retrieveConnectedDevice();
        if (device == null) {
            ToastUtility.showShort("设备已经失去连接，请重新连接再试");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        BluetoothUtils.getInstance().setBluetoothCalibrationDelegate(this);
        initView();
    }

    @Override
    protected void onStop() {
        // Dismissing here stops a calibration or unbind spinner from staying on screen after the
        // activity is no longer visible.
        hud.dismiss();
        super.onStop();
    }

    /**
     * Page index 0 is the info view and index 1 is the calibration view. The switch in
     * onPageSelected and the button listener both depend on this order.
     */
    private void initView() {
        vp = findViewById(R.id.vp);

        View one = getInfoView();
        caliView = getCaliView();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        one.setLayoutParams(layoutParams);
        caliView.setLayoutParams(layoutParams);

        List<View> viewList = new ArrayList<>();
        viewList.add(one);
        viewList.add(caliView);
        TabAdapter adapter = new TabAdapter(viewList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe is mirrored onto the segmented buttons by clicking the matching one.
                // That click recolours both buttons and sets the same page again.
                switch (position) {
                    case 0:
                        buttonDevice.performClick();
                        break;
                    case 1:
                        buttonCalibration.performClick();
                        break;
                }
                vp.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs after the pager listener is attached. The buttons are only looked up here, and the
        // listener needs them only once a page actually changes.
        setupSegmentedControl();
    }

    private void setupSegmentedControl(){
        buttonDevice = findViewById(R.id.toggleButtonDevice);
        buttonCalibration = findViewById(R.id.toggleButtonCalibration);

        refreshSegmentedButtonColors(buttonDevice, true);
        refreshSegmentedButtonColors(buttonCalibration, false);

        View.OnClickListener toggleButtonListener = view -> {
            if(view == buttonDevice) {
                refreshSegmentedButtonColors(buttonDevice, true);
                refreshSegmentedButtonColors(buttonCalibration, false);

                vp.setCurrentItem(0);
            }else if(view == buttonCalibration) {
                refreshSegmentedButtonColors(buttonDevice, false);
                refreshSegmentedButtonColors(buttonCalibration, true);

                vp.setCurrentItem(1);
            }
        };

        buttonDevice.setOnClickListener(toggleButtonListener);
        buttonCalibration.setOnClickListener(toggleButtonListener);
    }

    /**
     * status true marks the selected segment (white text on blue), and false reverses the colours.
     */
    private void refreshSegmentedButtonColors(Button button, boolean status){
        if(status){
            button.setTextColor(getColor(R.color.white));
            button.setBackgroundColor(getColor(R.color.material_blue));
        }else{
            button.setTextColor(getColor(R.color.material_blue));
            button.setBackgroundColor(getColor(R.color.white));
        }
    }

    private View getInfoView() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_equipment_info, null);
        // Only asks the library to disconnect. The activity closes later, when the library reports
        // the disconnect through disConnetected.
        view.findViewById(R.id.btn_disconnect).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dCICaranLib.disconnectFromDevice();
            }
        });
        view.findViewById(R.id.btn_bind).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                new MyAlertDialog(EquipmentActivity.this).builder().setTitle("解绑设备")
                        .setMsg(String.format("您将解绑注册号为：%s 的设备，解绑后，您当前的帐户将不能正常使用设备读取颜色。是否确定要解绑设备？", userInfo.getString("registrationCode")))
                        .setPositiveButton("确认", v1 -> {
                            // The unbind request is sent only when Utility.isObjectNull does not
                            // report the registration code. Otherwise confirming does nothing.
                            if (!Utility.isObjectNull(userInfo.getString("registrationCode"))) {
                                disBindDevice();
                            }
                        }).setNegativeButton("取消", v12 -> {
                }).show();
            }
        });

        // Fetched again here. optBluetooth has already confirmed a connected device exists before
        // initView runs.
        BluetoothDevice device = dCICaranLib.retrieveConnectedDevice();

        ((TextView) view.findViewById(R.id.textserial)).setText(device.getName());
        ((TextView) view.findViewById(R.id.textmodel)).setText("ColorReader");
        ((TextView) view.findViewById(R.id.textcali)).setText(BluetoothUtils.getInstance().needsCalibration() ? "未校正" : "已校正");
        ((TextView) view.findViewById(R.id.textfirewall)).setText(dCICaranLib.firmwareRev());
        ((TextView) view.findViewById(R.id.textsdk)).setText(dCICaranLib.SDKRev());
        ((TextView) view.findViewById(R.id.textapp)).setText(ClassFun.getInstance().getLocalVersionName(this));
        return view;
    }

    private View getCaliView() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_equipment_cali, null);
        view.findViewById(R.id.btn_cali).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The spinner is shown while calibrating. The timer dismisses it after an interval
                // of 5, and result() also dismisses it when the outcome arrives, whichever comes
                // first.
                hud.show();
                dCICaranLib.calibrate();

                NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        });
        // If calibration is needed, the not-ok line is shown. Otherwise both status lines are
        // hidden and only the status text is set.
        if (BluetoothUtils.getInstance().needsCalibration() == true) {
            view.findViewById(R.id.linenook).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineok).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textcalistatus)).setText("该设备需要校正");
        } else {
            view.findViewById(R.id.linenook).setVisibility(View.GONE);
            view.findViewById(R.id.lineok).setVisibility(View.GONE);
            // showCalibrateDialog's skip button sets this flag to false. So when calibration is
            // not needed, the text tells apart a device that was calibrated from one the user
            // chose to skip.
            if (StaticVariable.getNeedsCalibration())
                ((TextView) view.findViewById(R.id.textcalistatus)).setText("该设备已校正");
            else
                ((TextView) view.findViewById(R.id.textcalistatus)).setText("该设备已设置不需要校正");
        }

        return view;
    }

    /**
     * Left empty. This screen only opens with a device already connected.
     */
    @Override
    public void connetected(boolean normal, BluetoothDevice device) {

    }

    @Override
    public void disConnetected(boolean normal) {
        // After a normal disconnect, the main activity's Bluetooth icon and label are reset to
        // their disconnected look before this screen closes. An abnormal disconnect only shows a
        // toast and keeps the screen open.
        if (normal){
            MyApp theApp=(MyApp)MyApp.getInstance();
            theApp.getMainActivity().mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            theApp.getMainActivity().mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
            MyApp.getInstance().finishActivity(this);
        }else
            ToastUtility.showShort("断开设备发生异常!");
    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> devices) {

    }

    @Override
    public void hasWarning(boolean b) {

    }

    /**
     * Calibration callback. The spinner is dismissed first, whatever the outcome.
     */
    @Override
    public void result(boolean b) {
        hud.dismiss();
        if (b == false) {//没有校正
            caliView.findViewById(R.id.linenook).setVisibility(View.VISIBLE);
            caliView.findViewById(R.id.lineok).setVisibility(View.GONE);

            ((TextView) caliView.findViewById(R.id.textcalistatus)).setText("该设备需要校正");

            // The retry dialog is skipped when the activity is already finishing, because a dialog
            // can't be shown on an activity that is closing.
            if (!isFinishing()) {
                showCalibrateDialog();
            }
        } else {
            caliView.findViewById(R.id.linenook).setVisibility(View.GONE);
            caliView.findViewById(R.id.lineok).setVisibility(View.VISIBLE);

            ((TextView) caliView.findViewById(R.id.textcalistatus)).setText("该设备已校正");
        }
    }

    /**
     * "Retry" repeats the calibrate-and-timer step from the calibration page. "Skip" clears the
     * in-memory needs-calibration flag and saves "no" under the "needCalibration" key.
     */
    private void showCalibrateDialog() {
        new MyAlertDialog(this).builder().setTitle("校准失败")
                .setMsg("校正设备时发生错误，请将设备镜头盖盖上或重启取色笔后，重新进行校准或跳过校准。跳过校准将会影响设备取色精度！")
                .setPositiveButton("重新校准", v -> {
                    hud.show();
                    dCICaranLib.calibrate();
                    NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    });
                }).setNegativeButton("跳过校准", v -> {
                    StaticVariable.setNeedsCalibration(false);

                    ClassFun.getInstance().saveSharedPre(EquipmentActivity.this, "needCalibration", "no");
                })
                .show();
    }

    /**
     * Step one of unbinding. When Errno is 0, the spinner stays up and saveDisbindUserInfo
     * performs step two. Any other Errno, or a failure, dismisses it and shows a toast.
     */
    private void disBindDevice() {
        deviceSerialNo = userInfo.getString("registrationCode");
        // Built with an anonymous JSONObject subclass whose instance initializer fills in the
        // serial number and client number.
        final JSONObject jsonObject = new JSONObject() {
            {
                put("serialNo", userInfo.getString("registrationCode"));
                put("clientNum", StaticVariable.getUserNum());
            }
        };

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在解绑设备...");
        hud.show();

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_CustomerDevice", "DisBindDevice", jsonObject, new ApiUtils.ApiCallBack() {

            @Override
            public void success(ApiResult result) {
                if (result.Errno == 0) {
                    saveDisbindUserInfo();
                } else {
                    hud.dismiss();
                    ToastUtility.showShort("解绑设备过程中发生未知错误，解绑失败！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("解绑失败设备！" + result.Errmsg);
            }
        });
    }

    /**
     * Blanks the six device-related fields of userInfo and PUTs the whole object to Gy_Client. The
     * server's returned data then replaces the stored user info and user name.
     */
    private void saveDisbindUserInfo() {
        userInfo.put("registrationCode", "");
        userInfo.put("deviceName", "");
        userInfo.put("oemcode", "");
        userInfo.put("deviceModel", "");
        userInfo.put("sdkRev", "");
        userInfo.put("firmwareRev", "");

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", userInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The spinner is dismissed, and the response stored, before Errno is checked. Both
                // happen on success and on a non-zero Errno alike.
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                StaticVariable.setUserInfo(jsonObject);
                StaticVariable.setUserName(jsonObject.getString("name"));

                // On success, the device is disconnected, "isFirstMessure" is set to "yes" and the
                // saved registration code is deleted. A notice with the user's name, an HH:mm time
                // and the captured serial is then sent before the activity closes with RESULT_OK.
                if (result.Errno == 0) {
                    ToastUtility.showShort("解绑设备成功");
                    dCICaranLib.disconnectFromDevice();

                    ClassFun.getInstance().saveSharedPre(EquipmentActivity.this, "isFirstMessure", "yes");

                    ClassFun.getInstance().deleteSharedPre(EquipmentActivity.this, "registrationCode");

                    String message = String.format("顾客: %s 于 %s 成功解绑系列号为 %s 的设备",
                            StaticVariable.getUserName(),
                            Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"),
                            deviceSerialNo);

                    ClassFun.getInstance().PushNoticeToUser("Gy_Customer",
                            StaticVariable.getCusNum(),
                            "解绑设备通知",
                            message);

                    EquipmentActivity.this.setResult(RESULT_OK);
                    MyApp.getInstance().finishActivity(EquipmentActivity.this);
                } else {
                    ToastUtility.showShort("解绑设备时发生错误！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("解绑设备时发生错误！" + result.Errmsg);
            }
        });
    }
}
