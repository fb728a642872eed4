/*
 * Wraps one DCICaranLib instance as a lazily created singleton and serves as its CaranProtocol
 * delegate. It forwards the library's callbacks to four optional listeners: connection,
 * registration codes, measurement and calibration. Connection callbacks update offlineMode, which
 * isConnectedToDevice reports. Each setter replaces its field, so only the last registered
 * listener of each kind receives events, and events are dropped while a listener is null. The
 * fandeck download, button press and the other two measurement callbacks are left empty.
 */
package com.smart.android.smartcolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lannolor.DCICaranLib;
import com.lannolor.NSMutableArray;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.util.ArrayList;

public class BluetoothUtils implements DCICaranLib.CaranProtocol {
    private DCICaranLib dciCaranLib = null;
    /**
     * Starts true, so the device reads as disconnected until didConnectToDevice runs.
     */
    private boolean offlineMode = true;
    /**
     * Null until the library first reports visible devices, so getPeripheralList returns null
     * before that.
     */
    private ArrayList<BluetoothDevice> peripherals = null;

    /**
     * volatile lets the double-checked creation in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile BluetoothUtils mbluetoothUtils;

    private BluetoothUtils() {
        // The private constructor sets the lab-only measurement mode right after creating the
        // library, before any caller can reach the instance.
        dciCaranLib = DCICaranLib.libWithDelegate(BluetoothUtils.this, (BluetoothManager) MyApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE), MyApp.getInstance().getApplicationContext());
        dciCaranLib.setMeasurementModeAs(DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly);
    }

    public static BluetoothUtils getInstance() {
        if (mbluetoothUtils == null) {
            // Creation is serialized on the ClassFun class monitor. The second null check stops a
            // second construction when two threads pass the first check together.
            synchronized (ClassFun.class) {
                if (mbluetoothUtils == null) {
                    mbluetoothUtils = new BluetoothUtils();
                }
            }
        }
        return mbluetoothUtils;
    }

    private BluetoothConnectDelegate bluetoothConnectDelegate;
    private BluetoothRegisitionDelegate bluetoothRegisitionDelegate;
    private BluetoothMeasureDelegate bluetoothMeasureDelegate;
    private BluetoothCalibrationDelegate bluetoothCalibrationDelegate;

    public void setBluetoothConnectDelegate(BluetoothConnectDelegate bluetoothConnectDelegate) {
        this.bluetoothConnectDelegate = bluetoothConnectDelegate;
    }

    public void setBluetoothRegisitionDelegate(BluetoothRegisitionDelegate bluetoothRegisitionDelegate) {
        this.bluetoothRegisitionDelegate = bluetoothRegisitionDelegate;
    }

    public void setBluetoothMeasureDelegate(BluetoothMeasureDelegate bluetoothMeasureDelegate) {
        this.bluetoothMeasureDelegate = bluetoothMeasureDelegate;
    }

    public void setBluetoothCalibrationDelegate(BluetoothCalibrationDelegate bluetoothCalibrationDelegate) {
        this.bluetoothCalibrationDelegate = bluetoothCalibrationDelegate;
    }

    /**
     * 是否连上设备
     */
    public boolean isConnectedToDevice() {
        return !offlineMode;
    }

    /**
     * 是否需要校准
     */
    public boolean needsCalibration() {
        // Both the global setting and the library must agree. With the setting off, this returns
        // false without asking the library.
        return StaticVariable.getNeedsCalibration() ? dciCaranLib.needsCalibration() : false;
    }

    public ArrayList<BluetoothDevice> getPeripheralList() {
        return peripherals;
    }

    public DCICaranLib getDciCaranLib() {
        return dciCaranLib;
    }



