/*
 * Registers a connected Bluetooth colour-reading device to the current user. The screen collects
 * profile fields, optionally verifies a changed mobile number with a locally generated SMS code,
 * and then asks the device library to accept the registration code. The library's answer arrives
 * asynchronously through setCode, which is the only path to the server. On success the profile is
 * posted, the device record is updated, a notice is pushed, and calibration starts.
 */
package com.smart.android.smartcolor.bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegistDeviceForUserActivity extends BaseActivity implements BluetoothUtils.BluetoothRegisitionDelegate {
    /**
     * Device library shared through BluetoothUtils. checkData sends the registration code through
     * it, and updateUserInfo reads the SDK and firmware revisions from it.
     */
    private com.lannolor.DCICaranLib dCICaranLib;
    private KProgressHUD hud;
    /**
     * smsMobile is the number that counts as verified. It starts as the cached profile mobile and
     * is replaced by the number an SMS was last sent to. smsCode is the code generated for that
     * SMS, and it stays null until a send is attempted.
     */
    private String deviceName, smsMobile, smsCode, usertype;
    private JSONObject device, userInfo;
    private MyOneLineView textname, textmobile, textwechat, textaddress, textsms, texttype, textregistrationCode;
    /**
     * Set true after a successful SMS send and cleared only when the 60 s countdown finishes, so
     * repeat sends are ignored in between.
     */
    private boolean isRecievingSms = false;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_registdeviceforuser);
        setTitle("注册资料");
        showBackwardView("返回", true);
        showShareView("注册", true);

        Bundle extras = getIntent().getExtras();
        // The screen cannot work without a non-empty deviceName and a device extra, so it closes
        // at once if either is missing.
        if (extras == null || Utility.isObjectNull(extras.getString("deviceName")) || extras.get("device") == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在注册...");
        deviceName = extras.getString("deviceName");
        // Round-trips the Serializable extra through a JSON string to get a JSONObject. Later code
        // reads cusNum and cusName from it and puts registration fields into it by key.
        device = JSONObject.parseObject(JSON.toJSONString(extras.getSerializable("device")));

        dCICaranLib = BluetoothUtils.getInstance().getDciCaranLib();
        // Makes this activity the receiver of registration results. Without this, the setCode
        // reply to checkData would never reach updateUserInfo.
        BluetoothUtils.getInstance().setBluetoothRegisitionDelegate(this);

        userInfo = StaticVariable.getUserInfo();
        smsMobile = Utility.myConvertToString(userInfo == null ? null : userInfo.getString("mobile"));

        initView();
    }

    private void initView() {
        // Registration needs a live device connection. Without one the screen is closed before any
        // field is set up.
        if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
            ToastUtility.showShort("请连接设备后再进行注册");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        CircleImageView avtImageView = findViewById(R.id.avtImageView);
        // Only when the last login method is 0 is a stored image URL under the key weixinAvtImage
        // downloaded. Every other case shows the placeholder avatar.
        if (StaticVariable.getLastLoginMethord() == 0) {
            String imageUrl = ClassFun.getInstance().readSharedPre(this, "weixinAvtImage");
            if (!Utility.isObjectNull(imageUrl)) {
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
                asyncImageLoader.downloadImage(imageUrl, 0, false, (imageDrawable, position) -> avtImageView.setImageBitmap(imageDrawable));
            } else {
                avtImageView.setImageResource(R.mipmap.noperson);
            }
        } else {
            avtImageView.setImageResource(R.mipmap.noperson);
        }

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                checkData();
            }
        });

        MyOneLineView textdevicename = findViewById(R.id.textdeviceName);
        textregistrationCode = findViewById(R.id.textregistrationCode);
        textname = findViewById(R.id.textname);
        textmobile = findViewById(R.id.textmobile);
        textsms = findViewById(R.id.textsms);
        textwechat = findViewById(R.id.textwechat);
        textaddress = findViewById(R.id.textaddress);
        texttype = findViewById(R.id.texttype);

        textname.initItemWidthEdit(R.mipmap.icon_name, "姓名", "请输入真实姓名");
        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入手机号码");
        textmobile.showArrow(true);
        textmobile.setRightTextColor(R.color.material_blue);
        // If a verified number exists and the field still holds it, no SMS is needed. If the field
        // holds a different number, the code field is shown before sending, so checkData will then
        // demand a code.
        textmobile.setOnRootClickListener(v -> {
            if (!Utility.isObjectNull(smsMobile)) {
                if (textmobile.getEditContent().equals(smsMobile)) {
                    ToastUtility.showShort("您输入的手机号码不需要验证");
                    return;
                }
                textsms.setVisibility(View.VISIBLE);
            }
            btn_sendSms();
        }, 1);

        textsms.initItemWidthEdit(R.mipmap.icon_register, "验证码", "请输入手机验证码");
        // With a known bound mobile the row offers rebinding and hides the code field. Without one
        // the code field is shown, so the first number must be verified.
        if (!Utility.isObjectNull(smsMobile)) {
            textmobile.setRightText("修改绑定");
            textsms.setVisibility(View.GONE);
        } else {
            textmobile.setRightText("获取验证码");
            textsms.setVisibility(View.VISIBLE);
        }
        textwechat.initItemWidthEdit(R.mipmap.icon_wechat, "微信", "请输入微信号码");
        textaddress.initItemWidthEdit(R.mipmap.icon_address, "地址", "请输入联系地址");
        texttype.initMine(R.mipmap.btn_user, "用户类型", "请选择", true);
        texttype.setRightTextColor(R.color.material_blue);
        texttype.setOnRootClickListener(v -> {
            KeyboardUtils.hideSoftInput(v);
            showShopDialog();
        }, 0);

        if (StaticVariable.getUserInfo() != null) {
            textname.setEditContent(StaticVariable.getUserName());
            textmobile.setEditContent(StaticVariable.getUserInfo().getString("mobile"));
            textwechat.setEditContent(StaticVariable.getUserInfo().getString("weChat"));
            textaddress.setEditContent(StaticVariable.getUserInfo().getString("address"));
            // A user type stored in the cached profile pre-satisfies the user type check in
            // checkData, so the picker is only needed when it is empty.
            usertype = StaticVariable.getUserInfo().getString("userType");
            if (Utility.isObjectNull(usertype)) {
                texttype.setRightText("请选择");
            } else {
                texttype.setRightText(usertype);
            }
        }

        textregistrationCode.initItemWidthEdit(R.mipmap.icon_register, "注册号", "请输入设备号");
        // Strips the name prefix case-insensitively to get the serial. For example,
        // "DC_CARAN_AB12" gives "AB12". "dc_XY9" does not contain DC_CARAN_ in upper case, so the
        // second branch removes "dc_" and gives "XY9". replaceAll removes every match, not just a
        // leading one.
        String serialNo = deviceName.toUpperCase().contains("DC_CARAN_") ?
                deviceName.replaceAll("(?i)DC_CARAN_", "") : deviceName.replaceAll("(?i)DC_", "");

        textdevicename.initMine(R.mipmap.icon_device, "设备号", deviceName, false);
        // The serial becomes the default registration code. A name that leaves nothing, such as
        // "DC_CARAN_", instead makes the field visible for manual entry.
        if (Utility.isObjectNull(serialNo)) {
            textregistrationCode.setVisibility(View.VISIBLE);
        } else {
            textregistrationCode.setEditContent(serialNo);
        }
    }

    private void btn_sendSms() {
        KeyboardUtils.hideSoftInput(RegistDeviceForUserActivity.this);
        // The checks run in order: empty field, then exact mobile format, then the countdown
        // guard. A send that is still counting down returns silently, without a toast.
        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }
        if (isRecievingSms) {
            return;
        }

        // The code is generated on the phone and kept in smsCode. checkData later compares the
        // typed code against it and makes no server round trip.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject templateParam = new JSONObject();
        templateParam.put("code", smsCode);

        hud = KProgressHUD.create(RegistDeviceForUserActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在发送验证码...");
        hud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_116305045", textmobile.getEditContent(), templateParam, new IMapCallBack() {
            @Override
            public void success(Map map) {
                hud.dismiss();
                isRecievingSms = true;
                // The verified number is only updated after the SMS is sent. If the send fails,
                // smsMobile keeps its old value and checkData keeps asking for verification.
                smsMobile = textmobile.getEditContent();
                countDown();
            }

            @Override
            public void failure(String message) {
                hud.dismiss();
                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    private void countDown() {
        // Counts down 60000 ms in 1000 ms steps on the mobile row itself, replacing its right-hand
        // text.
        TimeCount time = new TimeCount(textmobile, 60000, 1000);
        time.start();
    }

    /**
     * Inner, non-static class so that onFinish can clear the activity's isRecievingSms flag and
     * allow a new send.
     */
    class TimeCount extends CountDownTimer {
        private final MyOneLineView button;

        public TimeCount(MyOneLineView button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.button = button;
        }

        @Override
        public void onFinish() {
            setButtonInfo("重新获取", "#03a9f4", true);
            isRecievingSms = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the remaining time. For example, a tick at 59999 ms shows
            // "59秒后获取".
            setButtonInfo((millisUntilFinished / 1000) + "秒后获取", "#ffffff", false);
        }

        private void setButtonInfo(String text, String color, boolean clickable) {
            button.setRightText(text);
            // Disables the whole mobile row while counting down and re-enables it when the
            // countdown finishes.
            button.setClickable(clickable);
        }
    }

    private void showShopDialog() {
        // Fixed list of eight user type labels. The chosen label text itself is stored in usertype
        // and sent as userType.
        List<String> list = new ArrayList<>();
        list.add("品牌经销商");
        list.add("承包商");
        list.add("建筑师");
        list.add("室内装潢师");
        list.add("室内设计师");
        list.add("业主");
        list.add("经纪人");
        list.add("其他");

        OptionPicker optionPicker = new OptionPicker(this);
        optionPicker.setData(list);
        optionPicker.setTitle("请选择职业");
        optionPicker.setHeight(900);
        optionPicker.setDefaultPosition(0);
        optionPicker.setCanceledOnTouchOutside(false);
        optionPicker.setOnOptionPickedListener((position, item) -> {
            usertype = Utility.myConvertToString(item);
            texttype.setRightText(usertype);
        });
        optionPicker.show();
    }

    private void checkData() {
        KeyboardUtils.hideSoftInput(RegistDeviceForUserActivity.this);

        // A blank registration code also reveals its field, which may have been prefilled and left
        // hidden, so the user can type one.
        if (textregistrationCode.getEditContent().length() == 0) {
            textregistrationCode.setVisibility(View.VISIBLE);
            ToastUtility.showLong("注册号不能为空");
            return;
        }
        if (userInfo == null) {
            ToastUtility.showLong("获取用户信息错误，不能保存用户信息");
            return;
        }
        if (textname.getEditContent().length() == 0) {
            ToastUtility.showLong("真实姓名不能为空");
            return;
        }
        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showLong("手机号码不能为空");
            return;
        }
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showLong("手机号码格式不正确");
            return;
        }
        // Code checks apply only while the code field is visible. That happens on first binding or
        // after the user chose to verify a different number.
        if (textsms.getVisibility() == View.VISIBLE) {
            if (smsCode == null) {
                ToastUtility.showShort("请先获取验证码");
                return;
            }
            if (textsms.getEditContent().length() == 0) {
                ToastUtility.showShort("请输入手机收到的验证码");
                return;
            }
            if (!smsCode.equals(textsms.getEditContent())) {
                ToastUtility.showShort("手机验证码不正确");
                return;
            }
        }
        // Applies even when the code field is hidden. The submitted mobile must equal the verified
        // number, so editing the number without verifying it blocks registration.
        if (!smsMobile.equals(textmobile.getEditContent())) {
            ToastUtility.showShort("请先验证手机号码");
            return;
        }

        if (Utility.isObjectNull(usertype)) {
            ToastUtility.showLong("请选择用户类型");
            return;
        }
        // Copies the customer fields from the device record into the profile now, because the
        // asynchronous setCode path only continues with userInfo.
        userInfo.put("cusNum", device.getString("cusNum"));
        userInfo.put("cusName", device.getString("cusName"));

        // Does not return a result. The device library later answers through setCode, and only a
        // true answer continues to updateUserInfo.
        dCICaranLib.setCodesWithOEMAndRegistrationCodes("tutue", textregistrationCode.getEditContent());
    }

    private void updateUserInfo() {
        String sdkRev = dCICaranLib.SDKRev();
        String firmwareRev = dCICaranLib.firmwareRev();
        // Uses the same prefix-stripping rule as initView, so deviceSerial matches the prefilled
        // registration code unless the user edited that field.
        String deviceSerial = deviceName.toUpperCase().contains("DC_CARAN_") ?
                deviceName.replaceAll("(?i)DC_CARAN_", "") : deviceName.replaceAll("(?i)DC_", "");

        if (userInfo == null) {
            ToastUtility.showShort("用户注册过程中发生错误!");
            return;
        }
        userInfo.put("name", textname.getEditContent());
        // Sends smsMobile rather than the raw field. checkData has already required the two to be
        // equal.
        userInfo.put("mobile", smsMobile);
        userInfo.put("weChat", textwechat.getEditContent());
        userInfo.put("address", textaddress.getEditContent());
        userInfo.put("userType", usertype);
        userInfo.put("sdkRev", sdkRev);
        userInfo.put("deviceModel", "ColorReader");
        userInfo.put("firmwareRev", firmwareRev);
        userInfo.put("deviceSerial", deviceSerial);
        userInfo.put("deviceName", deviceName);
        userInfo.put("oemcode", "tutue");
        userInfo.put("registrationCode", textregistrationCode.getEditContent());
        userInfo.put("appVersion", ClassFun.getInstance().getLocalVersionName(getApplicationContext()));
        userInfo.put("mobileType", "Android");
        userInfo.put("mobileVersionName", com.blankj.utilcode.util.DeviceUtils.getSDKVersionName());
        userInfo.put("mobileModel", com.blankj.utilcode.util.DeviceUtils.getModel());
        userInfo.put("mobileManufacturer", com.blankj.utilcode.util.DeviceUtils.getManufacturer());
        userInfo.put("latitude", StaticVariable.getLatitude());
        userInfo.put("longitude", StaticVariable.getLongitude());

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "AddClient", userInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult r) {
                // The reply data is parsed before Errno is checked. Only the Errno 0 branch reads
                // the name from it.
                JSONObject cus = JSONObject.parseObject(r.Data);
                if (r.Errno == 0) {
                    ClassFun.getInstance().saveSharedPre(RegistDeviceForUserActivity.this, "isFirstMessure", "yes");
                    ClassFun.getInstance().saveSharedPre(RegistDeviceForUserActivity.this, "registrationCode", textregistrationCode.getEditContent());
                    // The in-memory session is replaced with the submitted profile. The customer
                    // number and name come from userInfo, which was filled from the device record,
                    // not from the reply.
                    StaticVariable.setUserInfo(userInfo);
                    StaticVariable.setUserName(cus.getString("name"));
                    StaticVariable.setCusNum(userInfo.getString("cusNum"));
                    StaticVariable.setCusName(userInfo.getString("cusName"));

                    // The device update runs independently and its outcome is not awaited.
                    // Calibration opens as soon as the profile is accepted.
                    updateDeviceClient();
                    Intent intent = new Intent(RegistDeviceForUserActivity.this, CalibrationDeviceActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtility.showShort("更新用户数据时发生错误！");
                }
            }

            @Override
            public void failure(ApiResult r) {
                // 50003: the mobile number is already used by another user
                if (r.Errno == 50003) {
                    ToastUtility.showShort("您输入的电话号码已被其他用户占用！");
                } else {
                    ToastUtility.showShort("更新用户信息时发生错误！" + r.Errmsg);
                }
            }
        });
    }

    private void updateDeviceClient() {
        // Without a device record there is nothing to mark as registered, so the update and the
        // push notice are both skipped.
        if (device == null) {
            return;
        }

        device.put("registIp", StaticVariable.getLocalIp());
        device.put("registClientNum", StaticVariable.getUserNum());
        // Registration time is stored as epoch milliseconds from the phone clock.
        device.put("registTime", System.currentTimeMillis());
        device.put("mobileType", "Android");
        device.put("mobileVersionName", com.blankj.utilcode.util.DeviceUtils.getSDKVersionName());
        device.put("mobileModel", com.blankj.utilcode.util.DeviceUtils.getModel());
        device.put("mobileManufacturer", com.blankj.utilcode.util.DeviceUtils.getManufacturer());

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_CustomerDevice", device, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult r) {
                // Builds the notice from the session user name, the current phone time as HH:mm,
                // and the registration code as it is now in the field.
                String pushMessage = String.format("顾客: %s 于 %s 成功注册系列号为 %s 的设备",
                        StaticVariable.getUserName(),
                        Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"),
                        textregistrationCode.getEditContent());
                // The notice goes to the customer number that was stored in the session when the
                // profile was accepted.
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer",
                        StaticVariable.getCusNum(),
                        "新设备注册成功",
                        pushMessage);
            }

            @Override
            public void failure(ApiResult r) {
            }
        });
    }

    @Override
    public void setCode(boolean success) {
        if (success) {
            updateUserInfo();
        } else {
            ToastUtility.showShort("注册设备失败，请与管理员联系");
        }
    }

    @Override
    public void getCode(String code, String oemCode, boolean adjusted) {
    }
}
