/*
 * Runs a dialog that lets a user reset a password by phone. A random code is made locally and sent
 * by SMS to the entered number, and later compared with what the user types. A successful send
 * starts a 60-second countdown on the send button and records the number in smsMobile. Submitting
 * checks the fields in a fixed order, then asks WXLogin to set the new password for that number.
 * On success it saves the mobile, password and login method to shared preferences, tells the
 * registered listener and closes the dialog.
 */
package com.smart.android.smartcolor;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 用户找回密码时用
 */
public class ForgotPasswordFragment extends DialogFragment {

    /**
     * Root view inflated in onCreateView; initView and the editor listener both work through it,
     * so it must exist before either runs.
     */
    private View                    view;
    private EditText                textMobile;
    private EditText                textSms;
    private Button                  btnSms;
    private EditText                textPwd;
    private EditText                textPwdRetry;
    /**
     * Progress dialog rebuilt on every send or submit, so onDestroy can only dismiss the most
     * recent one.
     */
    private KProgressHUD            hud;
    /**
     * Set in onAttach and used to build the HUD and write shared preferences, so it is null until
     * the fragment is attached.
     */
    private Context                 context;

    private OnGetpasswordListener   mListener;

    // 找回密码的手机号码
    private String                  smsMobile;
    /**
     * Overwritten on every send attempt, before the request goes out.
     */
    private String                  smsCode;

    public interface OnGetpasswordListener {
        /**
         * 登陆结果，true-登陆成功，false-登陆失败
         * @param success
         */
        void onGetPasswordResult(boolean success);
    }

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments from it.
     */
    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        initView();
        return view;
    }

    private void initView() {

        textMobile = view.findViewById(R.id.textMobile);
        textSms = view.findViewById(R.id.textSms);
        btnSms = view.findViewById(R.id.btnSms);
        textPwd = view.findViewById(R.id.textPwd);
        textPwdRetry = view.findViewById(R.id.textPwdRetry);
        // Pressing the keyboard action on the confirm-password field submits the form the same way
        // as the reset button.
        textPwdRetry.setOnEditorActionListener(mOnEditorActionListener);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismissAllowingStateLoss();
            }
        });

        btnSms.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_sendSms();
            }
        });

        view.findViewById(R.id.btnForgotPsw).setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_forgotpwd();
            }
        });

    }

    private void btn_sendSms() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }

        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // The code is made here and passed to the SMS call as the "code" parameter, so the message
        // and the later check in btn_forgotpwd use the same value.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject param = new JSONObject();
        param.put("code", smsCode);

        hud = KProgressHUD.create(context).
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).
                setDetailsLabel("正在发送验证码...");
        hud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_116305044", textMobile.getText().toString(), param, new IMapCallBack() {
            @Override
            public void success(Map map) {
                hud.dismiss();

                // The countdown starts only after a successful send, so a failed send leaves the
                // button usable at once.
                countDown();
                smsMobile = textMobile.getText().toString();
            }

            @Override
            public void failure(String reason) {
                hud.dismiss();
                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    private void countDown() {
        // 60000 ms in 1000 ms steps gives about one tick per second for a minute, then onFinish
        // re-enables the button.
        TimeCount time = new TimeCount(btnSms, 60000, 1000);
        time.start();
    }

    static class TimeCount extends CountDownTimer {

        private final Button    button;

        public TimeCount(Button b, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            button = b;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms left shows as 59 seconds.
            setButtonInfo(millisUntilFinished / 1000 + "秒后获取", false);
        }

        @Override
        public void onFinish() {
            setButtonInfo("重新获取", true);
        }

        private void setButtonInfo(String text, boolean flag) {
            button.setText(text);
            // Clickability changes together with the text, so the button cannot be tapped while it
            // shows the countdown.
            button.setClickable(flag);
        }
    }

    /**
     * Checks run from the cheapest to the most specific, and the first failure shows a toast and
     * stops, so only one message appears per tap.
     */
    private void btn_forgotpwd() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您注册的手机号码");
            return;
        }

        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // smsMobile is set only in the send success callback, so this stops a submit before any
        // code was delivered.
        if (smsMobile == null) {
            ToastUtility.showShort("请先获取验证码");
            return;
        }

        if (textSms.getText().length() == 0) {
            ToastUtility.showShort("请输入手机收到的验证码");
            return;
        }

        if (!textSms.getText().toString().equals(smsCode)) {
            ToastUtility.showShort("手机验证码不正确");
            return;
        }

        // Rejects a correct code if the mobile field was changed to a number other than the one
        // the code was sent to.
        if (!textMobile.getText().toString().equals(smsMobile)) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }

        if (textPwd.getText().length() == 0) {
            ToastUtility.showShort("请输入密码");
            return;
        }

        if (textPwdRetry.getText().length() == 0) {
            ToastUtility.showShort("请输入确认密码");
            return;
        }

        if (!textPwdRetry.getText().toString().equals(textPwd.getText().toString())) {
            ToastUtility.showShort("两次输入的密码不一致");
            return;
        }

        hud = KProgressHUD.create(context).
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).
                setDetailsLabel("正在找回密码中...");
        hud.show();

        // Uses the password action of getUserInfoByMobile with the mobile and new password; the
        // HUD stays up until one of the callbacks runs.
        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.password,
                textMobile.getText().toString(), textPwd.getText().toString(), new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        hud.dismiss();

                        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", textMobile.getText().toString());
                        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", textPwd.getText().toString());
                        // The login method is written both to preferences and to StaticVariable,
                        // so the stored and in-memory values agree.
                        ClassFun.getInstance().saveSharedPre(context, "lastLoginMethord", "1");
                        StaticVariable.setLastLoginMethord(1);
                        // the listener is cleared in onDetach and may be gone when the reply arrives
                        if (mListener != null)
                            mListener.onGetPasswordResult(true);
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void failure(String reason) {
                        hud.dismiss();
                        // On failure the dialog stays open with its fields intact, so the user can
                        // submit again.
                        ToastUtility.showShort("找回密码失败, 请检查网络是否联网");
                    }
                });

    }

    private final TextView.OnEditorActionListener
            mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Hides the keyboard through the root view, and returning true consumes the action so
            // the editor does nothing more with it.
            KeyboardUtils.hideSoftInput(view);
            btn_forgotpwd();
            return true;
        }
    };

    @Override
    public void onDestroy() {
        // hud is null if no send or submit was ever started.
        if (hud != null)
            hud.dismiss();

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the listener here is what makes the null check in the success callback
        // necessary.
        mListener = null;
    }

    /**
     * Without this call the reset still runs, but nobody is told the result.
     */
    public void setGetPassworListener(OnGetpasswordListener listener) {
        mListener = listener;
    }
}
