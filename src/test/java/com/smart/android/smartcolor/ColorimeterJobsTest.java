/*
 * Drives the app's colorimeter flows under Robolectric against the simulated reader in
 * com.brsp.Brsp and the data behind StubServer. Results are checked on screen, in shared
 * preferences, in the server tables and in the local SQLite history. start() resets static reader,
 * Bluetooth and login state and restores the seeded binding before launching MainActivity, so each
 * test begins logged out with a reader that needs calibration. Tests chain the private helpers:
 * connect() reaches the reader page and connects, calibrate() clears the calibration need, and
 * pressCentre() measures. reader() pumps the main looper until the library's asynchronous steps
 * land.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.idle;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brsp.Brsp;
import com.lannolor.ColorimeterTest;
import com.lannolor.DCICaranLib;
import com.smart.android.smartcolor.activity.BluetoothConnectActivity;
import com.smart.android.smartcolor.activity.EquipmentActivity;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.bluetooth.CalibrationDeviceActivity;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.bluetooth.RegistDeviceForUserActivity;
import com.smart.android.smartcolor.fragment.BluetoothFragment;
import com.smart.android.smartcolor.fragment.MeasureFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.QCModelFragment;
import com.smart.android.smartcolor.fragment.ScanColorDetailFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.time.Duration;
import java.util.Arrays;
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

/** The colorimeter from the app, on the simulated reader behind com.brsp.Brsp. */
@RunWith(RobolectricTestRunner.class)
public class ColorimeterJobsTest {
    /**
     * Launched fresh in start(); the helpers read its views, fragments and started intents.
     */
    private MainActivity app;

    @Before
    public void start() {
        // Nulling the cached BluetoothUtils instance and the reader's stored codes and calibration
        // time keeps one test's connection and registration from carrying into the next.
        ReflectionHelpers.setStaticField(BluetoothUtils.class, "mbluetoothUtils", null);
        ReflectionHelpers.setStaticField(Brsp.class, "codes", null); // the reader out of its box: no codes, never calibrated
        ReflectionHelpers.setStaticField(Brsp.class, "lastCalibrationTime", 0);
        // Each test starts logged out with calibration required; the saved search mode is set to
        // -1, and connect() then waits for the mode dialog.
        StaticVariable.setLoginState(false);
        StaticVariable.setNeedsCalibration(true);
        StaticVariable.setSearchaction(-1);
        // Grants the runtime permissions for scanning and connecting, and enables the shadow
        // adapter, before the app starts and looks at Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        StubServer.query("UPDATE Gy_Client SET RegistrationCode = 'CR10002' WHERE Number = 'CL0001'"); // the seeded binding, which one test takes away
        // Launching comes last, so the app reads all the state set above.
        app = AppDriver.start();
    }

    /** The seeded consultant CL0001, bound to reader CR10002. */
    private void logIn() {
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
    }

    @Test
    public void connectsFromTheCentreButtonReportsTheReaderAndCalibrates() {
        logIn();
        // The reader already holds this user's own code, so the connection is accepted.
        readerHolds("CR10002");
        View page = connect();
        // An accepted connection has two separate effects, awaited one by one: the code saved in
        // shared preferences, and lastloginDate stamped on the server's device row.
        reader(() -> "CR10002".equals(ClassFun.getInstance().readSharedPre(app, "registrationCode")));
        reader(() -> StubServer.query("SELECT * FROM App_CustomerDevice WHERE SerialNo = 'CR10002'").get(0).get("lastloginDate") != null);
        // Connected but still uncalibrated, so the status line shows the calibration prompt until
        // calibrate() runs.
        assertEquals("您的ColorReader需要校正", text(page, R.id.textconnectstatus));
        calibrate(page);
        assertEquals("设备已连接", text(page, R.id.text_title));
        assertEquals("设备已连接", text(page, R.id.textconnectstatus));
    }

