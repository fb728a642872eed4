/*
 * Shows the signed-in user's profile as editable rows and sends edits, device unbinding and
 * account closing to the server. All handlers share one working copy of the profile in userInfo,
 * taken from StaticVariable at start and replaced whenever the server or the ID upload screen
 * returns a newer one. A changed phone number must pass a locally checked SMS code before
 * checkData lets it be saved, and smsMobile records the number that code was sent to. Tapping the
 * device row runs Bluetooth permissions, then location permission, then either device registration
 * or a confirmed unbind followed by a profile update.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.CustomerInfoActivity;
import com.smart.android.smartcolor.activity.UploadIDCardActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

import java.util.Map;

/**
 * layoutId and init are the BaseFragment hooks this screen overrides; every view lookup goes
 * through getView(), so initView only works once the layout has been inflated.
 */
public class UserInfoFragment extends BaseFragment {
    /**
     * Only rows read again later by checkData, saveUserInfo or callbacks are kept as fields; the
     * other rows are locals in initView.
     */
    private MyOneLineView textname, textmobile, textsms, textwechat, textpassword, textaddress, textrealname, textbank, textaccount;
    /**
     * Working copy of the profile; saveUserInfo and the ID upload result replace it, and saving
     * sends a copy of it with edited fields overlaid.
     */
    private JSONObject userInfo;
    /**
     * Set true after an SMS is sent and back to false when the 60 second countdown finishes, so
     * btn_sendSms ignores taps in between.
     */
    private boolean isRecievingSms = false;
    /**
     * Set after the ID upload screen returns data and cleared after a successful save, so the back
     * button asks before leaving with unsaved real-name data.
     */
    private boolean isNeedSave = false;
    /**
     * One progress indicator shared by all requests; each request overwrites it, and each callback
     * dismisses whichever one is current.
     */
    private KProgressHUD hud;
    /**
     * smsMobile is the number counted as verified: the stored mobile at start, then the number an
     * SMS was last sent to. smsCode stays null until the first send, and deviceSerialNo keeps the
     * serial number for the unbind notice.
     */
    private String smsMobile, smsCode, deviceSerialNo;

    @Override
    protected int layoutId() {
        return R.layout.fragment_userinfo;
    }


    @Override
    protected void init() {
        setTitle("用户信息");
        enableLeftButton("返回", 0);
        enableRightButton("注销", 0);

        // Starting smsMobile at the stored mobile means an unchanged number needs no new SMS code.
        userInfo = StaticVariable.getUserInfo();
        smsMobile = Utility.myConvertToString(userInfo.getString("mobile"));

        initView();
    }

