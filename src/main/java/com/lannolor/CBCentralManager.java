/*
 * Discovers and connects BLE peripherals that advertise the BRSP service, and reports what happens
 * to a delegate. scanForPeripheralsWithServices starts a filtered, low-latency scan. Each scan
 * result goes to addDiscoveredPeripheral, which keeps a list without duplicates and reports each
 * new device on the UI thread. connectPeripheral stops scanning and drives one shared BrspProxy.
 * That proxy calls back into brspProxyDidConnectToPeripheral and
 * brspProxyDidDisconnectFromPeripheral, which keep the connected list up to date and forward both
 * events. The delegate must be set through managerWithDelegate before any connect event arrives,
 * because those callbacks use it directly.
 */
package com.lannolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Android SDK Bluetooth Central Class
 */

@SuppressWarnings("deprecation")
class CBCentralManager implements BrspProxy.BrspProxyCentralManager
{
    /**
     * Created by the first connectPeripheral and then retargeted for every later peripheral, so
     * every connection goes through this one proxy.
     */
    private BrspProxy brspProxy = null;

    public static final int STATE_POWERED_ON = 1;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Devices seen since the current scan started; used so that each device is reported only once
     * per scan.
     */
    private NSMutableArray discoveredDevices;
    /**
     * Devices whose proxy reported a connection and no later disconnection.
     */
    private NSMutableArray connectedDevices;

    private static final String BRSP_SERVICE_UUID = "DA2B84F1-6279-48DE-BDC0-AFBEA0226079";


    public interface CBCentralManagerDelegate
    {
        public void centralManagerDidUpdateState(CBCentralManager centralManager);
        public void centralManagerWillRestoreState(CBCentralManager centralManager, NSDictionary dict);
        public void centralManagerDidDiscoverPeripheral(CBCentralManager centralManager, BluetoothDevice peripheral);
        public void centralManagerDidFailToConnectPeripheral(CBCentralManager centralManager, BluetoothDevice peripheral, NSError error);
        public void centralManagerDidConnectPeripheral(CBCentralManager centralManager, BluetoothDevice peripheral, BrspProxy brspProxy);
        public void centralManagerDidDisconnectPeripheral(CBCentralManager centralManager, BluetoothDevice peripheral, NSError error);
        public void centralManagerDidRetrieveConnectedPeripherals(CBCentralManager centralManager, NSArray peripherals);
        public void centralManagerDidRetrievePeripherals(CBCentralManager centralManager, NSArray peripherals);
    }

    private CBCentralManagerDelegate delegate;

    /**
     * Lets anonymous Runnables pass this manager, since inside a Runnable the word this names the
     * Runnable.
     */
    private CBCentralManager self = this;


    CBCentralManager(BluetoothManager bluetoothManager)
    {
        this.bluetoothAdapter = bluetoothManager.getAdapter();

        discoveredDevices = NSMutableArray.array();
        connectedDevices = NSMutableArray.array();
    }


    public static CBCentralManager managerWithDelegate(CBCentralManagerDelegate delegate, BluetoothManager bluetoothManager)
    {
        CBCentralManager manager = new CBCentralManager(bluetoothManager);
        manager.delegate = delegate;
        return manager;
    }

    /**
     * Reports powered-on unconditionally; the adapter is not consulted.
     */
    public int state()
    {
        return STATE_POWERED_ON;
    }

    /**
     * The serviceUUIDs argument is not read; the filter always uses BRSP_SERVICE_UUID. Without an
     * adapter or an LE scanner, nothing starts.
     */
    public void scanForPeripheralsWithServices(NSArray serviceUUIDs)
    {
        if(this.bluetoothAdapter != null)
        {
            this.stopScan();
            // Clearing the list on every new scan lets devices seen in an earlier scan be reported
            // again.
            this.discoveredDevices.removeAllObjects();

            // only report devices advertising the BRSP service
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(BRSP_SERVICE_UUID))
                    .build();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            BluetoothLeScanner scanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if(scanner != null) {
                scanner.startScan(filters, settings, this.mLeScanCallback);
            }
        }
    }

    public void stopScan()
    {
        if(this.bluetoothAdapter != null) {
            if(this.bluetoothAdapter.getBluetoothLeScanner() != null) {
                this.bluetoothAdapter.getBluetoothLeScanner().stopScan(this.mLeScanCallback);

            }
        }
    }



    /**
     * Duplicates are detected through BluetoothDevice equality, so repeated advertisements from
     * one device produce a single delegate callback, posted to the UI thread.
     */
    private void addDiscoveredPeripheral(final BluetoothDevice device)
    {
        if(!discoveredDevices.containsObject(device))
        {
            discoveredDevices.addObject(device);

            if(delegate != null)
            {
                DCIShared.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.centralManagerDidDiscoverPeripheral(self, device);
                    }
                });

            }
        }
    }

    public NSArray retrieveConnectedPeripherals()
    {
        return connectedDevices.copy();
    }

    /**
     * The outcome is not returned here; it arrives later through brspProxyDidConnectToPeripheral
     * or the proxy's error callback.
     */
    public void connectPeripheral(BluetoothDevice peripheral)
    {
        this.stopScan();

        // a single BrspProxy is reused for every peripheral
        if(brspProxy == null) {
            brspProxy = BrspProxy.brspWithPeripheral(peripheral);

            // Set only when the proxy is created; later peripherals keep this link because the
            // same proxy object is reused.
            brspProxy.centralManager = this;
        } else {
            brspProxy.setPeripheral(peripheral);
        }

        brspProxy.connect();
    }

    /**
     * Closes the shared proxy whatever peripheral is passed. A prior connectPeripheral is required
     * so that brspProxy exists.
     */
    public void cancelPeripheralConnection(BluetoothDevice peripheral)
    {
        this.brspProxy.close();
    }


    @Override
    public void brspProxyDidConnectToPeripheral(BluetoothDevice peripheral) {
        NSLog.NSLog("connected");

        // add device to the connected list
        if(!connectedDevices.containsObject(peripheral))
        {
            connectedDevices.addObject(peripheral);
        }

        // Hands the delegate the shared proxy for this connection.
        delegate.centralManagerDidConnectPeripheral(this, peripheral, this.brspProxy);
    }

    @Override
    public void brspProxyDidDisconnectFromPeripheral(BluetoothDevice peripheral) {

        connectedDevices.removeObject(peripheral);
        // Disconnects are always forwarded with a null error.
        delegate.centralManagerDidDisconnectPeripheral(this, peripheral, null);
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();

                    addDiscoveredPeripheral(device);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Scan failures go only to the superclass; neither the delegate nor the device
                    // lists hear of them.
                    super.onScanFailed(errorCode);


                }
            };

}
