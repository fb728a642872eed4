package com.lannolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.brsp.Brsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The colorimeter library, driven as BluetoothUtils drives it, against the simulated device behind com.brsp.Brsp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorimeterTest {

    /** Puts a colorimeter into Robolectric's Bluetooth shadows: the BLE scan finds it and its GATT connection succeeds. */
    public static BluetoothDevice addSimulatedColorimeter(String name) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(device.getAddress()));
        ByteBuffer advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(Brsp.BRSP_SERVICE_UUID.getLeastSignificantBits()).putLong(Brsp.BRSP_SERVICE_UUID.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, 0));
        return device;
    }

    /** Runs the main looper until the library has called back, as an app's main thread would. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer from the colorimeter", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private final Delegate delegate = new Delegate();
    private final Context context = RuntimeEnvironment.getApplication();
    private final DCICaranLib lib = DCICaranLib.libWithDelegate(delegate, context.getSystemService(BluetoothManager.class), context);

    @Test
    public void measuresTheSampleAfterCalibrating() throws Exception {
        BluetoothDevice device = addSimulatedColorimeter("DC_CARAN_0001");
        float[] reflectance = new float[31];
        for (int i = 0; i < 31; i++) {
            reflectance[i] = 10 + 2 * i; // 10 % at 400 nm rising to 70 % at 700 nm
        }
        Brsp.setSample(reflectance);
        lib.setMeasurementModeAs(DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly);

        lib.getListOfVisibleDevices();
        waitFor(() -> delegate.devices != null);
        assertEquals(Collections.singletonList(device), delegate.devices);
        lib.connectToDevice(delegate.devices.get(0));
        waitFor(() -> delegate.connected);
        assertTrue(lib.needsCalibration());
        lib.calibrate();
        waitFor(() -> delegate.calibrated);
        assertFalse(lib.needsCalibration());
        lib.takeMeasurement();
        waitFor(() -> delegate.lab != null);

        // CIE L*a*b* of this reflectance for D65 and the 1964 10° observer, computed apart from 1 nm CIE data
        // with the ends held flat to 360 and 780 nm.
        assertEquals(69.63, delegate.lab[0], 0.1);
        assertEquals(7.35, delegate.lab[1], 0.1);
        assertEquals(29.72, delegate.lab[2], 0.1);
    }

    @Test
    public void writtenCodesAreReadBack() throws Exception {
        lib.connectToDevice(addSimulatedColorimeter("DC_CARAN_0001"));
        waitFor(() -> delegate.connected);
        lib.setCodesWithOEMAndRegistrationCodes("tutue", "RC20240518A");
        waitFor(() -> delegate.codesSet != null);
        assertTrue(delegate.codesSet);
        lib.getCodes();
        waitFor(() -> delegate.codes != null);
        assertEquals("tutue", delegate.codes[0]);
        assertEquals("RC20240518A", delegate.codes[1]);
        assertEquals("true", delegate.codes[2]);
    }

    private static class Delegate implements DCICaranLib.CaranProtocol {
        volatile ArrayList<BluetoothDevice> devices;
        volatile boolean connected, calibrated;
        volatile double[] lab;
        volatile Boolean codesSet;
        volatile String[] codes;

        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> list) { devices = list; }
        public void didConnectToDevice(BluetoothDevice device) { connected = true; }
        public void didPassCalibrationWithWarning(boolean isWarning) { calibrated = true; }
        public void didReceiveMeasurement(double L, double a, double b) { lab = new double[]{L, a, b}; }
        public void didSetCodesWithSuccess(boolean success) { codesSet = success; }
        public void didGetOEMAndRegistrationCodes(String maker, String buyer, boolean has) { codes = new String[]{maker, buyer, "" + has}; }
        public void didFailToConnectToDevice(BluetoothDevice device) { }
        public void didDisconnectFromDevice() { }
        public void didGetButtonPress() { }
        public void didReceiveMeasurement(double L, double a, double b, DCICaranLib.FandeckMatch m1, DCICaranLib.FandeckMatch m2, DCICaranLib.FandeckMatch m3) { }
        public void didStartFandeckDownloadForTotalChunks(int chunks) { }
        public void didFandeckDownloadForChunk(int chunk, int total, int colors, int totalColors) { }
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytes, boolean ok) { }
        public void didFailCalibration() { }
        public void didBecomeUncalibrated() { }
    }
}