    private void initView() {
        //头像设置
        CircleImageView avatarImageView = getView().findViewById(R.id.avtImageView);
        String avatarUrl = userInfo.getString("avatarUrl");
        if (!Utility.isObjectNull(avatarUrl)) {
            AsyncImageLoader myloadImage = new AsyncImageLoader(context);
            // The callback shows the bitmap when the download succeeds and falls back to the
            // placeholder when it returns null; the position argument is not used here.
            myloadImage.downloadImage(avatarUrl, 0, false, (imageBitmap, postion) -> {
                if (imageBitmap != null) {
                    // 更新UI的操作
                    avatarImageView.setImageBitmap(imageBitmap);
                } else {
                    avatarImageView.setImageResource(R.mipmap.noperson);
                }
            });
        } else avatarImageView.setImageResource(R.mipmap.noperson);

        MyOneLineView inMessureDeviceName = getView().findViewById(R.id.textdeviceName);
        textname = getView().findViewById(R.id.textname);
        textmobile = getView().findViewById(R.id.textmobile);
        textsms = getView().findViewById(R.id.textsms);
        textwechat = getView().findViewById(R.id.textwechat);
        textpassword = getView().findViewById(R.id.textpassword);
        MyOneLineView textcus = getView().findViewById(R.id.textcus);
        textaddress = getView().findViewById(R.id.textaddress);
        textrealname = getView().findViewById(R.id.textrealname);

        Button btn_qccode = getView().findViewById(R.id.btn_qccode);

        MyOneLineView textpaydiscount = getView().findViewById(R.id.textpaydiscount);

        textbank = getView().findViewById(R.id.textbank);
        textaccount = getView().findViewById(R.id.textaccount);

        // 判断是否已绑定设备
        if (Utility.isObjectNull(userInfo.getString("deviceName"))) {
            inMessureDeviceName.initMine(R.mipmap.icon_device, "设备号", "未绑定设备", true);
        } else
            inMessureDeviceName.initMine(R.mipmap.icon_device, "设备号", userInfo.getString("deviceName") + "        解绑设备", true);
        inMessureDeviceName.setRightTextColor(R.color.material_blue);
        inMessureDeviceName.setOnRootClickListener(v -> {
            // On API 31 and above the runtime Bluetooth permissions are requested first, and their
            // callback then asks for location; older versions ask only for coarse location. Both
            // paths reach optBluetooth only after location is granted.
            if (Build.VERSION.SDK_INT >= 31) {
                bluetoothPermission.launch(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"});
            } else {
                locationPermission.launch(new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
            }
        }, 0);


        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入手机号码");
        textmobile.setEditContent(smsMobile);

        textmobile.showArrow(true);
        textmobile.setRightTextColor(R.color.material_blue);
        // With a stored mobile, an unchanged field is refused and a changed one reveals the code
        // row before sending. With no stored mobile the code row is already visible, so the SMS is
        // sent straight away.
        textmobile.setOnRootClickListener(v -> {
            if (!Utility.isObjectNull(smsMobile)) {
                if (textmobile.getEditContent().equals(smsMobile)) {
                    ToastUtility.showShort("您输入的手机号码不需要验证, 请修改手机号码");
                    return;
                }
                textsms.setVisibility(View.VISIBLE);
            }
            btn_sendSms();
        }, 1);

        textsms.initItemWidthEdit(R.mipmap.icon_register, "验证码", "请输入手机验证码");
        // The code row starts hidden when a verified number exists; checkData asks for a code only
        // while that row is visible.
        if (!Utility.isObjectNull(smsMobile)) {
            textmobile.setRightText("修改绑定");
            textsms.setVisibility(View.GONE);
        } else {
            textmobile.setRightText("获取验证码");
            textsms.setVisibility(View.VISIBLE);
        }

        textpassword.initItemWidthEdit(R.mipmap.item_copy, "密码", "请输入密码");
        textwechat.initItemWidthEdit(R.mipmap.icon_wechat, "微信", "请输入微信号码");
        textaddress.initItemWidthEdit(R.mipmap.icon_address, "地址", "请输入联系地址");
        textbank.initItemWidthEdit(R.mipmap.icon_address, "银行", "请输入收款银行");
        textaccount.initItemWidthEdit(R.mipmap.icon_address, "帐号", "请输入收款帐号");

        textpassword.setEditContent(userInfo.getString("password"));
        textwechat.setEditContent(userInfo.getString("weChat"));
        textaddress.setEditContent(userInfo.getString("address"));
        textbank.setEditContent(userInfo.getString("bank"));
        textaccount.setEditContent(userInfo.getString("account"));

        // 实名认证计算
        if (userInfo.getBooleanValue("is_real")) {
            //实名认证完成的用户
            textname.initMine(R.mipmap.icon_name, "真实姓名", userInfo.getString("real_name"), false);
            textrealname.setVisibility(View.GONE);
        } else {
            textname.initItemWidthEdit(R.mipmap.icon_name, "姓名", "请输入真实姓名");
            textname.setEditContent(userInfo.getString("name"));
            //没有经过实名认证的用户
            textrealname.initMine(R.mipmap.icon_register, "实名认证", "上传身份证", true);
            textrealname.setRightTextColor(R.color.material_blue);
            textrealname.setOnRootClickListener(v -> {
                if (!isAdded()) return;
                // The ID upload opens only when the number in the field is the verified one,
                // meaning either the unchanged stored number or the one a code was just sent to.
                if (!textmobile.getEditContent().equals(smsMobile)) {
                    ToastUtility.showShort("请先获取手机验证码");
                    return;
                }
                Intent intent = new Intent(context, UploadIDCardActivity.class);
                launcher.launch(intent);
            }, 3);
        }
        // payDiscount is a fraction shown as a whole percent: 0.15 gives 15.000000000000002, which
        // formats as "15%".
        textpaydiscount.initMine(R.mipmap.icon_device, "销售提成比例", String.format("%.0f%%", userInfo.getDoubleValue("payDiscount") * 100d), true);
        textpaydiscount.setRightTextColor(R.color.material_red);
        textpaydiscount.setOnRootClickListener(v -> {
            String text = String.format("您通过实名认证后，将自动加入我公司全渠道推广计划，最多可以获取%.0f%%的销售额佣金提成。具体情况可以通过“更多--关于我们”栏目中的联系方式与我司联系，获取更详情的推广政策。", userInfo.getDoubleValue("payDiscount") * 100d);
            new MyAlertDialog(context).builder()
                    .setTitle("加入推广计划")
                    .setMsg(text)
                    .setPositiveButton("确定", v1 -> {
                    })
                    .show();
        }, 2);

        textcus.initMine(R.mipmap.icon_name, "服务中心", userInfo.getString("cusName"), true);
        textcus.setRightTextColor(R.color.material_blue);
        textcus.setOnRootClickListener(v -> viewCustomer(), 2);


        // Hides the keyboard before showing the QR code dialog fragment.
        btn_qccode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                ShopShareQcCodeFragment.newInstance().show(fragmentManager, "shopqccode");
            }
        });