    @Override
    public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> peripherals) {
        // The list reference is stored as received, then forwarded.
        this.peripherals = peripherals;
        if (bluetoothConnectDelegate != null)
            bluetoothConnectDelegate.getVisibleDevices(peripherals);
    }

    @Override
    public void didConnectToDevice(BluetoothDevice device) {
        // Only this callback sets offlineMode to false; connect failure and disconnect set it back
        // to true.
        offlineMode = false;
        if (bluetoothConnectDelegate != null)
            bluetoothConnectDelegate.connetected(true, device);
    }

    @Override
    public void didFailToConnectToDevice(BluetoothDevice device) {
        offlineMode = true;
        if (bluetoothConnectDelegate != null)
            bluetoothConnectDelegate.connetected(false, device);
    }

    @Override
    public void didDisconnectFromDevice() {
        offlineMode = true;
        if (bluetoothConnectDelegate != null)
            bluetoothConnectDelegate.disConnetected(true);
    }

    public void didReceiveMeasurement(NSMutableArray measurements) {

    }

    @Override
    public void didReceiveMeasurement(double L, double A, double B, DCICaranLib.FandeckMatch bestMatchByPantone, DCICaranLib.FandeckMatch bestMatchByPantoneSupplement, DCICaranLib.FandeckMatch bestMatchByFandeckColorList) {

    }

    @Override
    public void didReceiveMeasurement(double l, double a, double b) {
        // For example, the callback (50.0, 10.0, -5.0) is delivered as new
        // LAB(ColorSpaceHelper.illuminant, 50.0, 10.0, -5.0).
        if (bluetoothMeasureDelegate != null)
            bluetoothMeasureDelegate.result(new LAB(ColorSpaceHelper.illuminant, l, a, b));
    }

    @Override
    public void didGetButtonPress() {
    }

    @Override
    public void didBecomeUncalibrated() {
        // When calibration is not required, losing calibration is ignored. Otherwise it is handled
        // as a disconnect: offlineMode becomes true and the connect listener gets
        // disConnetected(true).
        if (StaticVariable.getNeedsCalibration())
            didDisconnectFromDevice();
    }

    @Override
    public void didPassCalibrationWithWarning(boolean warning) {
        // The pass result is reported before the warning flag, and both calls happen only when a
        // calibration listener is set.
        if (bluetoothCalibrationDelegate != null) {
            bluetoothCalibrationDelegate.result(true);
            bluetoothCalibrationDelegate.hasWarning(warning);
        }
    }

    @Override
    public void didFailCalibration() {
        if (bluetoothCalibrationDelegate != null)
            bluetoothCalibrationDelegate.result(false);
    }

    @Override
    public void didGetOEMAndRegistrationCodes(String oemCode, String registrationCode, boolean success) {
        if (bluetoothRegisitionDelegate != null)
            bluetoothRegisitionDelegate.getCode(oemCode, registrationCode, success);
    }

    @Override
    public void didSetCodesWithSuccess(boolean success) {
        if (bluetoothRegisitionDelegate != null)
            bluetoothRegisitionDelegate.setCode(success);
    }

    @Override
    public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean failed) {

    }

    @Override
    public void didFandeckDownloadForChunk(int currentChunk, int bytesTransferredSinceLastUpdate, int totalBytesTransfered, int fandeckSize) {

    }

    @Override
    public void didStartFandeckDownloadForTotalChunks(int totalChunks) {

    }

    public interface BluetoothConnectDelegate {
        void getVisibleDevices(ArrayList<BluetoothDevice> devices);

        /**
         * Called with true on a successful connection and false on a failed one, together with the
         * device concerned.
         */
        void connetected(boolean connected, BluetoothDevice device);

        void disConnetected(boolean disConnected);
    }

    public interface BluetoothRegisitionDelegate {
        /**
         * codeFound receives the library's success flag unchanged.
         */
        void getCode(String oemCode, String registrationCode, boolean codeFound);

        void setCode(boolean codeFound);
    }

    public interface BluetoothMeasureDelegate {
        void result(LAB LABData);
    }

    public interface BluetoothCalibrationDelegate {
        void result(boolean success);

        void hasWarning(boolean warning);
    }

}
