/*
 * Drives the Bluetooth tab. It checks login and the adapter, shows whether a device is bound,
 * connected or needs calibration, and starts scans, connections and calibration through
 * BluetoothUtils and getDciCaranLib(). The results come back through the delegate callbacks
 * (getVisibleDevices, connetected, disConnetected, result, getCode), and each one calls
 * setConnnectSatus again to redraw the same views. init must build hud and run initView before any
 * status update, because setConnnectSatus uses both without null checks. The field isBindDevice is
 * set once in init, and it chooses between the registration flow and the connection flow.
 */
package com.smart.android.smartcolor.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.elasticviews.ElasticButton;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.modules.ClassFun;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.TimerTask;

public class BluetoothFragment extends BaseFragment implements
        BluetoothUtils.BluetoothConnectDelegate,
        BluetoothUtils.BluetoothCalibrationDelegate,
        BluetoothUtils.BluetoothRegisitionDelegate {

    /**
     * Declares a single hook for opening the history screen; navRightClicked reaches it through
     * the main activity instead of through this interface.
     */
    public interface BluetoothFragmentDelegate {
        void openHistoryFragment();
    }

    private ImageView imagedevice;
    private TextView textconnectstatus;
    private ElasticButton btn_connect;
    private LinearLayout linenodevice,linebutton;

    /**
     * Shared by scanning, connecting and calibration; the calibration paths replace it with a new
     * instance, so later dismiss calls act on the latest one.
     */
    private KProgressHUD hud;  //显示进度条
    /**
     * True when the logged-in user's info carries a registration code; it is set in init and read
     * when choosing status texts and button actions.
     */
    private boolean isBindDevice;

    @Override
    protected int layoutId() {
        return R.layout.fragment_bluetooth;
    }

    @Override
    protected void init() {
        setTitle("设备未连接");
        enableRightButton("历史", 0);

        // Without a login, the user is sent to tab 4 and this fragment is closed; returning here
        // also skips registering the Bluetooth delegates.
        if (!StaticVariable.getLoginState()) {
            ToastUtility.showShort("获取用户信息错误，请重新登录系统！");
            getMainActivity().setSelectedTab(4);
            getMainActivity().closeModalFragment(self, false);
            return;
        }

        // This fragment is registered as the singleton's connect, calibration and registration
        // delegate, so the scan and connection results land in the callbacks below.
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        BluetoothUtils.getInstance().setBluetoothCalibrationDelegate(this);
        BluetoothUtils.getInstance().setBluetoothRegisitionDelegate(this);

        // Has to run before setConnnectSatus, which reads the view fields bound here.
        initView();

        // Any value that Utility.isObjectNull does not report as null counts as bound; for
        // example, a stored code of "A1" gives true.
        isBindDevice = Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode")) ? false : true;

        // Built before any call to setConnnectSatus, which dismisses hud without a null check.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在连接设备中...");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the phone has no Bluetooth, so only the blocking dialog is
        // shown. A disabled adapter asks the system to turn it on, and an enabled one draws the
        // not-connected state at once.
        if (bluetoothAdapter != null) {
            if (!(bluetoothAdapter.isEnabled())) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                launcherBluetoothEnable.launch(intent);
            } else {
                setConnnectSatus(false);
            }
        } else {//设备不支持蓝牙
            new MyAlertDialog(context).builder()
                    .setTitle("蓝牙功能")
                    .setMsg("您的手机不支持蓝牙功能，不能使用该App!")
                    .setCancelable(false)
                    .setPositiveButton("确定", view -> {
                        getMainActivity().setSelectedTab(0);
                    })
                    .show();
        }

    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created; init only launches it.
     */
    final private ActivityResultLauncher<Intent> launcherBluetoothEnable =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // RESULT_OK means the user turned Bluetooth on. Any other code shows a
                        // dialog that cannot be cancelled and sends the user back to the first
                        // tab.
                        if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                            //用户选择开启蓝牙
                            setConnnectSatus(false);
                        } else {
                            //用户选择不开启蓝牙，就提示并切换到第一个标签页
                            new MyAlertDialog(context).builder()
                                    .setTitle("蓝牙功能")
                                    .setMsg("必须开启蓝牙功能，才能正常连接设备!")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", view -> {
                                        getMainActivity().setSelectedTab(0);
                                    })
                                    .show();
                        }
                    });

    /**
     * Handles the "历史" right button enabled in init.
     */
    protected void navRightClicked() {
        getMainActivity().openHistoryFragment();
    }

    private void initView(){
        imagedevice = (ImageView) getView().findViewById(R.id.imagedevice);
        textconnectstatus = (TextView) getView().findViewById(R.id.textconnectstatus);
        btn_connect = (ElasticButton) getView().findViewById(R.id.btn_connect);
        linenodevice = (LinearLayout) getView().findViewById(R.id.linenodevice);
        linebutton = (LinearLayout) getView().findViewById(R.id.linebutton);

        // Every tap re-checks registration first, so an unbound user gets the registration prompt
        // instead of a scan.
        btn_connect.setOnClickListener(v -> {
            checkDeviceBindStatus();
        });
        TextView view = (TextView) getView().findViewById(R.id.textdemo);
        view.setOnClickListener(new NoDoubleClickListener() {//不会触发两次的click
            @Override
            public void onNoDoubleClick(View v) {
                // The listener can still fire after the fragment is detached, and startActivity
                // needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", "https://www.demo-site.example/datacolor.html");
                intent.putExtra("title", "取色笔应用事例");
                startActivity(intent);
            }
        });
        // FROM_HTML_MODE_LEGACY renders the u tag as underlined link-style text.
        view.setText(Html.fromHtml("<u>  取色笔应用事例  </u>", Html.FROM_HTML_MODE_LEGACY));
    }
    private void checkDeviceBindStatus() {
        // For an unbound user, the UI is reset to not connected and any stored registration code
        // is removed before the prompt, so a code left over from an earlier device does not
        // survive.
        if (!isBindDevice) {
            //窗口正在关闭就return
            if (((AppCompatActivity) context).isFinishing()) {
                return;
            }
            setConnnectSatus(false);

            ClassFun.getInstance().deleteSharedPre(context, "registrationCode");

            new MyAlertDialog(context).builder()
                    .setTitle("设备未注册")
                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                    .setPositiveButton("确定", view -> {
                        if (!isAdded()) {
                            return;
                        }
                        //窗口正在关闭就return
                        if (((AppCompatActivity) context).isFinishing()) {
                            return;
                        }
                        // Registration continues in GetDeviceListActivity; this fragment learns of
                        // the outcome only through later delegate callbacks.
                        Intent intent = new Intent(context, GetDeviceListActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton("取消", view -> {})
                    .show();
        } else {
            beginConnectDevice();
        }
    }
    private void beginConnectDevice() {

        // If a connection already exists, the status is redrawn and no new scan starts.
        boolean connected = BluetoothUtils.getInstance().isConnectedToDevice();

        setConnnectSatus(connected);

        if (!connected) {
            getListOfVisibleDevices();
        } else {
            imagedevice.setImageResource(R.mipmap.colorreader);
        }
    }

    private void getListOfVisibleDevices() {

        //窗口未在关闭时才显示进度条
        if (!((AppCompatActivity) context).isFinishing()) {
            // init normally builds hud, so this branch only covers a null hud, and the existing
            // label is kept.
            if(hud == null){
                hud = KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候")
                        .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                        .setDetailsLabel("正在搜索附近设备...");
            }
            hud.show();

            // Hides the spinner after an interval of 5 even if no scan result arrives; the
            // getVisibleDevices path dismisses it sooner through setConnnectSatus.
            NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                @Override
                public void run() {
                    hud.dismiss();
                }
            });
        }

        btn_connect.setText("正在连接设备...");
        textconnectstatus.setText("设备未连接");
        linenodevice.setVisibility(View.GONE);
        // Results come back asynchronously in getVisibleDevices.
        getDciCaranLib().getListOfVisibleDevices();
    }

    /**
     * Redraws the whole card for one of five states. Connected has three variants: needs
     * calibration, colour card update, or plain connected. Not connected has variants for bound,
     * unbound and not logged in. It also sets the main activity's Bluetooth tab icon and text
     * colour.
     */
    private void setConnnectSatus(boolean connected) {

        // Dismissed first, so every status change ends any spinner shown for a scan or connection.
        hud.dismiss();
        if (connected) {
            ((TextView)getView().findViewById(R.id.texttitle)).setText("ColorReader");
            getView().findViewById(R.id.texttitleok).setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.textpress)).setText("请按蓝色按钮测量颜色");
            getView().findViewById(R.id.textpower).setVisibility(View.GONE);
            linebutton.setVisibility(View.GONE);

            // Calibration comes before the colour-card notice: if both apply, only the calibration
            // prompt is shown.
            if (BluetoothUtils.getInstance().needsCalibration()) {

                textconnectstatus.setText("您的ColorReader需要校正");
                linenodevice.setVisibility(View.VISIBLE);
                linenodevice.setOnClickListener(new NoDoubleClickListener() {//不会触发两次的click
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Each tap builds a fresh HUD labelled for calibration; the outcome
                        // arrives in result().
                        hud = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("请稍候")
                                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                                .setDetailsLabel("正在校准设备中...");
                        hud.show();
                        getDciCaranLib().calibrate();
                        NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                            @Override
                            public void run() {
                                hud.dismiss();
                            }
                        });
                    }
                });
            } else {

                linenodevice.setVisibility(View.GONE);
                // Clears a calibration listener left from an earlier state before a new one may be
                // set.
                linenodevice.setOnClickListener(null);

                if (StaticVariable.getColorHasUpdate()) {
                    textconnectstatus.setText("色卡有更新");
                    linenodevice.setVisibility(View.VISIBLE);
                    linenodevice.setOnClickListener(new NoDoubleClickListener() {//不会触发两次的click
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Switches to tab 4 first, so the colour card list opens within that
                            // tab.
                            getMainActivity().setSelectedTab(4);
                            getMainActivity().openColorCardListFragment();
                        }
                    });

                } else {
                    linenodevice.setVisibility(View.GONE);
                    textconnectstatus.setText("设备已连接");
                }
            }
            setTitle("设备已连接");
            btn_connect.setText("连接");
            getMainActivity().mBluetoothImg.setImageResource(R.mipmap.bluetooth_sel);
            getMainActivity().mBluetoothTextView.setTextColor(Color.WHITE);
        } else {

            imagedevice.setImageResource(R.mipmap.colorrederarrow);
            ((TextView)getView().findViewById(R.id.texttitle)).setText("唤醒");
            getView().findViewById(R.id.texttitleok).setVisibility(View.GONE);
            ((TextView)getView().findViewById(R.id.textpress)).setText("连接前请先按下按钮开启");
            getView().findViewById(R.id.textpower).setVisibility(View.VISIBLE);
            linebutton.setVisibility(View.VISIBLE);
            linenodevice.setVisibility(View.VISIBLE);
            // Login and user info are checked again here because this method also runs from
            // callbacks after init.
            if (StaticVariable.getLoginState() && StaticVariable.getUserInfo() != null) {

                if (isBindDevice) {
                    setTitle("设备未连接");
                    textconnectstatus.setText("设备未连接");
                    btn_connect.setText("重新连接");
                } else {
                    setTitle("设备未注册");
                    textconnectstatus.setText("设备未注册");
                    btn_connect.setText("注册设备");
                }
            } else {
                setTitle("未登录");
                btn_connect.setText("连接");
                textconnectstatus.setText("未登录系统");
            }
            getMainActivity().mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            getMainActivity().mBluetoothTextView.setTextColor(context.getColor(R.color.gray_semi));
        }

    }

    public void onStop() {
        super.onStop();
        // hud can be null only if init returned early for a logged-out user.
        if (hud != null) {
            hud.dismiss();
        }
    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> deviceList) {

        // An empty list draws the not-connected state, then replaces its status text with a hint
        // to wake the device.
        if (deviceList.size() == 0) {
            setConnnectSatus(false);
            textconnectstatus.setText("附近未发现设备，请唤醒设备再试");
        } else {
            if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
                // Defaults to the first device found, then prefers the first one whose name equals
                // the user's stored deviceName. For example, with [A, B] and a stored name of "B"
                // it connects to B; with no match it connects to A.
                BluetoothDevice btDevice = deviceList.get(0);
                for (BluetoothDevice device : deviceList) {
                    //优先连接与用户记录的设备名相同的设备
                    if (StaticVariable.getUserInfo() != null && device.getName() != null && device.getName().equals(StaticVariable.getUserInfo().getString("deviceName"))) {
                        btDevice = device;
                        break;
                    }
                }
                getDciCaranLib().connectToDevice(btDevice);
            } else {
                setConnnectSatus(true);
            }
        }
    }

    @Override
    public void connetected(boolean updating, BluetoothDevice btDevice) {
        // The updating flag is used as the connection state; codes are requested only when it is
        // true.
        setConnnectSatus(updating);
        if(updating){
                getDciCaranLib().getCodes();
        }
    }

    @Override
    public void disConnetected(boolean lost) {
        // The lost flag is ignored. The message depends only on whether the user has a bound
        // device.
        setConnnectSatus(false);
        if (!isBindDevice) {
            textconnectstatus.setText("设备未注册");
        } else {
            textconnectstatus.setText("设备拒绝连接请求, 请过两分钟之后再试");
        }
    }

    @Override
    public void hasWarning(boolean warning) {

    }

    //上传设备信息
    private void updateDeviceInfo(String deviceId) {

        // No upload happens without a login. Both callbacks are empty, so success or failure does
        // not change the UI.
        if (!StaticVariable.getLoginState()) {
            return;
        }

        JSONObject json = new JSONObject();
        // getCode passes the registration code here, so it is sent as serialNo.
        json.put("serialNo", deviceId);
        json.put("registClientNum", StaticVariable.getUserNum());
        json.put("lastLoginIp", StaticVariable.getLocalIp());

        // Sent as epoch milliseconds.
        json.put("lastloginDate", System.currentTimeMillis());

        json.put("latitude", StaticVariable.getLatitude());
        json.put("longitude", StaticVariable.getLongitude());
        json.put("cityCode", StaticVariable.getCityNum());
        json.put("cityName", StaticVariable.getCityName());

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_CustomerDevice", "UpdateDeviceInfo",
                json, new ApiUtils.ApiCallBack() {
                    @Override
                    public void failure(ApiResult apiResult) {
                    }

                    @Override
                    public void success(ApiResult apiResult) {
                    }
                });
    }

    public void setCode(boolean calibration) {

    }

    @Override
    public void result(boolean result) {

        hud.dismiss();
        if (result) {
            linenodevice.setVisibility(View.GONE);
            linenodevice.setOnClickListener(null);
            textconnectstatus.setText("设备已连接");
        } else {

            textconnectstatus.setText("设备校正失败, 请重启取色笔再试");
            showCalibrateDialog();
        }
    }

    /**
     * Called with the device's registration code. When hasCode is false nothing happens; when it
     * is true, registrationCode is compared with String.equals, so it must not be null.
     */
    public void getCode(String deviceId, String registrationCode, boolean hasCode) {

        if (hasCode) {

            //校验设备注册码是否与当前帐号绑定
            if (StaticVariable.getUserInfo() != null
                    && !registrationCode.equals(StaticVariable.getUserInfo().getString("registrationCode"))) {

                new MyAlertDialog(context).builder()
                        .setTitle("连接失败")
                        .setMsg("当前连接的设备未与您帐号进行绑定, 系统拒绝连接设备!")
                        .setPositiveButton("确认", view -> {

                            getDciCaranLib().disconnectFromDevice();
                            ClassFun.getInstance().deleteSharedPre(context, "registrationCode");
                        })
                        .show();
            } else {

                ClassFun.getInstance().saveSharedPre(context, "registrationCode", registrationCode);

                // Runs only after the code matches the account, or when there is no user info to
                // compare with.
                updateDeviceInfo(registrationCode);
            }

        }

    }

    private void showCalibrateDialog() {

        new MyAlertDialog(context).builder()
                .setTitle("校准失败")
                .setMsg("校正设备时发生错误，请将设备镜头盖盖上或重启取色笔后，重新进行校准或跳过校准。如您确定已经盖上镜头盖，可以跳过校准！")
                .setPositiveButton("重新校准", view -> {
                    // A retry replaces hud with a calibration-labelled instance; its result
                    // arrives in result() again, so repeated failures reopen this dialog.
                    hud = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("请稍候")
                            .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                            .setDetailsLabel("正在校准设备中...");
                    hud.show();
                    getDciCaranLib().calibrate();
                    NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    });

                })
                .setNegativeButton("跳过校准", view -> {

                    // Skipping clears the in-memory flag and stores "no" under "needCalibration",
                    // so the calibration prompt is not shown on the next connected redraw.
                    StaticVariable.setNeedsCalibration(false);

                    ClassFun.getInstance().saveSharedPre(context, "needCalibration", "no");

                })
                .show();
    }
}