        // The save request is sent only after checkData passes, and checkData hides the keyboard
        // as its last step.
        getView().findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (checkData()) saveUserInfo();
            }
        });
    }

    /**
     * Launchers are created in field initializers so they are registered while the fragment is
     * being constructed; the Activity Result API rejects registration once the fragment has
     * started.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
        // A missing result entry, which can happen if the request was cancelled, is handled the
        // same way as a denial: the permissions explanation dialog is shown.
        if (map.get("android.permission.ACCESS_COARSE_LOCATION") != null) {
            if (Boolean.TRUE.equals(map.get("android.permission.ACCESS_COARSE_LOCATION"))) {
                optBluetooth();
            } else
                // Explain to the user that the feature requires the permission
                ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
        }
    });

    private final ActivityResultLauncher<String[]> bluetoothPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
        // Both Bluetooth permissions must be present and granted. Only then is location requested,
        // which continues the chain to optBluetooth.
        if (map.get("android.permission.BLUETOOTH_SCAN") != null && map.get("android.permission.BLUETOOTH_CONNECT") != null) {
            if (Boolean.TRUE.equals(map.get("android.permission.BLUETOOTH_SCAN")) && Boolean.TRUE.equals(map.get("android.permission.BLUETOOTH_CONNECT"))) {
                if (Build.VERSION.SDK_INT >= 31) {
                    locationPermission.launch(new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
                }
            } else
                // Explain to the user that the feature requires the permission
                ClassFun.getInstance().showPermissionsDialog(context, "蓝牙");
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "蓝牙");
        }
    });

    /**
     * The choice depends on registrationCode, not deviceName. With no code, the user may open the
     * device list to register; with one, the unbind confirmation opens.
     */
    private void optBluetooth() {
        if (Utility.isObjectNull(userInfo.getString("registrationCode"))) {
            new MyAlertDialog(context).builder()
                    .setTitle("设备未注册")
                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                    .setPositiveButton("确定", v -> {
                        Intent devIntent = new Intent(context, GetDeviceListActivity.class);
                        startActivity(devIntent);
                    })
                    .setNegativeButton("取消", v -> {
                    })
                    .show();
        } else btn_disBindDevice();
    }

    @Override
    protected void navLeftClicked() {
        // With pending ID upload data, confirming validates and saves (a successful save closes
        // the screen), while cancelling closes the modal with false and drops the changes.
        if (isNeedSave) {
            new MyAlertDialog(context).builder()
                    .setTitle("未保存")
                    .setMsg("实名认证信息未保存，是否确定要保存信息后返回上页？")
                    .setPositiveButton("确定", v -> {
                        if (checkData()) saveUserInfo();
                    })
                    .setNegativeButton("取消", v -> getMainActivity().closeModalFragment(self, false))
                    .show();


        } else super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // Closing the account runs the same checkData as saving, so an unverified phone number or
        // a missing address blocks the request.
        new MyAlertDialog(context).builder()
                .setTitle("注销帐号")
                .setMsg("注销帐号后，您在本公司保存的所有信息将被删除，是否确定要注销帐号？")
                .setPositiveButton("确定", v -> {
                    if (checkData()) unRegisterUser();
                })
                .setNegativeButton("取消", v -> {
                })
                .show();
    }

    private void unRegisterUser() {
        // Round-tripping through JSON builds a separate copy, so stopFlag is never written into
        // userInfo, including when the request fails.
        JSONObject dic = JSONObject.parseObject(userInfo.toJSONString());
        dic.put("stopFlag", true);

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在注销帐号...");
        hud.show();
        // Sends the whole profile with stopFlag set through PUT. On success it shows a notice and
        // finishes the current activity through MyApp.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", dic, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                hud.dismiss();
                ClassFun.getInstance().showDialogWindow(context, "注销帐号申请成功", "您的相关资料我司将在短期内进行清理，请自行卸载App！");
                MyApp.getInstance().finishActivity();
            }

            @Override
            public void failure(ApiResult error) {
                hud.dismiss();

                ToastUtility.showShort("注销帐号过程中发生错误，请稍候再试");
            }
        });
    }

    /**
     * Input checks run before the countdown guard, so an empty or malformed number still shows a
     * toast while a countdown is running.
     */
    private void btn_sendSms() {
        KeyboardUtils.hideSoftInput(getView());

        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        if (isRecievingSms) return;

        // Each send generates a new code and overwrites the old one, so only the latest SMS code
        // passes checkData.
        smsCode = ClassFun.getInstance().getSmsRandomCode();

        JSONObject param = new JSONObject();
        param.put("code", smsCode);

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在发送验证码...");
        hud.show();

        // smsMobile and the countdown change only in the success path. After a failure, the
        // verified number stays unchanged and the user can retry at once.
        ClassFun.getInstance().SendSmsToUser("SMS_116305044", textmobile.getEditContent(), param, new IMapCallBack() {
            @Override
            public void success(Map map) {
                hud.dismiss();

                isRecievingSms = true;
                smsMobile = textmobile.getEditContent();
                countDown();
            }

            @Override
            public void failure(String error) {
                hud.dismiss();

                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    /**
     * 60000 ms total with 1000 ms ticks: each tick shows whole seconds left using integer
     * division, for example 42800 ms shows "42秒后获取".
     */
    private void countDown() {
        TimeCount time = new TimeCount(textmobile, 60000, 1000);
        time.start();
    }

    /**
     * An inner, non-static class, so onFinish can reset the fragment's isRecievingSms field
     * directly.
     */
    class TimeCount extends CountDownTimer {
        private final MyOneLineView button;

        public TimeCount(MyOneLineView button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            this.button = button;
        }

        @Override
        public void onFinish() {//计时完毕时触发
            setButtonInfo("重新获取", "#03a9f4", true);
            isRecievingSms = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            setButtonInfo(millisUntilFinished / 1000 + "秒后获取", "#ffffff", false);
        }

        /**
         * Changes only the row's right-hand text and whether it can be clicked.
         */
        private void setButtonInfo(String text, String backgroundColor, boolean clickable) {
            button.setRightText(text);
            button.setClickable(clickable);
        }
    }

    /**
     * The registration code shown in the message is read again when the user confirms, and nothing
     * is sent if it is empty by then.
     */
    private void btn_disBindDevice() {
        new MyAlertDialog(context).builder()
                .setTitle("解绑设备")
                .setMsg(String.format("您将解绑注册号为：%s 的设备，解绑后，您当前的帐户将不能正常使用设备读取颜色。是否确定要解绑设备？", userInfo.getString("registrationCode")))
                .setPositiveButton("确认", view -> {
                    if (!Utility.isObjectNull(userInfo.getString("registrationCode")))
                        disBindDevice();
                })
                .setNegativeButton("取消", view -> {
                })
                .show();
    }

    // 对设备进行解绑
    private void disBindDevice() {
        // The serial number is kept in a field because the unbind notice text is built later, in
        // the profile update callback.
        deviceSerialNo = userInfo.getString("registrationCode");

        // A double-brace initializer: an anonymous JSONObject subclass fills in the serial number
        // and client number when it is created.
        JSONObject param = new JSONObject() {
            {
                put("serialNo", userInfo.getString("registrationCode"));
                put("clientNum", StaticVariable.getUserNum());
            }
        };

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在解绑设备...");
        hud.show();

        // When Errno is 0, the progress indicator stays on screen, and saveDisbindUserInfo
        // dismisses it after the follow-up profile update.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_CustomerDevice", "DisBindDevice", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                if (response.Errno == 0) {
                    saveDisbindUserInfo();
                } else {
                    hud.dismiss();
                    // 显示解绑失败的提示
                    ToastUtility.showShort("解绑设备过程中发生未知错误，解绑失败！");
                }
            }

            @Override
            public void failure(ApiResult error) {
                hud.dismiss();

                ToastUtility.showShort("解绑失败设备！" + error.Errmsg);
            }
        });
    }

    // 检查有效性
    private boolean checkData() {
        // Every check below shows a toast and returns false at the first failure, so the user sees
        // only one problem at a time.
        if (userInfo == null) {
            ToastUtility.showLong("获取用户信息错误，不能保存用户信息");
            return false;
        }

        // A name is required only from users without real-name verification, because verified
        // users have a read-only name row.
        if (!userInfo.getBooleanValue("is_real") && textname.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入真实姓名");
            return false;
        }
        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入手机号码");
            return false;
        }
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showShort("手机号码格式不正确");
            return false;
        }

        // 如果要验证短信, 那么继续 ！
        if (textsms.getVisibility() == View.VISIBLE) {
            if (smsCode == null) {
                ToastUtility.showShort("请先获取验证码");
                return false;
            }
            if (textsms.getEditContent().length() == 0) {
                ToastUtility.showShort("请输入手机收到的验证码");
                return false;
            }
            // 核对验证码
            if (!smsCode.equals(textsms.getEditContent())) {
                ToastUtility.showShort("手机验证码不正确");
                return false;
            }
        }

        // 验证开始前必须验证接受验证码的手机号码是否正确
        if (!textmobile.getEditContent().equals(smsMobile)) {
            ToastUtility.showShort("请先验证手机号码");
            return false;
        }
        // A password is required only when the last login method value is 1; otherwise an empty
        // field is allowed and the stored password is kept.
        if (textpassword.getEditContent().length() == 0 && StaticVariable.getLastLoginMethord() == 1) {
            ToastUtility.showShort("请输入密码");
            return false;
        }
        if (textaddress.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入联系地址");
            return false;
        }

        KeyboardUtils.hideSoftInput(getView());
        return true;
    }

    // 保存信息
    private void saveUserInfo() {
        // Works on a copy. Name and password are overwritten only when non-empty, so blank fields
        // keep their stored values, and mobile always comes from smsMobile rather than the edit
        // field.
        JSONObject dic = JSONObject.parseObject(userInfo.toJSONString());
        if (textname.getEditContent().length() > 0)
            dic.put("name", textname.getEditContent());
        dic.put("mobile", smsMobile); // 只能保存已经经过短信验证的手机号
        if (textpassword.getEditContent().length() > 0)
            dic.put("password", textpassword.getEditContent());
        dic.put("weChat", textwechat.getEditContent());
        dic.put("address", textaddress.getEditContent());
        dic.put("bank", textbank.getEditContent());
        dic.put("account", textaccount.getEditContent());

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在保存数据...");
        hud.show();
        // On success the server's Data replaces both userInfo and the global copy before the modal
        // closes with true. Errno 50003 gets a specific message that the phone number is already
        // in use.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "AddClient", dic, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                hud.dismiss();

                JSONObject userInfo = JSONObject.parseObject(response.Data);
                UserInfoFragment.this.userInfo = userInfo;
                StaticVariable.setUserInfo(userInfo);
                StaticVariable.setUserName(userInfo.getString("name"));
                isNeedSave = false;
                ToastUtility.showShort("更新用户信息成功");
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult error) {
                hud.dismiss();

                String errmsg = "更新用户信息时发生错误！" + error.Errmsg;
                if (error.Errno == 50003) {
                    errmsg = "您输入的电话号码已被其他用户占用！";
                }
                ToastUtility.showShort(errmsg);
            }
        });
    }

    //保存解除绑定后的用户信息
    private void saveDisbindUserInfo() {
        //清空设备相关字段后保存用户信息
        JSONObject param = JSONObject.parseObject(userInfo.toJSONString());
        // Blanking every device field in a copy, rather than removing the keys, sends empty values
        // to the server while the local userInfo stays as it was.
        param.put("registrationCode", "");
        param.put("deviceName", "");
        param.put("oemcode", "");
        param.put("deviceModel", "");
        param.put("sdkRev", "");
        param.put("firmwareRev", "");

        // This request reuses the progress indicator left open by disBindDevice and dismisses it
        // in both callbacks.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                hud.dismiss();

                // Data is parsed before Errno is checked, and the parsed body is used only when
                // Errno is 0.
                JSONObject body = JSONObject.parseObject(response.Data);
                if (response.Errno == 0) {
                    StaticVariable.setUserInfo(body);
                    StaticVariable.setUserName(body.getString("name"));

                    // Drops the live device connection so the unbound device is not kept in use
                    // after unbinding.
                    BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
                    ToastUtility.showShort("解绑设备成功");

                    // Resets the first-measurement flag and deletes the stored registration code,
                    // so the next device use starts from scratch.
                    ClassFun.getInstance().saveSharedPre(context, "isFirstMessure", "yes");          //首次进行颜色对比标识符复位
                    ClassFun.getInstance().deleteSharedPre(context, "registrationCode");                 //删除注册码

                    // Only hours and minutes of the current time appear in the notice.
                    String madeDate = Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm");
                    String content = String.format("顾客: %s 于 %s 成功解绑系列号为 %s 的设备", StaticVariable.getUserName(), madeDate, deviceSerialNo);
                    // Notifies the service centre identified by StaticVariable.getCusNum() with
                    // the user's name, the time and the saved serial number, then closes the modal
                    // with true.
                    ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(), "解绑设备通知", content);             //向服务中心推送解绑通知

                    getMainActivity().closeModalFragment(self, true);
                } else ToastUtility.showShort("解绑设备时发生错误！");
            }

            @Override
            public void failure(ApiResult error) {
                hud.dismiss();

                ToastUtility.showShort("解绑设备时发生错误！" + error.Errmsg);
            }
        });
    }

    /**
     * Converts the Serializable "user" map returned by the ID upload screen to a JSONObject and
     * applies it locally and globally straight away. The server save happens only when the user
     * saves, which is why isNeedSave is set.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        // A result without extras is ignored, leaving the form and isNeedSave
                        // unchanged.
                        if (intent == null || intent.getExtras() == null) return;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) intent.getExtras().getSerializable("user");
                        userInfo = JSONObject.parseObject(JSON.toJSONString(map));
                        StaticVariable.setUserInfo(userInfo);
                        StaticVariable.setUserName(userInfo.getString("real_name"));
                        // The real name is put into the editable name row, so the next save sends
                        // it as "name" (saveUserInfo writes name only when non-empty).
                        textname.setEditContent(userInfo.getString("real_name"));

                        textrealname.setVisibility(View.GONE);

                        isNeedSave = true;
                    }
                }
            });

    /**
     * Opens the service centre details screen as a plain activity and does not wait for a result.
     */
    private void viewCustomer() {
        Intent devIntent = new Intent(context, CustomerInfoActivity.class);
        startActivity(devIntent);
    }

}
