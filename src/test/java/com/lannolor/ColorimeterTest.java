/*
 * Checks the colorimeter library against a simulated device in two ways: through the app's
 * BluetoothUtils singleton (scan, connect, calibrate, measure) and directly through a DCICaranLib
 * with its own delegate (write codes, read them back). addSimulatedColorimeter makes Robolectric's
 * Bluetooth shadows return the device from a BLE scan and accept its GATT connection.
 * Brsp.setSample sets the reflectance the device will report. Every step starts an asynchronous
 * call, and waitFor then runs the main looper until the callback has stored its result.
 */
package com.lannolor;

import static org.junit.Assert.assertEquals;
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
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.colorspace.LAB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colorimeter library, through the app's BluetoothUtils and on its own, against the simulated device behind com.brsp.Brsp. */
@RunWith(RobolectricTestRunner.class)
public class ColorimeterTest {

    /** Puts a colorimeter into Robolectric's Bluetooth shadows (its address made from its name): the BLE scan finds it and its GATT connection succeeds. */
    public static BluetoothDevice addSimulatedColorimeter(String name) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The last two address bytes come from bits 8–15 and 0–7 of the name's hash code (shift
        // binds tighter than &). For example, a hash of 0x1234ABCD gives 00:11:22:33:AB:CD. The
        // same name therefore always gives the same device, and two names whose hashes share the
        // low 16 bits get the same address.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", name.hashCode() >> 8 & 0xFF, name.hashCode() & 0xFF));
        shadowOf(device).setName(name);
        // When the library opens GATT to this device, the interceptor reports the connection
        // straight away, so connectToDevice succeeds without a real link.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(device.getAddress()));
        // This is one BLE advertising structure of 18 bytes. The length byte 17 counts the type
        // byte and the 16 UUID bytes. Type 0x07 is the complete list of 128-bit service UUIDs. The
        // UUID is written low half first in little-endian order, which is the reversed byte order
        // BLE uses, so a scan that filters on the BRSP service will match.
        ByteBuffer advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(Brsp.BRSP_SERVICE_UUID.getLeastSignificantBits()).putLong(Brsp.BRSP_SERVICE_UUID.getMostSignificantBits());
        // The scan reports an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, 0));
        return device;
    }

    /** Runs the main looper until the library has called back, as an app's main thread would. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 s of wall-clock time. Each pass moves the looper clock 100 ms so
        // delayed posts run, and sleeps 10 ms so the library's other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer from the colorimeter", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private final Delegate delegate = new Delegate();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets a new delegate and library.
     */
    private final DCICaranLib lib = DCICaranLib.libWithDelegate(delegate, context.getSystemService(BluetoothManager.class), context);

    @Test
    public void bluetoothUtilsMeasuresTheSampleAfterCalibrating() throws Exception {
        BluetoothDevice device = addSimulatedColorimeter("DC_CARAN_0001");
        BluetoothUtils utils = BluetoothUtils.getInstance();
        LAB[] lab = new LAB[1];
        utils.setBluetoothMeasureDelegate(result -> lab[0] = result);
        utils.getDciCaranLib().getListOfVisibleDevices();
        // The peripheral list stays null until the scan has reported. Afterwards it must hold
        // exactly the one device that was added.
        waitFor(() -> utils.getPeripheralList() != null);
        assertEquals(Collections.singletonList(device), utils.getPeripheralList());
        utils.getDciCaranLib().connectToDevice(device);
        waitFor(utils::isConnectedToDevice);
        // A newly connected device must need calibration before it will measure.
        assertTrue(utils.needsCalibration());
        float[] reflectance = new float[31];
        // There are 31 bands, one per 10 nm from 400 to 700 nm. The value is set before calibrate
        // so the device reads it as the white reference.
        Arrays.fill(reflectance, 90); // the white cap
        Brsp.setSample(reflectance);
        utils.getDciCaranLib().calibrate();
        waitFor(() -> !utils.needsCalibration());
        // For example, i = 0 gives 10 and i = 30 gives 70, a straight rise of 2 per band.
        for (int i = 0; i < 31; i++) {
            reflectance[i] = 10 + 2 * i; // 10 % at 400 nm rising to 70 % at 700 nm
        }
        Brsp.setSample(reflectance);
        utils.getDciCaranLib().takeMeasurement();
        waitFor(() -> lab[0] != null);

        // CIE L*a*b* of this reflectance for D65 and the 1964 10° observer, computed apart from 1 nm CIE data
        // with the ends held flat to 360 and 780 nm.
        assertEquals(69.63, lab[0].getL(), 0.1);
        assertEquals(7.35, lab[0].getA(), 0.1);
        assertEquals(29.72, lab[0].getB(), 0.1);
    }

    @Test
    public void writtenCodesAreReadBack() throws Exception {
        // The device is connected directly, with no scan first, because connectToDevice only needs
        // the BluetoothDevice.
        lib.connectToDevice(addSimulatedColorimeter("DC_CARAN_0001"));
        waitFor(() -> delegate.connected);
        lib.setCodesWithOEMAndRegistrationCodes("tutue", "RC20240518A");
        waitFor(() -> delegate.codesSet != null);
        // codesSet is null until the library answers, and then holds whether the write succeeded.
        assertTrue(delegate.codesSet);
        lib.getCodes();
        waitFor(() -> delegate.codes != null);
        assertEquals("tutue", delegate.codes[0]);
        assertEquals("RC20240518A", delegate.codes[1]);
        // The third entry is the boolean flag turned into text, so a device that has codes reports
        // "true".
        assertEquals("true", delegate.codes[2]);
    }

    /**
     * Records only the callbacks these tests wait on, and ignores the rest. The fields are
     * volatile so waitFor's polling sees values written on whichever thread the library calls back
     * from, and a null value means "not yet called".
     */
    private static class Delegate implements DCICaranLib.CaranProtocol {
        volatile boolean connected;
        volatile Boolean codesSet;
        volatile String[] codes;

        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> list) { }
        public void didConnectToDevice(BluetoothDevice device) { connected = true; }
        public void didPassCalibrationWithWarning(boolean isWarning) { }
        public void didReceiveMeasurement(double L, double a, double b) { }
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
