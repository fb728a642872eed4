/*
 * Shows a registration dialog that takes a mobile number, an SMS code and a password. Sending a
 * code generates it locally, asks ClassFun to text it to the number, and on success records the
 * number in smsMobile and locks the send button for 60 seconds through TimeCount. Registering
 * requires the policy radio button to be checked. It then compares the typed code and number with
 * the stored ones before calling WXLogin with the reg action. On success it saves the login
 * credentials and method, tells the listener and closes.
 */
package com.smart.android.smartcolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.wxapi.WXLogin;

import java.util.Map;

public class RegistFragment extends DialogFragment {
    private View view;
    private Context context;
    /**
     * Set by setRegistUserListener and cleared in onDetach; it may be null, so every use is
     * guarded.
     */
    private OnRegistUserListener mListener;

    private EditText textMobile;
    private EditText textSms;
    private Button btnSms;
    private EditText textPwd;

    private KProgressHUD hud;
    /**
     * Code generated for the last send attempt; null until btn_sendSms passes its number checks.
     */
    private String smsCode;
    /**
     * Number the last successful SMS went to. Null means no code has been sent yet, and btn_regist
     * rejects that case before comparing codes.
     */
    private String smsMobile;

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static RegistFragment newInstance() {
        RegistFragment fragment = new RegistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_regist, container, false);
        initView();
        return view;
    }

    private void initView() {
        textMobile = (EditText) view.findViewById(R.id.textMobile);
        textSms = (EditText) view.findViewById(R.id.textSms);
        btnSms = (Button) view.findViewById(R.id.btnSms);
        textPwd = (EditText) view.findViewById(R.id.textPwd);

        View btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });

        btnSms.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_sendSms();
            }
        });

        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton) ;
        View btnRegist = view.findViewById(R.id.btnregist);
        btnRegist.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);

                // Registration goes ahead only when the policy radio button is checked; otherwise
                // the user just sees a toast.
                if(radioButton.isChecked()) {
                    btn_regist();
                }else {
                    ToastUtility.showShort("请先阅读并同意隐私政策后再继续！");
                }
            }
        });

        View textViewAgree = view.findViewById(R.id.textAgree) ;
        textViewAgree.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", "https://www.app.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
    }

    /**
     * The number is validated (non-empty, then RegexUtils.isMobileExact) before a code is
     * generated, so invalid input leaves smsCode unchanged.
     */
    private void btn_sendSms() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }

        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // The code is sent as the "code" parameter and also kept here for the comparison in
        // btn_regist.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject clientParams = new JSONObject();
        clientParams.put("code", smsCode);

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在发送验证码...");
        hud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_116305045",
                textMobile.getText().toString(),
                clientParams,
                new IMapCallBack() {
                    @Override
                    public void success(Map event) {
                        hud.dismiss();
                        countDown();
                        // smsMobile is read from the field when the reply arrives, not when the
                        // request was made.
                        smsMobile = textMobile.getText().toString();
                    }

                    @Override
                    public void failure(String str) {
                        hud.dismiss();
                        ToastUtility.showShort("获取验证码短信失败");
                    }
                });
    }

    private void countDown() {
        // 60000 ms in 1000 ms steps keeps the send button showing a countdown and unclickable for
        // about a minute.
        TimeCount timer = new TimeCount(btnSms, 60000, 1000);// 参数依次为总时长,倒计时的时间间隔
        timer.start();
    }

    /**
     * The checks run in order and stop at the first failure with a toast: number present and
     * valid, a code sent, a code entered, the code matches, the number unchanged since sending,
     * and a password present.
     */
    private void btn_regist() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }

        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        if (smsMobile == null) {
            ToastUtility.showShort("请先获取验证码");
            return;
        }

        if (textSms.getText().length() == 0) {
            ToastUtility.showShort("请输入手机收到的验证码");
            return;
        }

        // A non-null smsMobile means smsCode was set before the send that succeeded, so this
        // comparison always has a code to test.
        if (!smsCode.equals(textSms.getText().toString())) {
            ToastUtility.showShort("手机验证码不正确");
            return;
        }

        if (!textMobile.getText().toString().equals(smsMobile)) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }

        if (textPwd.getText().length() == 0) {
            ToastUtility.showShort("请输入密码");
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在注册用户中...");
        hud.show();

        // The success callback does not close the HUD; onDestroy closes it once dismiss() removes
        // the fragment.
        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.reg,
                textMobile.getText().toString(),
                textPwd.getText().toString(),
                new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        //保存用户信息
                        ClassFun.getInstance().saveSharedPre(context,"userLoginMobile",textMobile.getText().toString()) ;
                        ClassFun.getInstance().saveSharedPre(context,"userLoginPassword",textPwd.getText().toString()) ;
                        // Records login method 1 both in preferences and in StaticVariable, so the
                        // running session and the stored value agree.
                        ClassFun.getInstance().saveSharedPre(context,"lastLoginMethord","1") ;
                        StaticVariable.setLastLoginMethord(1) ;

                        if (mListener != null) {
                            mListener.onRegistResult(true);
                        }
                        dismiss();
                    }

                    @Override
                    public void failure(String s) {
                        hud.dismiss();
                        ToastUtility.showShort(s);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Closes any HUD still showing, such as the one left open after a successful registration.
        if (hud != null) {
            hud.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the HUDs, the WebViewActivity intent and the preference writes.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach stops late callbacks from reaching a host that is gone.
        mListener = null;
    }

    public void setRegistUserListener(OnRegistUserListener listener) {
        mListener = listener;
    }

    public interface OnRegistUserListener {
        void onRegistResult(boolean isSuccess);
    }

    /**
     * A static nested class that holds only the button, not the fragment.
     */
    static class TimeCount extends CountDownTimer {
        private final Button button;

        public TimeCount(Button button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,倒计时的时间间隔
            this.button = button;
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Re-enables the button with the retry label when the countdown ends.
            setButtonInfo("重新获取", true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // The seconds come from whole-number division: 59999 ms left shows "59秒后获取".
            setButtonInfo( millisUntilFinished / 1000 + "秒后获取", false);
        }

        private void setButtonInfo(String info, boolean clickable) {
            button.setText(info);
            button.setClickable(clickable);
        }
    }
}