    @Test
    public void aReaderWithAnotherUsersCodeIsRefused() {
        logIn();
        // The reader holds CR10001, not the CR10002 bound to CL0001, so the app must refuse it.
        readerHolds("CR10001");
        connect();
        // The latest dialog may be an older one, so the wait also requires it to be showing and to
        // contain the failure text.
        reader(() -> ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "连接失败") != null);
        click("确认");
        reader(() -> !BluetoothUtils.getInstance().isConnectedToDevice());
        // A refused reader leaves no trace: the server row keeps a null lastloginDate and no code
        // is saved locally.
        assertNull(StubServer.query("SELECT * FROM App_CustomerDevice WHERE SerialNo = 'CR10001'").get(0).get("lastloginDate"));
        assertEquals("", ClassFun.getInstance().readSharedPre(app, "registrationCode"));
    }

    @Test
    public void registersTheReaderToTheUser() {
        // A different seeded user, CL0014 per the query below, for whom opening equipment offers
        // registration.
        AppDriver.logIn(app, "13800000014", AppDriver.PASSWORD);
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10001");
        openEquipment();
        click("确定"); // 设备未注册: register it?
        GetDeviceListActivity list = next(app, GetDeviceListActivity.class);
        ListView found = list.findViewById(R.id.listView);
        // The scan fills the list asynchronously, so the adapter is awaited before its first item
        // is read.
        reader(() -> found.getAdapter() != null);
        assertEquals("DC_CARAN_CR10001", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        RegistDeviceForUserActivity form = next(list, RegistDeviceForUserActivity.class);
        assertEquals("zhangwei-wx", ((MyOneLineView) form.findViewById(R.id.textwechat)).getEditContent());
        assertEquals("CR10001", ((MyOneLineView) form.findViewById(R.id.textregistrationCode)).getEditContent()); // filled in from the name
        // Submitting the form registers the reader and moves on to calibration.
        form.findViewById(R.id.btn_share).performClick();
        next(form, CalibrationDeviceActivity.class);
        // Registration writes both sides: the client's registrationCode and weChat, and the
        // device's registClientNum.
        Map<String, Object> user = StubServer.query("SELECT * FROM Gy_Client WHERE Number = 'CL0014'").get(0);
        assertEquals("CR10001", user.get("registrationCode"));
        assertEquals("zhangwei-wx", user.get("weChat"));
        assertEquals("CL0014", StubServer.query("SELECT * FROM App_CustomerDevice WHERE SerialNo = 'CR10001'").get(0).get("registClientNum"));
        assertEquals("CR10001", ClassFun.getInstance().readSharedPre(app, "registrationCode"));
        assertEquals("yes", ClassFun.getInstance().readSharedPre(app, "isFirstMessure"));
        // The code was written into the reader itself, read back from the simulated reader's
        // static codes bytes.
        assertTrue(new String((byte[]) ReflectionHelpers.getStaticField(Brsp.class, "codes")).contains("CR10001"));
    }

    @Test
    public void measuresIntoHistoryAndShowsTheMatches() {
        logIn();
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10002");
        calibrate(connect());
        float[] warmGrey = new float[31];
        for (int i = 0; i < 31; i++) warmGrey[i] = 36 + 0.55f * i; // L*a*b* 72.43, 1.93, 6.50
        Brsp.setSample(warmGrey);
        // The row count taken first is the index of the new row, as long as the query returns rows
        // in insertion order.
        int before = StubServer.query("SELECT * FROM App_ColorReaderHistory").size();
        pressCentre();
        reader(() -> shown(app, MeasureFragment.class) != null);
        View page = shown(app, MeasureFragment.class).getView();
        reader(() -> "暖灰".equals(text(page, R.id.textname1)));
        // Saving to the server is awaited on its own, since the screen can update before the row
        // exists.
        reader(() -> StubServer.query("SELECT * FROM App_ColorReaderHistory").size() > before);
        Map<String, Object> row = StubServer.query("SELECT * FROM App_ColorReaderHistory").get(before);
        assertEquals(72.43, (Double) row.get("l"), 0.1);
        assertEquals(6.50, (Double) row.get("b"), 0.1);
        assertEquals("CL0001", row.get("clientNum"));
        // The local copy lands in SQLite's history table; ordering by rowid descending puts the
        // newest row first, and column 1 is A.
        try (Cursor c = SqlLiteHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT L, A FROM history ORDER BY rowid DESC", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1.93, c.getDouble(1), 0.1);
        }
    }

    @Test
    public void equipmentConnectsByPickingSkipsCalibrationShowsRevisionsAndUnbinds() {
        logIn();
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10001");
        // Two readers are in range, so the scan ends in a picker with a choice.
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10002");
        Brsp.setSample(new float[31]); // no white cap: calibration fails
        openEquipment();
        click("确定"); // 设备未连接: connect?
        BluetoothConnectActivity connect = next(app, BluetoothConnectActivity.class);
        reader(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请选择设备") != null);
        // Once the picker is up, no shown dialog may still be showing the search progress text.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), "正在搜索附近设备...") != null));
        NumberPicker wheel = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        // The wheel's value is an index into its displayed values, so the reader is chosen by
        // looking up its name.
        wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf("DC_CARAN_CR10002"));
        click("确定");
        reader(() -> "您的ColorReader需要校正".equals(text(connect.getWindow().getDecorView(), R.id.textconnectstatus)));
        // Tapping the prompt with the all-zero sample makes calibration fail.
        connect.findViewById(R.id.linenodevice).performClick();
        reader(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "校准失败") != null);
        click("跳过校准");
        assertEquals("no", ClassFun.getInstance().readSharedPre(app, "needCalibration"));
        assertTrue(connect.isFinishing());
        // The finished activity's result is handed back to MainActivity by hand; MainActivity then
        // opens EquipmentActivity.
        shadowOf(app).receiveResult(connect.getIntent(), Activity.RESULT_OK, null);
        EquipmentActivity equipment = next(app, EquipmentActivity.class);
        assertEquals("DC_CARAN_CR10002", text(equipment.getWindow().getDecorView(), R.id.textserial));
        assertEquals("2.0.1", text(equipment.getWindow().getDecorView(), R.id.textfirewall)); // as the reader reports it
        assertEquals(BluetoothUtils.getInstance().getDciCaranLib().SDKRev(), text(equipment.getWindow().getDecorView(), R.id.textsdk));
        // Unbinding, once confirmed, disconnects, clears the binding in both server tables and
        // sets isFirstMessure back to "yes".
        equipment.findViewById(R.id.btn_bind).performClick();
        click("确认");
        reader(() -> !BluetoothUtils.getInstance().isConnectedToDevice());
        assertEquals("", StubServer.query("SELECT * FROM Gy_Client WHERE Number = 'CL0001'").get(0).get("registrationCode"));
        assertEquals("", StubServer.query("SELECT * FROM App_CustomerDevice WHERE SerialNo = 'CR10002'").get(0).get("registClientNum"));
        assertEquals("yes", ClassFun.getInstance().readSharedPre(app, "isFirstMessure"));
    }

    @Test
    public void qcModeListsEachMeasurementPassOrFail() {
        logIn();
        ColorimeterTest.addSimulatedColorimeter("DC_CARAN_CR10002");
        calibrate(connect());
        float[] sample = new float[31];
        // A flat 50 in all 31 bands; the first QC row repeats this sample and must pass, while the
        // later flat 60 must fail.
        Arrays.fill(sample, 50);
        Brsp.setSample(sample);
        pressCentre();
        reader(() -> shown(app, MeasureFragment.class) != null);
        // Result, then detail, then QC mode; idle() lets the fragment transaction run between the
        // two clicks.
        shown(app, MeasureFragment.class).getView().findViewById(R.id.btn_detail).performClick();
        idle();
        shown(app, ScanColorDetailFragment.class).getView().findViewById(R.id.btn_qc).performClick();
        reader(() -> shown(app, QCModelFragment.class) != null);
        View qc = shown(app, QCModelFragment.class).getView();
        ListView rows = qc.findViewById(R.id.listview);
        pressCentre();
        // Each centre press adds one row to the QC list, awaited by count.
        reader(() -> rows.getAdapter().getCount() == 1);
        Arrays.fill(sample, 60);
        Brsp.setSample(sample);
        pressCentre();
        reader(() -> rows.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.btn_pass).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.btn_nopass).getVisibility());
        // The tolerance dialog takes the ΔE limit; "8" is saved as "8.0" and shown in the header.
        qc.findViewById(R.id.textdeltae).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("8");
        click("确认");
        assertEquals("8.0", ClassFun.getInstance().readSharedPre(app, "editTextTestOkDeltaE"));
        assertEquals("ΔΕ < 8.0", text(qc, R.id.textdeltae));
    }

    /** The reader as its earlier registration left it: its codes written through BluetoothUtils, then let go. */
    private static void readerHolds(String code) {
        // Goes through the library directly, not through the app's pages.
        DCICaranLib lib = BluetoothUtils.getInstance().getDciCaranLib();
        lib.connectToDevice(ColorimeterTest.addSimulatedColorimeter("DC_CARAN_" + code));
        reader(BluetoothUtils.getInstance()::isConnectedToDevice);
        // A one-element array lets the delegate set a flag that the lambda passed to reader() can
        // read.
        boolean[] written = new boolean[1];
        BluetoothUtils.getInstance().setBluetoothRegisitionDelegate(new BluetoothUtils.BluetoothRegisitionDelegate() {
            public void getCode(String oemCode, String registrationCode, boolean codeFound) { }
            public void setCode(boolean success) { written[0] = success; }
        });
        // The write's outcome arrives through setCode on the delegate set above.
        lib.setCodesWithOEMAndRegistrationCodes("tutue", code);
        reader(() -> written[0]);
        // Disconnecting leaves the written codes on the reader for the test to find.
        lib.disconnectFromDevice();
        reader(() -> !BluetoothUtils.getInstance().isConnectedToDevice());
    }

    /** Centre button, remote search mode, then the connect page's button: returns that page once connected. */
    private View connect() {
        pressCentre();
        // The search-mode dialog is a DialogFragment tagged "searchaction"; choosing remote and
        // saving opens BluetoothFragment.
        reader(() -> app.getSupportFragmentManager().findFragmentByTag("searchaction") != null);
        View mode = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("searchaction")).getDialog().getWindow().getDecorView();
        mode.findViewById(R.id.radioremote).performClick();
        mode.findViewById(R.id.btn_save).performClick();
        reader(() -> shown(app, BluetoothFragment.class) != null);
        assertEquals(2, app.selectedTabIndex); // the reader's tab, so pages opened from it stack there
        View page = shown(app, BluetoothFragment.class).getView();
        // The page must offer reconnecting before the button is pressed; the connection itself is
        // then awaited.
        assertEquals("重新连接", text(page, R.id.btn_connect));
        page.findViewById(R.id.btn_connect).performClick();
        reader(BluetoothUtils.getInstance()::isConnectedToDevice);
        return page;
    }

    /** The centre button, a second after any earlier tap (it passes one tap a second). */
    private void pressCentre() {
        // Moves the main looper's clock, not wall time, so the app's gap between taps has passed
        // before this click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.findViewById(R.id.bluetooth_btn).performClick();
    }

    /** Puts the white cap on and taps the calibration prompt. */
    private static void calibrate(View page) {
        // 31 bands at 90 give a bright white reference, unlike the all-zero sample that makes
        // calibration fail.
        float[] white = new float[31];
        Arrays.fill(white, 90);
        Brsp.setSample(white);
        page.findViewById(R.id.linenodevice).performClick();
        // Done once the library no longer asks for calibration.
        reader(() -> !BluetoothUtils.getInstance().needsCalibration());
    }

    private void openEquipment() {
        // idle() after each click lets fragment transactions and click handlers run before the
        // next lookup.
        app.findViewById(R.id.more_rb).performClick();
        idle();
        shown(app, MoreFragment.class).getView().findViewById(R.id.btn_equipment).performClick();
        idle();
    }

    /** Waits until the activity has started one of the given class (passing over other intents), and starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other classes are
        // dropped while polling and only the matching one is kept.
        reader(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && type.getName().equals(intent[0].getComponent().getClassName()));
        // setup() takes the activity through create, start and resume with the original intent;
        // idle() then runs its posted work.
        T started = Robolectric.buildActivity(type, intent[0]).setup().get();
        idle();
        return started;
    }

    /** Waits for the reader, moving the main looper's clock on as the library's delayed steps need. */
    private static void reader(BooleanSupplier done) {
        try {
            // waitFor may throw InterruptedException; wrapping it in AssertionError fails the test
            // without every caller declaring it.
            ColorimeterTest.waitFor(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so rows can be read even if the list was never
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the view showing this text in the latest dialog. */
    private static void click(String label) {
        // find returns null when no view carries the label, so a missing button fails here with a
        // NullPointerException.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static View find(View v, String label) {
        return find(v, View.class, label);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, null);
    }

    private static <T extends View> T find(View v, Class<T> type, String label) {
        // Depth-first, parent before children, first match wins; a label needs a TextView whose
        // text equals it exactly, and a null label matches any view of the type.
        if (type.isInstance(v) && (label == null || v instanceof TextView && label.contentEquals(((TextView) v).getText()))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }
}
