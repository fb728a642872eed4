/*
 * Drives MainActivity through its account screens the way a user would, using AppDriver. Each test
 * checks the results in three places: the latest toast, the app's saved preferences, and the
 * Gy_Client and Stub_Message rows that StubServer.query reads. Every test starts logged out with a
 * newly started activity and records the start time, because one timed update depends on it. A tap
 * always moves the looper clock a second first and settles afterwards, so the app's asynchronous
 * server calls and delayed posts have run before the next check. SMS codes are never guessed:
 * smsCode reads the message the app sent and takes the code from its body.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.smart.android.smartcolor.activity.UploadIDCardActivity;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.UserInfoFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Register, log in, forgot password, log out, my account, WeChat/Huawei buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private MainActivity app;
    private long started;

    @Before
    public void startLoggedOut() {
        // The login state is a static that outlives each activity, so it is cleared before start.
        // Otherwise a login from an earlier test would carry over.
        StaticVariable.setLoginState(false);
        // Only the account test uses this, to time the update the app sends once after start-up.
        started = System.currentTimeMillis();
        app = AppDriver.start();
    }

    @Test
    public void registerNeedsTheSmsCodeAndThePrivacyTick() {
        app.findViewById(R.id.more_rb).performClick();
        RegistFragment reg = openFromLoginDialog(R.id.btn_Regist, RegistFragment.class);
        type(reg, R.id.textMobile, AppDriver.MOBILE);
        // Sends the SMS request. smsCode then waits for the message and reads the real code from
        // it.
        click(reg, R.id.btnSms);
        type(reg, R.id.textSms, smsCode(AppDriver.MOBILE));
        type(reg, R.id.textPwd, "pw1234");
        click(reg, R.id.btnregist);
        // The first attempt must be refused because the privacy radio button has not been ticked
        // yet.
        toast("请先阅读并同意隐私政策后再继续！");
        reg.getView().findViewById(R.id.radioButton).performClick();
        click(reg, R.id.btnregist);
        // The shared MOBILE account already exists, so registering it again is refused.
        toast("该手机号码已经注册，请直接登录");
        type(reg, R.id.textMobile, "13900000010");
        click(reg, R.id.btnSms);
        String code = smsCode("13900000010");
        // Picks a wrong code that can never equal the real one: if the real code is "000000" it
        // types "111111", and otherwise it types "000000".
        type(reg, R.id.textSms, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.btnregist);
        toast("手机验证码不正确");
        type(reg, R.id.textSms, code);
        click(reg, R.id.btnregist);
        waitFor("logged in", StaticVariable::getLoginState);
        // The password is stored exactly as typed.
        assertEquals("pw1234", client("13900000010").get("password"));
        // A newly registered account has no name of its own, so the More page shows the mobile
        // number instead.
        waitFor("More shows the name", () -> "13900000010".equals(moreName()));
    }

    @Test
    public void logInWithMobileAndPasswordThenAgainFromTheSavedPrefs() {
        app.findViewById(R.id.more_rb).performClick();
        LoginFragment login = loginDialog();
        logInWith(login, AppDriver.MOBILE, "wrong1");
        toast("手机号码或密码错误：密码不正确");
        assertFalse(StaticVariable.getLoginState());
        logInWith(login, AppDriver.MOBILE, AppDriver.PASSWORD);
        waitFor("More shows the name", () -> "李明".equals(moreName()));
        // A successful mobile-and-password login saves the mobile, and stores "1" as the login
        // method.
        assertEquals(AppDriver.MOBILE, pref("userLoginMobile"));
        assertEquals("1", pref("lastLoginMethord"));
        // The login must also have sent a broadcast with that action and success set to true.
        assertTrue(shadowOf(app.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "com.smart.color.login.action".equals(i.getAction()) && i.getBooleanExtra("success", false)));
        StaticVariable.setLoginState(false);
        // The restart keeps the saved preferences, so the app logs in again from them without
        // showing the dialog.
        app = AppDriver.start();
        app.findViewById(R.id.more_rb).performClick();
        waitFor("logged in from the saved prefs", () -> "李明".equals(moreName()));
        assertNull(shown(app, LoginFragment.class));
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        app.findViewById(R.id.more_rb).performClick();
        // Adds a client row directly to the server data, so this test does not depend on the
        // registration flow.
        StubServer.query("INSERT INTO Gy_Client(Number, Name, Mobile, Password) VALUES ('CL0100', '赵强', '13900000020', 'old111')");
        ForgotPasswordFragment forgot = openFromLoginDialog(R.id.btn_ForgotPassword, ForgotPasswordFragment.class);
        type(forgot, R.id.textMobile, "13900000020");
        click(forgot, R.id.btnSms);
        type(forgot, R.id.textSms, smsCode("13900000020"));
        type(forgot, R.id.textPwd, "new222");
        type(forgot, R.id.textPwdRetry, "new222");
        click(forgot, R.id.btnForgotPsw);
        waitFor("logged in", StaticVariable::getLoginState);
        assertEquals("new222", client("13900000020").get("password"));
        click(app.findViewById(R.id.btn_logout));
        LoginFragment login = loginDialog();
        // After the reset, the old password must be refused and only the new one accepted.
        logInWith(login, "13900000020", "old111");
        toast("手机号码或密码错误：密码不正确");
        logInWith(login, "13900000020", "new222");
        waitFor("logged in with the new password", StaticVariable::getLoginState);
    }

    @Test
    public void logOutForgetsThePassword() {
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
        app.findViewById(R.id.more_rb).performClick();
        waitFor("More shows the name", () -> "李明".equals(moreName()));
        click(app.findViewById(R.id.btn_logout));
        assertEquals("未登录", moreName());
        // Logging out empties the saved password, so the next visit to More asks for a login.
        assertEquals("", pref("userLoginPassword"));
        // Leaving More and coming back is what triggers the login check again.
        app.findViewById(R.id.input_rb).performClick();
        app.findViewById(R.id.more_rb).performClick();
        waitFor("login dialog", () -> shown(app, LoginFragment.class) != null);
    }

    @Test
    public void myAccountSavesRealNameAndClosesTheAccount() {
        StubServer.query("INSERT INTO Gy_Client(Number, Name, Mobile, Password, Address) VALUES ('CL0200', '孙丽', '13900000030', 'pw3333', '旧址')");
        AppDriver.logIn(app, "13900000030", "pw3333");
        // Ten seconds after start the app sends the logged-in user's record once: let it pass before editing.
        boolean updateComes = System.currentTimeMillis() < started + 10000;
        AppDriver.sleep(Math.max(0, started + 10000 - System.currentTimeMillis()));
        if (updateComes) waitFor("start-up update", () -> "Android".equals(client("13900000030").get("mobileType")));
        app.findViewById(R.id.more_rb).performClick();
        UserInfoFragment page = openAccount();
        // Edits go through the rows' edit fields, and nothing reaches the server until save is
        // tapped.
        row(page, R.id.textname).setEditContent("孙丽华");
        row(page, R.id.textaddress).setEditContent("上海市长宁区");
        click(page, R.id.btn_save);
        waitFor("name and address saved", () -> "孙丽华".equals(client("13900000030").get("name")));
        assertEquals("上海市长宁区", client("13900000030").get("address"));

        page = openAccount();
        row(page, R.id.textmobile).setEditContent("13900000031");
        click(page, R.id.btn_save);
        // Changing the mobile number is refused until the new number has been verified by SMS.
        toast("请先验证手机号码");
        // Tapping the mobile row is what sends the code to the new number.
        click(row(page, R.id.textmobile));
        row(page, R.id.textsms).setEditContent(smsCode("13900000031"));
        click(page, R.id.btn_save);
        // The record is now found under the new number.
        waitFor("new mobile saved", () -> client("13900000031") != null);

        page = openAccount();
        click(row(page, R.id.textrealname));
        // Robolectric only records the activity the app starts, so the test builds
        // UploadIDCardActivity from the recorded intent and later passes its result back itself.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        UploadIDCardActivity upload = Robolectric.buildActivity(UploadIDCardActivity.class, asked).setup().get();
        ((EditText) upload.findViewById(R.id.editrealname)).setText("孙丽华");
        ((EditText) upload.findViewById(R.id.editidcard)).setText("11010519491231002X");
        click(upload.findViewById(R.id.btn_submit));
        waitFor("real name sent", upload::isFinishing);
        // Hands the upload page's result to MainActivity, as the platform would when that page
        // closes.
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        settle();
        // Once the real name is verified, the row that offers it is hidden.
        assertEquals(View.GONE, row(page, R.id.textrealname).getVisibility());
        Map<String, Object> saved = client("13900000031");
        assertEquals(true, saved.get("is_real"));
        assertEquals("11010519491231002X", saved.get("id_card"));

        // The right-hand button on the account page starts closing the account, and the confirm
        // dialog finishes it.
        click(page.getView().findViewById(R.id.btn_right));
        clickDialog("确定");
        waitFor("account closed", () -> Boolean.TRUE.equals(client("13900000031").get("stopFlag")));
        // Closing the account finishes the activity and kills the app's process, and Robolectric
        // records the kill.
        waitFor("app finished", () -> app.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

        StaticVariable.setLoginState(false);
        // Removing the saved password stops the app from logging in automatically, so the login
        // dialog is shown and the closed account can be seen.
        ClassFun.getInstance().deleteSharedPre(app, "userLoginPassword");
        app = AppDriver.start();
        // The closed account still accepts its password but offers reactivation, and choosing that
        // clears stopFlag and logs in.
        logInWith(loginDialog(), "13900000031", "pw3333");
        waitFor("reactivate dialog", () -> dialogHas("激活帐号"));
        clickDialog("激活帐号");
        waitFor("account open again", () -> StaticVariable.getLoginState() && Boolean.FALSE.equals(client("13900000031").get("stopFlag")));
    }

    @Test
    public void weChatAndHuaweiButtonsSignNobodyIn() {
        LoginFragment login = loginDialog();
        click(login.getView().findViewById(R.id.btn_Weixinlogin));
        // Without the required app installed, this button only shows a dialog saying so.
        assertTrue(dialogHas("该APP授权依赖于微信，请先安装微信再使用！"));
        // Under the default device brand this button is hidden.
        assertEquals(View.GONE, login.getView().findViewById(R.id.btn_huaweilogin).getVisibility());
        click(login.getView().findViewById(R.id.btn_cancel));
        // Changing the static Build.BRAND makes the next login dialog show the button. Its sign-in
        // then fails under Robolectric and only shows a toast.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HONOR");
        login = loginDialog();
        click(login.getView().findViewById(R.id.btn_huaweilogin));
        toast("打开华为帐号授权失败");
        assertFalse(StaticVariable.getLoginState());
    }

    // ---- helpers: the user's taps and typing, the stand-in's records ----

    private <T extends Fragment> T openFromLoginDialog(int button, Class<T> page) {
        // Opens a new login dialog and taps one of its buttons, then waits for the requested page
        // to become visible.
        click(loginDialog().getView().findViewById(button));
        waitFor(page.getSimpleName(), () -> shown(app, page) != null);
        return shown(app, page);
    }

    private UserInfoFragment openAccount() {
        // The account button is on the More page, so that page has to be shown first.
        waitFor("More page", () -> shown(app, MoreFragment.class) != null);
        click(app.findViewById(R.id.btn_userdetail));
        waitFor("account page", () -> shown(app, UserInfoFragment.class) != null);
        return shown(app, UserInfoFragment.class);
    }

    private static MyOneLineView row(Fragment page, int id) {
        // The generic findViewById takes its type from the return type, so the view is treated as
        // a MyOneLineView.
        return page.getView().findViewById(id);
    }

    private LoginFragment loginDialog() {
        // With nobody logged in, this check shows the login dialog. The test then waits until the
        // dialog is visible.
        app.checkLoginStatus(null);
        waitFor("login dialog", () -> shown(app, LoginFragment.class) != null);
        return shown(app, LoginFragment.class);
    }

    private static void logInWith(LoginFragment login, String mobile, String password) {
        type(login, R.id.textMobile, mobile);
        type(login, R.id.textPwd, password);
        click(login, R.id.btn_MobileLogin);
    }

    private static void click(Fragment page, int id) {
        click(page.getView().findViewById(id));
    }

    private static void click(View view) {
        // Moving the clock a second before the tap lets anything delayed from the previous step
        // run, so each tap comes a second after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        settle();
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    private static void settle() {
        // Real-time idling lets background server calls finish, and the extra 100 ms of looper
        // time runs posts that were delayed a little.
        AppDriver.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The name line of the More page ("" while the page is not shown). */
    private String moreName() {
        MoreFragment more = shown(app, MoreFragment.class);
        // Returns "" when More is not shown, so polling callers never touch a null view.
        return more == null ? "" : ((TextView) more.getView().findViewById(R.id.textname)).getText().toString();
    }

    private static void toast(String text) {
        waitFor("toast " + text, () -> {
            // Each poll moves the looper clock 60 ms so delayed toasts appear. Only the latest
            // toast is compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private String pref(String key) {
        return ClassFun.getInstance().readSharedPre(app, key);
    }

    private static boolean dialogHas(String text) {
        // Searches the latest dialog for a visible TextView whose whole text equals the given
        // text.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, false) != null;
    }

    private static void clickDialog(String button) {
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button, true));
    }

    /**
     * contentEquals compares the view's CharSequence as it is. With button set, only a view with a
     * click listener matches, which tells a dialog's button apart from a label with the same text.
     */
    private static View find(View view, String text, boolean button) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()
                && (!button || view.hasOnClickListeners())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, button);
            if (found != null) return found;
        }
        return null;
    }

    private static Map<String, Object> client(String mobile) {
        List<Map<String, Object>> rows = StubServer.query("SELECT * FROM Gy_Client WHERE Mobile = ?", mobile);
        // Returns null when no client has this mobile, which lets callers wait for a number to
        // appear.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The code the app sent by SMS to this mobile (the stand-in's last record). */
    private static String smsCode(String mobile) {
        waitFor("SMS sent", () -> !sms(mobile).isEmpty());
        List<Map<String, Object>> sent = sms(mobile);
        // Takes the newest message, parses its JSON body, and reads templateParam.code.
        return JSON.parseObject((String) sent.get(sent.size() - 1).get("body")).getJSONObject("templateParam").getString("code");
    }

    private static List<Map<String, Object>> sms(String mobile) {
        // The body is matched with LIKE on the mobile anywhere inside it. Ordering by ID puts the
        // newest message last.
        return StubServer.query("SELECT Body FROM Stub_Message WHERE Kind = 'SendSms' AND Body LIKE ? ORDER BY ID", "%" + mobile + "%");
    }
}
