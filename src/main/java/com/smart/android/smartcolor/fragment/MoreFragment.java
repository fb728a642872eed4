/*
 * Runs the "more" tab. It shows the signed-in user's name, avatar and monthly income, and a grid
 * of buttons that open other screens through the hosting main activity. Most buttons first call
 * getMainActivity().checkLoginStatus and navigate only in its success callback, usually after
 * fillLoginInfo refreshes the header. The equipment button chains runtime permission requests
 * (Bluetooth scan and connect on API 31+, then coarse location) before equipment() picks
 * registration, connection or the device screen. Login state is read from and written to
 * StaticVariable, which other screens share. The fragment also registers itself as the Bluetooth
 * delegate so a disconnect resets the main activity's Bluetooth icon.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.lannolor.DCICaranLib;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.activity.AboutMeActivity;
import com.smart.android.smartcolor.activity.BluetoothConnectActivity;
import com.smart.android.smartcolor.activity.EquipmentActivity;
import com.smart.android.smartcolor.activity.VariableActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Registered as the Bluetooth delegate in init. Of the three callbacks, only disConnetected has a
 * body.
 */
public class MoreFragment extends BaseFragment implements BluetoothUtils.BluetoothConnectDelegate {
    /**
     * The header views and the login button are bound in initView. fillLoginInfo,
     * loadMyAchievement and logoutAction write to them.
     */
    private CircleImageView avtImageView;
    private TextView textname;
    private TextView textachivement;
    private Button btn_logout;
    /**
     * ActivityResult launchers must be registered while the fragment is being initialised, so all
     * four are field initialisers. This one asks for the notification permission, and only init
     * launches it.
     */
    private final ActivityResultLauncher<String> notifyPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // A denial opens the shared settings dialog, labelled for push messages. A grant needs no
        // further action.
        if (!isGranted){
            //申请不通过
            ClassFun.getInstance().showPermissionsDialog(context, "推送消息");
        }
    });
    //定位权限
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        // Map.get returns null when the permission is missing from the result map, for example
        // when the request is cancelled. The null check also keeps the Boolean unboxing on the
        // next line from failing. A null result and an explicit denial both lead to the same
        // dialog.
        if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null){
            if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION)){
                //获得定位权限
                fillLoginInfo();
                // The header is refreshed before equipment() runs. equipment() reads the user info
                // to choose between the registration dialog, the connection dialog and the device
                // screen.
                equipment();
            }else {
                //申请不通过
                ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
            }
        }else {
            //申请不通过
            ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
        }
    });
    /**
     * The first step of the equipment flow on API 31+. Both Bluetooth permissions must be present
     * and granted. If either is missing or denied, the Bluetooth settings dialog is shown instead.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        if (result.get(Manifest.permission.BLUETOOTH_SCAN) != null && result.get(Manifest.permission.BLUETOOTH_CONNECT) != null){
            if (result.get(Manifest.permission.BLUETOOTH_SCAN) && result.get(Manifest.permission.BLUETOOTH_CONNECT)){
                // On success the chain continues to the location request. Its callback then calls
                // equipment(), so a full grant moves from scan/connect to location to the device
                // screens.
                if (android.os.Build.VERSION.SDK_INT >= 31){
                    locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                }
            }else {
                //申请不通过
                ClassFun.getInstance().showPermissionsDialog(context, "蓝牙");
            }
        }else {
            //申请不通过
            ClassFun.getInstance().showPermissionsDialog(context, "蓝牙");
        }
    });
    /**
     * Receives the result of BluetoothConnectActivity when it is started from equipment(). Only
     * RESULT_OK opens EquipmentActivity. Any other result code leaves the user on this tab.
     */
    private final ActivityResultLauncher<Intent> launcheEquionwent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK){
            //打开设备页面
            Intent intent = new Intent(context, EquipmentActivity.class);
            startActivity(intent);
        }
    });

    @Override
    public void connetected(boolean connected, BluetoothDevice device) {

    }

    @Override
    public void disConnetected(boolean connected) {
        // The icon and text colour reset only when the argument is true. A false argument leaves
        // the main activity's Bluetooth indicator unchanged.
        if (connected) {
            getMainActivity().mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            getMainActivity().mBluetoothTextView.setTextColor(context.getColor(R.color.gray_semi));
        }
    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> devices) {

    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_more;
    }

    /**
     * Sets the title and the right-hand share button, binds the views, and registers the Bluetooth
     * delegate. On API 33+ it may then request the notification permission.
     */
    @Override
    protected void init() {
        setTitle("更多功能");
        enableRightButton("分享", 0);
        initView();
        //蓝牙代理监听
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is also skipped
        // when alertPermissionMessage(context, 2) returns false.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ClassFun.getInstance().alertPermissionMessage(context,2)) {
                notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * The right-hand navigation button, labelled for sharing, opens the QR share dialog.
     */
    @Override
    protected void navRightClicked() {
        ShareQcCode();
    }

    /**
     * Lists the navigation targets. The buttons in initView call the methods with matching names
     * on getMainActivity(). The three int parameters carry an order or settlement id.
     */
    public interface MoreFragmentDelegate {
        void openPaletteFragment();

        void openHistoryFragment();

        void openOrderFragment();

        void openShopUserFragment();

        void openShopOrderFragment();

        void openShopPromotionFragment();

        void openShopUserSchemeListFragment();

        void openUserInfoFragment();

        void openMyFeelingFragment();

        void openColorCardListFragment();

        void openMyColorFavFragment();

        void openMyColoursFavFragment();

        void openMyFeelingFavFragment();

        void openClientInComeFragment();

        void openClientOrderIncomeFragment();

        void openClientSettementFragment();

        void openClientOrderBillFragment(int orderId);

        void openClientPayBillFragment(int settelmentId);

        void openClientSettlementBillFragment(int settelmentId);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The login check runs again on every resume. On success the header is redrawn, which also
        // reloads the income. On failure it does nothing, so the header keeps its previous
        // content.
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                fillLoginInfo();
            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    @Override
    protected void loginStatusResult(boolean isSuccess) {
        // The header is refreshed whatever the value of isSuccess, because fillLoginInfo reads the
        // login state from StaticVariable rather than from this flag.
        fillLoginInfo();
    }

    /**
     * Has two branches, chosen by StaticVariable.getLoginState(). When signed in, it shows the
     * user name, labels the button for logout, loads the avatar and requests the income. When
     * signed out, it shows the placeholder name and avatar and labels the button for login. The
     * signed-out branch leaves the income text as it is, so logoutAction resets it separately.
     */
    private void fillLoginInfo() {
        if (StaticVariable.getLoginState()) {
            textname.setText(StaticVariable.getUserName());
            btn_logout.setText("退出登录");
            // A null user info or an empty avatarUrl skips the download and shows the default
            // avatar straight away.
            if (StaticVariable.getUserInfo()!= null && !Utility.isObjectNull(StaticVariable.getUserInfo().getString("avatarUrl"))){
                // The download result arrives in a callback. A null bitmap, meaning the image
                // failed to load, falls back to the default avatar. The position argument passed
                // back is not used here.
                new AsyncImageLoader(context).downloadImage(StaticVariable.getUserInfo().getString("avatarUrl"), 0,false, (imageBitmap, position) -> {
                    if (imageBitmap != null){
                        avtImageView.setImageBitmap(imageBitmap);
                    }else {
                        //图片显示的错误
                        avtImageView.setImageResource(R.mipmap.noperson);
                    }
                });
            }else {
                avtImageView.setImageResource(R.mipmap.noperson);
            }
            // Each time the signed-in header is filled, a new income request is sent. This happens
            // on resume and on most button clicks.
            loadMyAchievement();
        } else {
            textname.setText("未登录");
            avtImageView.setImageResource(R.mipmap.noperson);
            btn_logout.setText("登录系统");
        }
    }

    /**
     * Posts the client number to ClientMonthIncoming on Gy_Customer. The double-brace initialiser
     * builds the params as an anonymous JSONObject subclass. On failure the request does nothing,
     * so the previous income text stays.
     */
    private void loadMyAchievement() {
        JSONObject params = new JSONObject() {{
            put("clientNum", StaticVariable.getUserNum());
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "ClientMonthIncoming", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // result.Data is parsed as a JSON object, and its money field feeds the label.
                JSONObject jsonobject = JSONObject.parseObject(result.Data);
                // %.2f rounds to two decimals between the currency sign and the unit suffix. For
                // example, a converted value of 1234.5 shows as ¥1234.50元.
                textachivement.setText(String.format("%s%.2f%s", "¥", Utility.myConvertDouble(jsonobject.getDoubleValue("money")),  "元"));
            }

            @Override
            public void failure(ApiResult result) {
            }
        });
    }

    /**
     * Binds the header and attaches a NoDoubleClickListener to every button. Most handlers wrap
     * navigation in checkLoginStatus. The card list, history, instructions, variable, support and
     * privacy buttons open without that check. The logout button chooses its action from the
     * current state.
     */
    private void initView() {
        avtImageView = getView().findViewById(R.id.imageavt);
        textname = getView().findViewById(R.id.textname);
        textachivement = getView().findViewById(R.id.textachivement);
        Button btnorder = getView().findViewById(R.id.btn_mothorder);
        Button btnoutcome = getView().findViewById(R.id.btn_mothoutcome);
        // The name row and the monthly-orders button do the same thing. After the login check,
        // each refreshes the header and opens the order income screen.
        getView().findViewById(R.id.linename).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openClientOrderIncomeFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        btnorder.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openClientOrderIncomeFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // The settlement button opens the client settlement screen after the login check.
        getView().findViewById(R.id.btn_settement).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openClientSettementFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // The monthly-income button opens the client income screen, not the order income screen
        // used by the name row.
        btnoutcome.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openClientInComeFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_userdetail).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        userInfo();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // After the login check, the shop-scheme button navigates without calling fillLoginInfo
        // first, unlike its neighbours.
        getView().findViewById(R.id.btn_shopscheme).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        getMainActivity().openShopUserSchemeListFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_shop).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openShopUserFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_shoppalette).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openPaletteFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_order).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openOrderFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_shoporder).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openShopOrderFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_myfeeling).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        myfeelings();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // The card list opens with no login check.
        getView().findViewById(R.id.btn_cardlist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                cardlist();
            }
        });
        getView().findViewById(R.id.btn_colorfav).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        colorfav();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btn_colourfav).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        colourfav();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        getView().findViewById(R.id.btnfeelingfav).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        btnfeelingfav();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // The instructions page opens in WebViewActivity, which receives the page address and
        // title as extras. isAdded guards startActivity, because calling it on a detached fragment
        // throws IllegalStateException.
        getView().findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isAdded()) return;
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", "https://www.paintapp.example/course.html");
                intent.putExtra("title", "操作说明");
                startActivity(intent);
            }
        });
        getView().findViewById(R.id.btn_shoppromotion).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        fillLoginInfo();
                        getMainActivity().openShopPromotionFragment();
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // Only a signed-in user can reach the permission chain. On API 31+ Bluetooth scan and
        // connect are requested first. Older versions only need coarse location, and that callback
        // leads on to equipment().
        getView().findViewById(R.id.btn_equipment).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        if (Build.VERSION.SDK_INT >= 31) {
                            bluetoothPermission.launch(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                        }else {
                            locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                        }
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });
        // The history screen opens with no login check.
        getView().findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openHistoryFragment();
            }
        });
        // Opens VariableActivity. As with the other direct startActivity calls, isAdded is checked
        // first.
        Button btn_variable = getView().findViewById(R.id.btn_variable);
        btn_variable.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isAdded()) return;
                Intent intent = new Intent(context, VariableActivity.class);
                startActivity(intent);
            }
        });
        getView().findViewById(R.id.btn_support).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                support();
            }
        });
        // The privacy policy reuses WebViewActivity with the same extras keys as the instructions
        // button.
        Button btn_privacy = getView().findViewById(R.id.btn_privacy);
        btn_privacy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isAdded()) return;
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", "https://www.paintapp.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
        TextView textpower = getView().findViewById(R.id.textpower);
        textpower.setText(String.format("Powered By %s", getString(R.string.corp_copyright)));
        TextView textversion = getView().findViewById(R.id.textversion);
        textversion.setText(String.format("版本：%s", ClassFun.getInstance().getLocalVersionName(context)));
        btn_logout = getView().findViewById(R.id.btn_logout);
        // The button acts on the login state at the moment of the click: logout when signed in,
        // the login check otherwise. fillLoginInfo keeps its label in step with this choice.
        btn_logout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (StaticVariable.getLoginState()) {
                    logoutAction();
                } else {
                    loginAction();
                }
            }
        });
    }

    /**
     * Disconnects the colour reader only for users with a registration code, and only when a
     * device is connected. Then it stores login method 1, removes the saved password, and clears
     * the login state before refreshing the views. A null getUserInfo() skips the disconnect step.
     */
    private void logoutAction() {
        //断开设备连接
        if (StaticVariable.getUserInfo() != null && !Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))) {
            // The library handle is fetched before the connection test. disconnectFromDevice is
            // called only when isConnectedToDevice() reports an active link.
            DCICaranLib dciCaranLib = BluetoothUtils.getInstance().getDciCaranLib();
            if (BluetoothUtils.getInstance().isConnectedToDevice()) {
                dciCaranLib.disconnectFromDevice();
            }
        }
        // Login method 1 is kept in memory and also saved in shared preferences as the string "1",
        // so the stored value survives past this session.
        StaticVariable.setLastLoginMethord(1);
        ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(),"lastLoginMethord", "1");
        ClassFun.getInstance().deleteSharedPre(MyApp.getInstance().getApplicationContext(),"userLoginPassword");
        // The login state is cleared before fillLoginInfo runs, so the refresh below takes the
        // signed-out branch.
        StaticVariable.setLoginState(false);
        // Resets the income label by hand, because fillLoginInfo's signed-out branch leaves it
        // untouched.
        textachivement.setText("¥0.00元");
        ToastUtility.showShort("退出登录成功");
        fillLoginInfo();
    }

    private void loginAction() {
        // Hands login over to the main activity's checkLoginStatus. Only its success callback
        // refreshes the header. A failure changes nothing.
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                fillLoginInfo();
            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    /**
     * Called from the location-permission callback. Returns early if the fragment is detached,
     * because it builds dialogs and starts activities with the fragment's context.
     */
    private void equipment() {
        if (!isAdded()) return;
        // An empty registration code leads to a dialog. Its confirm button opens the device list,
        // and cancel does nothing. A registered user goes to the connection check instead.
        if (Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))){
            MyAlertDialog myAlertDialog = new MyAlertDialog(context).builder();
            myAlertDialog.setTitle("设备未注册").setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？").setPositiveButton("确定", v -> {
                //打开设备列表
                Intent intent = new Intent(context, GetDeviceListActivity.class);
                startActivity(intent);
            }).setNegativeButton("取消", v -> {

            }).show();
        }else {
            // When a device is already connected, the equipment screen opens directly. Otherwise a
            // dialog offers to open the connection screen.
            if (BluetoothUtils.getInstance().isConnectedToDevice()){
                //打开设备页面
                Intent intent = new Intent(context, EquipmentActivity.class);
                startActivity(intent);
            }else {
                //提示连接设备
                MyAlertDialog myalert = new MyAlertDialog(context).builder();
                myalert.setTitle("设备未连接").setMsg("请连接设备后再进行设备管理，是否确定前往连接设备？").setPositiveButton("确定", v -> {
                    //去连接
                    Intent intent = new Intent(context, BluetoothConnectActivity.class);
                    // The connection screen is started through launcheEquionwent, not
                    // startActivity. A RESULT_OK from it then opens EquipmentActivity
                    // automatically.
                    launcheEquionwent.launch(intent);
                }).setNegativeButton("取消", v -> {

                }).show();
            }
        }
    }

    //个人信息
    private void userInfo() {
        // Checks isAdded before navigating. The favourite and feeling helpers below do not check
        // it.
        if (!isAdded()) return;
        getMainActivity().openUserInfoFragment();
    }

    private void support() {
        if (!isAdded()) return;
        Intent intent = new Intent(context, AboutMeActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the QR share dialog fragment with the download link, the app name, a promotional line,
     * a null fourth argument and a scan hint. It is added through fragmentManager under the tag
     * "qccode".
     */
    private void ShareQcCode() {
        ShareAsQcCodeFragment.newInstance("https://share.paintapp.example/download", getString(R.string.app_name), "生活有爱，因你更出色! 超级专业的家居配色工具，色彩所见即所得，涂料可以先试后买", null, "扫描二维码下载App，或直接微信分享").show(fragmentManager, "qccode");
    }

    /**
     * This helper and the next three, like cardlist, only forward to the main activity. They run
     * after the login check in their click handlers, except cardlist, which runs without one.
     */
    private void myfeelings() {
        getMainActivity().openMyFeelingFragment();
    }

    private void colorfav() {
        getMainActivity().openMyColorFavFragment();
    }

    private void colourfav() {
        getMainActivity().openMyColoursFavFragment();
    }

    private void btnfeelingfav() {
        getMainActivity().openMyFeelingFavFragment();
    }

    private void cardlist(){getMainActivity().openColorCardListFragment();}
}
