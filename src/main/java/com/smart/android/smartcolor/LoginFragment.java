/*
 * Shows a login dialog with three ways in: mobile number and password, WeChat authorization, and
 * Huawei ID sign-in, which appears only on Huawei or Honor devices. Each path shows the shared
 * progress HUD and hands the server call to WXLogin. On success it records the method in
 * StaticVariable and in shared preferences (0 WeChat, 1 mobile, 2 Huawei), reports true to the
 * onLoginStatusListener and dismisses itself. WeChat authorization comes back later as a broadcast
 * caught by WeiXinLoginReceiver, and Huawei comes back through the activity result launcher. The
 * register and forgot-password buttons only broadcast an action and close the dialog.
 */
package com.smart.android.smartcolor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;
import com.smart.android.smartcolor.wxapi.WXLogin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

public class LoginFragment extends DialogFragment {

    /**
     * Only action WeiXinLoginReceiver is registered for; onReceive checks it again before acting.
     */
    private static final String WEIXIN_LOGIN_ACTION="com.android.smart.color.weixin.login";
    /**
     * Both this and FORGOTPASSWORD_ACTION are only sent from here, limited to this app's package;
     * handling them is up to whoever listens.
     */
    private static final String REGSIT_ACTION="com.smart.color.regist.action";
    private static final String FORGOTPASSWORD_ACTION="com.smart.color.forgotpws.action";

    /**
     * Built once in onCreateView, shown before each server login and dismissed in every success
     * and failure callback as well as in onDestroy.
     */
    private KProgressHUD hud;
    /**
     * Null until the first onResume; the null check there keeps registration to one, and onDestroy
     * resets it after unregistering.
     */
    private WeiXinLoginReceiver receiver;
    private EditText textMobile,textPwd;
    private LinearLayout btn_Weixinlogin;

