package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brsp.Brsp;
import com.lannolor.ColorimeterTest;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.bluetooth.CalibrationDeviceActivity;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.bluetooth.RegistDeviceForUserActivity;
import com.smart.android.smartcolor.fragment.BluetoothFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Issue 14: the colorimeter from the app, on the simulated reader behind com.brsp.Brsp. */
@RunWith(RobolectricTestRunner.class)
public class ColorimeterJobsTest {
    private MainActivity app;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(BluetoothUtils.class, "mbluetoothUtils", null);
        ReflectionHelpers.setStaticField(Brsp.class, "codes", null);
        StaticVariable.setLoginState(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        app = AppDriver.start();
    }

    @Test
    public void connectsAndCalibratesFromTheCentreButton() {
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10002");
        app.findViewById(R.id.bluetooth_btn).performClick();
        waitFor("search mode", () -> app.getSupportFragmentManager().findFragmentByTag("searchaction") != null);
        View mode = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("searchaction")).getDialog().getWindow().getDecorView();
        mode.findViewById(R.id.radioremote).performClick();
        mode.findViewById(R.id.btn_save).performClick();
        waitFor("connect page", () -> shown(app, BluetoothFragment.class) != null);
        View page = shown(app, BluetoothFragment.class).getView();
        assertEquals("重新连接", text(page, R.id.btn_connect));
        page.findViewById(R.id.btn_connect).performClick();
        reader(() -> "您的ColorReader需要校正".equals(text(page, R.id.textconnectstatus)));
        page.findViewById(R.id.linenodevice).performClick();
        reader(() -> page.findViewById(R.id.linenodevice).getVisibility() == View.GONE);
        assertEquals("设备已连接", text(page, R.id.text_title));
        assertTrue(BluetoothUtils.getInstance().isConnectedToDevice());
    }

    @Test
    public void registersTheReaderToTheUser() {
        AppDriver.logIn(app, "13800000014", AppDriver.PASSWORD);
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10001");
        app.findViewById(R.id.more_rb).performClick();
        AppDriver.idle();
        shown(app, MoreFragment.class).getView().findViewById(R.id.btn_equipment).performClick();
        AppDriver.idle();
        click("确定"); // 设备未注册: register it?
        GetDeviceListActivity list = next(app, GetDeviceListActivity.class);
        ListView found = list.findViewById(R.id.listView);
        reader(() -> found.getAdapter() != null);
        assertEquals("DC_CARAN_CR10001", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        RegistDeviceForUserActivity form = next(list, RegistDeviceForUserActivity.class);
        assertEquals("zhangwei-wx", ((MyOneLineView) form.findViewById(R.id.textwechat)).getEditContent());
        ((MyOneLineView) form.findViewById(R.id.textregistrationCode)).setEditContent("CR10001");
        form.findViewById(R.id.btn_share).performClick();
        next(form, CalibrationDeviceActivity.class);
        Map<String, Object> user = StubServer.query("SELECT * FROM Gy_Client WHERE Number = 'CL0014'").get(0);
        assertEquals("CR10001", user.get("registrationCode"));
        assertEquals("zhangwei-wx", user.get("weChat"));
        assertEquals("CL0014", StubServer.query("SELECT * FROM App_CustomerDevice WHERE SerialNo = 'CR10001'").get(0).get("registClientNum"));
        assertEquals("CR10001", ClassFun.getInstance().readSharedPre(app, "registrationCode"));
        assertEquals("yes", ClassFun.getInstance().readSharedPre(app, "isFirstMessure"));
        assertTrue(new String((byte[]) ReflectionHelpers.getStaticField(Brsp.class, "codes")).contains("CR10001"));
    }

    /** Waits until the activity has started one of the given class (passing over other intents), and starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        reader(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && type.getName().equals(intent[0].getComponent().getClassName()));
        T started = Robolectric.buildActivity(type, intent[0]).setup().get();
        AppDriver.idle();
        return started;
    }

    /** Waits for the reader, moving the main looper's clock on as the library's delayed steps need. */
    private static void reader(BooleanSupplier done) {
        try {
            ColorimeterTest.waitFor(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text in the latest dialog. */
    private static void click(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = find(dialog.getWindow().getDecorView(), label);
        v.performClick();
        AppDriver.idle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