    /**
     * May stay null; every notification checks it, and onDetach clears it so late callbacks do not
     * reach a detached host.
     */
    private onLoginStatusListener mListener;
    /**
     * Set in onAttach, which runs before onCreateView, so the HUD and initView can already use it.
     */
    private Context context;
    private View view;
    private CircleImageView avtImageView;
    /**
     * Time of the last accepted WeChat click; starting at 0 lets the first click always pass the
     * 5-second gate.
     */
    private long lastClickedLoginButton=0;
    private LinearLayout btn_huaweilogin;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; the caller attaches the result listener separately through
     * setLoginStatusListener.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Must be assigned before initView, which looks up every widget through this field.
        view=inflater.inflate(R.layout.fragment_login, container, false);
        initView();
        hud=KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在登录系统中...");
        return view;
    }

    /**
     * Wires every button and picks the avatar; all click handlers go through
     * NoDoubleClickListener.
     */
    private void initView(){

        avtImageView=view.findViewById(R.id.avtImageView);
        textMobile=view.findViewById(R.id.textMobile);
        textPwd=view.findViewById(R.id.textPwd);
        textPwd.setOnEditorActionListener(mOnEditorActionListener);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                // Cancel stores "yes" under ignoreLoginStatus while every login attempt stores
                // "no", then reports false to the listener.
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","yes");
                if (mListener != null) mListener.loginStatus(false);
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.btn_Regist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                Intent broadcastIntent=new Intent(REGSIT_ACTION);
                // setPackage limits delivery to receivers inside this app.
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.btn_ForgotPassword).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                Intent broadcastIntent=new Intent(FORGOTPASSWORD_ACTION);
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.btn_MobileLogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
                btnMobileLogin();
            }
        });


        btn_Weixinlogin=view.findViewById(R.id.btn_Weixinlogin);
        view.findViewById(R.id.btn_Weixinlogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
                // Example: last accepted at 0, click at 10000 ms gives 10000 > 5000, so it runs
                // and stamps 10000; a click at 13000 gives 3000 and only toasts; 15001 passes
                // again. Rejected clicks do not move the stamp.
                if (System.currentTimeMillis() - lastClickedLoginButton > 5000){
                    btn_WeixinLogin_clicked();
                    lastClickedLoginButton = System.currentTimeMillis();
                }
                else {
                    ToastUtility.showShort("正在登录系统，请稍候等待返回结果再试!");
                }
            }
        });

        btn_huaweilogin=view.findViewById(R.id.btn_huaweilogin);
        // Brand is compared case-insensitively; on any other brand the button is hidden and gets
        // no listener.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")){
            btn_huaweilogin.setVisibility(View.VISIBLE);
            btn_huaweilogin.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    loginByHuawei();
                }
            });
        }else{
            btn_huaweilogin.setVisibility(View.GONE);
        }

        // A cached avatar is loaded only when the last login used WeChat (0) and a URL is stored;
        // if the download returns null, the layout's default image stays.
        if (StaticVariable.getLastLoginMethord()==0){
            //微信头像
            String wxAvtImageUrl=ClassFun.getInstance().readSharedPre(context,"weixinAvtImage");
            if (!Utility.isObjectNull(wxAvtImageUrl)){
                AsyncImageLoader asyncImageLoader=new AsyncImageLoader(context);
                asyncImageLoader.downloadImage(wxAvtImageUrl, 0, false, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap imageDrawable, int position) {
                        if (imageDrawable != null) {
                            avtImageView.setImageBitmap(imageDrawable);
                        }
                    }
                });
            }else{
                avtImageView.setImageResource(R.mipmap.noperson);
            }
        }else{
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }

    /**
     * Any editor action on the password field, whatever its actionId, runs the same path as the
     * mobile login button; returning true consumes it.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    KeyboardUtils.hideSoftInput(view);
                    ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
                    btnMobileLogin();
                    return true;
                }
            };

    /**
     * Checks run in order: empty number, then number format, then empty password. The first
     * failure toasts and returns before the HUD is shown or a request is sent.
     */
    private void btnMobileLogin(){
        if (textMobile.getText().length()==0){
            ToastUtility.showShort("请输入您的常用手机号码");
            return ;
        }else if (!RegexUtils.isMobileExact(textMobile.getText())){
            ToastUtility.showShort("您输入的手机号码不正确");
            return ;
        }
        if (textPwd.getText().length()==0){
            ToastUtility.showShort("请输入密码");
            return ;
        }

        hud.show();
        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login,textMobile.getText().toString(),textPwd.getText().toString(), new IMapCallBack() {
            @Override
            public void success(Map result) {
                hud.dismiss();
                // Number and password are read from the fields when the callback runs and stored
                // in shared preferences along with method 1.
                ClassFun.getInstance().saveSharedPre(context,"userLoginMobile",textMobile.getText().toString());
                ClassFun.getInstance().saveSharedPre(context,"userLoginPassword",textPwd.getText().toString());
                StaticVariable.setLastLoginMethord(1);
                ClassFun.getInstance().saveSharedPre(context,"lastLoginMethord","1");
                if (mListener != null) mListener.loginStatus(true);
                dismissAllowingStateLoss();
            }
            @Override
            public void failure(String msg) {
                hud.dismiss();
                ToastUtility.showShort("手机号码或密码错误：" + msg);
            }
        });

    }

    /**
     * Disables the button until an outcome arrives. The alert's OK button, a getUserInfo failure
     * or WeiXinLoginReceiver re-enables it. With a stored access_token, the WeChat app is skipped
     * and the server is queried directly.
     */
    private void btn_WeixinLogin_clicked() {
        btn_Weixinlogin.setEnabled(false);
        if (Utility.isObjectNull(ClassFun.getInstance().readSharedPre(context, "access_token"))) {
            if (MyApp.mWxApi.isWXAppInstalled()) {
                // The request goes to the WeChat app; the answer does not return here but later
                // through WEIXIN_LOGIN_ACTION.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                MyApp.mWxApi.sendReq(req);
            } else {
                //您还没有安装微信客户端
                new MyAlertDialog(context)
                        .builder()
                        .setTitle("微信授权失败")
                        .setMsg("该APP授权依赖于微信，请先安装微信再使用！")
                        .setPositiveButton("确定", v -> {
                            btn_Weixinlogin.setEnabled(true);
                        })
                        .show();
            }
        } else {
            hud.show();
            WXLogin.getInstance().getUserInfo(new IMapCallBack() {
                @Override
                public void success(Map result) {
                    hud.dismiss();
                    StaticVariable.setLastLoginMethord(0);
                    ClassFun.getInstance().saveSharedPre(context, "lastLoginMethord", "0");
                    if (mListener != null) mListener.loginStatus(true);
                    dismissAllowingStateLoss();
                }

                @Override
                public void failure(String msg) {
                    hud.dismiss();
                    btn_Weixinlogin.setEnabled(true);
                    // Clearing the stored token makes the next click go through the authorization
                    // branch instead of retrying getUserInfo.
                    ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(), "access_token", "");
                    ToastUtility.showShort("微信登录错误：" + msg);
                }
            });
        }
    }

    /**
     * Asks for an ID token; the button is disabled only when a sign-in intent was actually
     * obtained, so a null intent leaves it usable.
     */
    private void loginByHuawei() {
        ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
        HuaweiIdAuthParams mAuthParam = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(context, mAuthParam);
        Intent intent = service.getSignInIntent();
        if (intent != null){
            btn_huaweilogin.setEnabled(false);
            launcher.launch(intent);
        }else{
            ToastUtility.showShort("打开华为帐号授权失败");
        }
    }

    /**
     * Registered as a field initializer, that is during construction, which meets the library's
     * rule that registerForActivityResult is called before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> launcher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any result other than RESULT_OK, such as backing out of the sign-in screen, only
            // re-enables the button with no message.
            if (result.getResultCode() == Activity.RESULT_OK){
                Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(result.getData());
                if (authHuaweiIdTask == null) {
                    btn_huaweilogin.setEnabled(true);
                    ToastUtility.showShort("华为帐号授权失败");
                }
                else if (authHuaweiIdTask.isSuccessful()) {
                    AuthHuaweiId huaweiIdInfo = authHuaweiIdTask.getResult();
                    huaweiLoginSystem(huaweiIdInfo);
                } else {
                    btn_huaweilogin.setEnabled(true);
                    ToastUtility.showShort("华为帐号授权失败");
                }
            } else {
                btn_huaweilogin.setEnabled(true);
            }
        }
    });

    /**
     * The Huawei button stays disabled from launch until the server answers here, and both
     * branches re-enable it.
     */
    private void huaweiLoginSystem(AuthHuaweiId huaweiIdInfo) {
        hud.show();
        WXLogin.getInstance().getUserInfoByHuawei(huaweiIdInfo, new IMapCallBack() {
            @Override
            public void success(Map result) {
                hud.dismiss();
                btn_huaweilogin.setEnabled(true);
                StaticVariable.setLastLoginMethord(2);
                ClassFun.getInstance().saveSharedPre(context, "lastLoginMethord", "2");
                if (mListener != null) mListener.loginStatus(true);
                dismissAllowingStateLoss();
            }
            @Override
            public void failure(String msg) {
                btn_huaweilogin.setEnabled(true);
                hud.dismiss();
                ToastUtility.showShort("华为帐号授权失败：" + msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismisses the HUD so it cannot outlive the fragment while a request is still pending.
        if (hud != null) hud.dismiss();
        if (receiver != null) {
            // Unregisters through the same context used in onResume, and nulls the field so this
            // runs once.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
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
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (receiver==null){
            receiver = new WeiXinLoginReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WEIXIN_LOGIN_ACTION);
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    public class WeiXinLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-enables the WeChat button whatever the outcome. A missing "success" extra reads
            // as false, so it counts as a failed authorization.
            if (intent.getAction().equals(WEIXIN_LOGIN_ACTION)) {
                btn_Weixinlogin.setEnabled(true);
                Bundle bundle=intent.getExtras();
                if (bundle !=null && bundle.getBoolean("success")) {
                    // On success, wxlogin finishes the server side and sets the global login state
                    // before notifying and closing.
                    WXLogin.getInstance().wxlogin(new IMapCallBack() {
                        @Override
                        public void success(Map result) {
                            if (mListener != null) mListener.loginStatus(true);
                            StaticVariable.setLoginState(true);
                            dismissAllowingStateLoss();
                        }
                        @Override
                        public void failure(String msg) {
                            StaticVariable.setLoginState(false);
                            ToastUtility.showShort("微信登录失败");

                        }
                    });
                } else{
                    StaticVariable.setLoginState(false);
                    ToastUtility.showShort("微信授权失败");
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. onDetach clears it, so it has to be set again if the fragment
     * is attached again.
     */
    public void setLoginStatusListener(onLoginStatusListener listener){
        this.mListener = listener;
    }

    /**
     * Receives true after any successful login path and false only from the cancel button.
     */
    public interface onLoginStatusListener {
        void loginStatus(Boolean msg);
    }
}
