/*
 * Runs a Bluetooth color sensor over a BRSP serial link: it scans for devices, connects, and
 * drives request/response sequences for device status, white calibration, measurement with
 * optional fandeck matching, fandeck download, and reading or writing codes. CRNSensor builds each
 * command, and sendBluetoothCommand writes it to the link. Every reply arrives in
 * brspDataReceived, which rebuilds the frame, sorts it by its first two decoded bytes, and uses
 * the gIn...Sequence flags to choose the next command or the CaranProtocol callback to fire.
 * Public entry points set a flag, the reply handler clears it when its sequence ends, and
 * resetStateFlags clears them all on teardown. Discovery and disconnection timers move onto the UI
 * thread before they touch this shared state.
 */
package com.smart.android.smartcolor.canran;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DCICaranLib {
    /**
     * Set to this in the constructor. The inner listeners and timer tasks call back through it, so
     * it is null only while construction is still running.
     */
    private DCICaranLib self = null;

    /**
     * One of the three nearest fandeck records reported with a Lab+match measurement. The names
     * are fixed 12-byte buffers padded with zero bytes.
     */
    public static class FandeckMatch
    {
        byte[] name = new byte[12];  //the matched record name
        byte[] fdname = new byte[12]; //the Fandeck name of the above matched record
        float	l,a,b,deltaE;

        public FandeckMatch() {}

        // rebuilds a match from the 40-byte layout written by getBytes()
        public FandeckMatch(byte[] data) {
            // Any other length leaves every field at its default: zeroed names and 0 floats.
            // Nothing is thrown. The layout is name in bytes 0 to 11, fdname in bytes 12 to 23,
            // then four big-endian floats at offsets 24, 28, 32 and 36.
            if (data.length == 40) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                ((Buffer) buffer).position(0);
                buffer.get(name, 0, 12);
                ((Buffer) buffer).position(12);
                buffer.get(fdname, 0, 12);
                // Absolute getFloat reads at a fixed offset without moving the position. The
                // offsets follow the order in which getBytes puts the values.
                l = buffer.getFloat(24);
                a = buffer.getFloat(28);
                b = buffer.getFloat(32);
                deltaE = buffer.getFloat(36);
            }
        }

        public byte[] getBytes() {
            // 12 + 12 + 4 x 4 = 40 bytes, in ByteBuffer's default big-endian order. This is the
            // layout the byte-array constructor reads back, so a round trip restores every field.
            // It relies on name and fdname staying exactly 12 bytes long.
            ByteBuffer buffer = ByteBuffer.allocate(40);
            buffer.put(name);
            buffer.put(fdname);
            buffer.putFloat(l);
            buffer.putFloat(a);
            buffer.putFloat(b);
            buffer.putFloat(deltaE);
            return buffer.array();
        }

        public String getName() {
            // Decodes with the platform default charset and keeps the padding, so a short name
            // comes back with trailing NUL characters.
            return new String(name);
        }

        public String getFDName() {
            return new String(fdname);
        }

        public float getL() {
            return l;
        }

        public float getA() {
            return a;
        }

        public float getB() {
            return b;
        }

        public float getDeltaE() {
            return deltaE;
        }
    }

    /**
     * In Lab-only mode a measurement ends after the Lab reading. Lab-plus-match mode continues
     * with a KD-tree search and three record reads that fill the matches.
     */
    static public enum CrnMeasurementMode
    {
        modeMeasureLabOnly,
        modeMeasureLabPlusMatch
    };

    /**
     * Callbacks to the app. Most of them fire from brspDataReceived when a sequence ends, never
     * while it is still in progress.
     */
    public interface CaranProtocol {
        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> peripherals);
        public void didConnectToDevice(BluetoothDevice peripheral);
        public void didFailToConnectToDevice(BluetoothDevice peripheral);
        public void didDisconnectFromDevice();
        public void didGetButtonPress();

        public void didReceiveMeasurement(NSMutableArray data);
        public void didReceiveMeasurement(double l, double a, double b);
        public void didReceiveMeasurement(double L, double a, double b, FandeckMatch fdm0, FandeckMatch fdm1, FandeckMatch fdm2);
        public void didBecomeUncalibrated();
        public void didPassCalibrationWithWarning(boolean needsAttention);
        public void didFailCalibration();
        public void didSetCodesWithSuccess(boolean wasSuccessful);
        public void didGetOEMAndRegistrationCodes(String oemID, String registrationID, boolean wasSuccessful);
        public void didStartFandeckDownloadForTotalChunks(int totalChunks);
        public void didFandeckDownloadForChunk(int curChunk, int totalChunks, int bytesTransferred, int totalBytes);
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean wasSuccessful);
    };

    /**
     * Set once by libWithDelegate, right after construction.
     */
    private CaranProtocol delegate;
    private DCIShared dciShared = DCIShared.shared();
    private CBCentralManager cbCentral;

    /**
     * The default mode runs the full match search on every measurement.
     */
    CrnMeasurementMode gMeasurementMode = CrnMeasurementMode.modeMeasureLabPlusMatch;
    /**
     * Sending-status changes are logged only when logEnabled and verboseDataEnabled are both true.
     */
    boolean logEnabled = false;
    boolean verboseDataEnabled = false;
    boolean extraSpecialLogEnabled = false;

    private BluetoothDevice activePeripheral;
    private BrspProxy  brspObject;
    private CRNSensor crnSensor;

    private String gSDKVersion;

    /**
     * Both values feed needsCalibration. The hours value stays -1 until the first calibration-time
     * reply, and -1 never passes the 24-hour limit.
     */
    int		gMeasurementCount = 0;
    int		gHoursSinceLastCalibration = -1;
    boolean	gHasWarnedCalibration;
    boolean	gWhiteCalWarning;

    /**
     * Only one disconnection timer is pending at a time. connectToDevice arms it for 6 seconds and
     * disconnectFromDevice for 2 seconds. A successful connect, a disconnect callback or any
     * received data cancels it. If it fires, the link is torn down and the app gets a disconnect
     * event.
     */
    private NSTimer		disconnectionTimer;
    /**
     * Set when cleanupConnectionWithNotification(false) cancels the link, so the next teardown
     * skips didDisconnectFromDevice. Teardown clears it again, so it silences one event only.
     */
    boolean	gSilentDisconnection;

    /**
     * Runs 4 seconds after getListOfVisibleDevices starts a scan, which is why the timer argument
     * is unused and passed as null. It stops the scan and hands the deduplicated device list to
     * the delegate.
     */
    void stopTheDiscoveryProcedure(NSTimer timer) {
        cbCentral.stopScan();
        if (delegate != null) {
            delegate.didReceiveListOfVisibleDevices(foundPeripherals.asArrayList());
        }
    }

    /**
     * The timer thread must not tear down the connection itself. The work is posted to the UI
     * thread, where the other state changes happen.
     */
    void onTickForDisconnection(NSTimer timer) {
        // the timer doesn't fire on the UI thread
        DCIShared.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.sendDisconnectEventAndCloseTheConnection();
            }
        });
    }

    /**
     * Listener for the central manager. It collects scan results, hands the BRSP link to
     * brspProxyDelegate on connect, and turns disconnects and power-state changes into
     * sendDisconnectEventAndCloseTheConnection.
     */
    private CBCentralManager.CBCentralManagerDelegate centralManagerDelegate = new CBCentralManager.CBCentralManagerDelegate () {

        @Override
        public void centralManagerDidDiscoverPeripheral(CBCentralManager central, BluetoothDevice peripheral) {
            // A device the scan reports more than once is listed only once.
            if (!foundPeripherals.containsObject(peripheral)) {
                foundPeripherals.addObject(peripheral);
            }
        }

        @Override
        public void centralManagerDidConnectPeripheral(CBCentralManager central, BluetoothDevice peripheral, BrspProxy brsp) {
            // The connection came up in time, so the 6-second timeout armed by connectToDevice
            // must not fire and tear it down.
            if (disconnectionTimer != null) {
                disconnectionTimer.invalidate();
                disconnectionTimer = null;
            }
            // The app is not told about the connection yet. When the BRSP port opens,
            // brspOpenStatusChanged starts the status sequence, and didConnectToDevice fires only
            // when that sequence ends.
            self.brspObject = brsp;
            self.brspObject.delegate = brspProxyDelegate;
            self.brspObject.didConnect();
        }

        // The failure is passed on as is. A connection timer that is still armed keeps running.
        @Override
        public void centralManagerDidFailToConnectPeripheral(CBCentralManager central, BluetoothDevice peripheral, NSError error) {
            if (delegate != null) {
                delegate.didFailToConnectToDevice(peripheral);
            }
        }

        @Override
        public void centralManagerDidDisconnectPeripheral(CBCentralManager central,
                                                          BluetoothDevice peripheral, NSError error) {
            // The pending timer is cancelled first so that the teardown below does not run a
            // second time when the timer fires.
            if (disconnectionTimer != null) {
                disconnectionTimer.invalidate();
                disconnectionTimer = null;
            }
            self.sendDisconnectEventAndCloseTheConnection();
        }

        @Override
        public void centralManagerDidRetrieveConnectedPeripherals(CBCentralManager central, NSArray peripherals) {
            // Not required.
        }

        @Override
        public void centralManagerDidRetrievePeripherals(CBCentralManager central,
                                                         NSArray peripherals) {
            // Not required.
        }

        @Override
        public void centralManagerDidUpdateState(CBCentralManager central) {
            // any state other than "on" drops the connection
            if (central.state() != 1) {
                self.sendDisconnectEventAndCloseTheConnection();
            }
        }

        @Override
        public void centralManagerWillRestoreState(CBCentralManager central, NSDictionary state) {
            // Not required.
        }
    };

    /**
     * Receives BRSP events for the open link. brspDataReceived is the single entry point for every
     * reply the device sends.
     */
    private BrspProxy.BrspProxyDelegate brspProxyDelegate = new BrspProxy.BrspProxyDelegate() {

        @Override
        public void brspOpenStatusChanged(BrspProxy brsp, boolean isOpen) {
            // The status sequence starts only when the port opens and a delegate is attached. Its
            // chain is firmware ID, then the header pages, then the measurement count, then the
            // calibration date, and then didConnectToDevice.
            if (delegate != null && isOpen) {
                self.getDeviceStatus();
            }
        }

        @Override
        public void brspSendingStatusChanged(BrspProxy brsp, boolean isSending) {
            if (logEnabled && verboseDataEnabled) {
                if (isSending) NSLog.NSLog("LIB: brsp: SendingStatusChanged, isSending = true");
                NSLog.NSLog("LIB: brsp: SendingStatusChanged, isSending = false");
            }
        }

        // Rebuilds a frame that may come split over several reads, decodes it, works out which
        // command it answers, and moves the sequence in progress one step forward.
        @Override
        public void brspDataReceived(BrspProxy brsp) {
            if (logEnabled && verboseDataEnabled) NSLog.NSLog("LIB: brsp: brspDataReceived");
            if (disconnectionTimer != null) {
                disconnectionTimer.invalidate();  // if we receive data, any pending disconnection timer is no longer needed
            }
            if (disconnectionTimer != null) {
                disconnectionTimer.invalidate();
                disconnectionTimer = null;
            }

            // Returns whatever bytes arrived since the last read. One device frame can take
            // several reads, and one read can be a whole frame.
            NSData data = brspObject.readBytes();

            boolean crnBufferComplete = false;
            boolean crnStartRecieved = false;
            boolean crnEndRecieved = false;

            // Each chunk is judged by its first and last byte. Both markers mean a whole frame
            // arrived in one read. Only the start marker begins a new frame. Neither marker means
            // a middle piece. Only the end marker finishes the frame held in the accumulating
            // buffer.
            NSRange range = new NSRange();
            range.length = 1;
            range.location = 0;
            byte startByte = data.getByte(range.location);
            range.location = data.length() - 1;
            byte endByte = data.getByte(range.location);
            crnBufferComplete = ((startByte == CRNSensor.startByte()) && (endByte == CRNSensor.endByte())) ? true : false;
            if (crnBufferComplete == false) {
                crnStartRecieved = (startByte == CRNSensor.startByte());
                crnEndRecieved = (endByte  == CRNSensor.endByte());
            }
            // A new start marker throws away any partial frame left from before, then begins
            // collecting again with this chunk.
            if (crnStartRecieved) {
                crnSensor.clearAccumulatingBuffer();
                crnSensor.addToAccumulatingBuffer(data);
            }
            if ((crnBufferComplete == false) && (crnStartRecieved == false) && (crnEndRecieved == false)) {
                crnSensor.addToAccumulatingBuffer(data);
            }
            // Example: reads [start..], [...] and [...end] are stored, appended and appended. At
            // the end marker, data is replaced by the whole rebuilt frame, so the decode below
            // sees the full message.
            if ((!crnStartRecieved) && (crnEndRecieved)) {
                crnSensor.addToAccumulatingBuffer(data);
                data = crnSensor.accumulatedData;
                crnBufferComplete = true;
            }

            // Several of these flags can be tested on one reply. The order of the if blocks below
            // decides which one is handled, and each handled block returns.
            boolean isRawMsgAck = false;
            boolean isLabMsgAck = false;
            boolean isTag = false;
            boolean isLabDataMsg = false;
            boolean isMeasCountMsg = false;
            boolean isFirmwareMsg = false;
            boolean isLastCalDateTimeMsg = false;
            boolean isWhiteCalMsg = false;
            boolean whiteCalPassed = false;
            boolean isKDSearchMsg = false;
            boolean isReadFlashMsg = false;
            boolean isFDDownloadMsg = false;
            boolean isReadCodesMsg = false;
            boolean isWriteCodesMsg = false;
            boolean isWriteCodesRecMsg = false;

            if (crnBufferComplete) {

                // dataBytesFrom decodes the framed bytes into resultBytes. Any error code other
                // than noError throws the decoded bytes away.
                NSMutableData resultBytes = NSMutableData.data();
                CRNSensor.CrnErrCodes crnError = CRNSensor.dataBytesFrom(data, resultBytes);
                NSData rdata = resultBytes.copy();
                if (crnError != CRNSensor.CrnErrCodes.noError) {
                    rdata = null;
                }
                // A frame that fails to decode ends the status, download, measurement or
                // read-codes sequence in progress; the other sequences are left set.
                if (rdata == null) {
                    if (gInStatusSequence) {
                        // Exception for the attempt to get device status
                        // terminate and report this but don't disconnect
                        gInStatusSequence = false;
                        // If this status refresh came from a calibration, the bad frame counts as
                        // a failed calibration. Otherwise it was the first status check after
                        // connecting: the link is closed without a disconnect event and reported
                        // as a failed connection.
                        if (gInCalibrationSequence) {
                            gInCalibrationSequence = false;
                            delegate.didFailCalibration();
                        } else {
                            self.cleanupConnectionWithNotification(false);
                            delegate.didFailToConnectToDevice(activePeripheral);
                        }
                    } else if (gInFandeckDownloadSequence) {
                        gInFandeckDownloadSequence = false;
                        gInFandeckDownloadRewrite = false;
                        delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, false);
                    } else if (gInMeasurementSequence) {
                        gInMeasurementSequence = false;
                    } else if (gInReadCodesSequence) {
                        gInReadCodesSequence = false;
                        delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, false);
                    }
                    return;
                }

                // s is the first decoded byte and is matched against the button and firmware-ack
                // values. m is the second byte and names the command this reply answers.
                byte s = rdata.getByte(range.location=0);
                CRNSensor.statusByte();
                isRawMsgAck = (s == CRNSensor.buttonByte()) ? true : false;
                CRNSensor.measByte();
                CRNSensor.ackByte();
                if (rdata.length() > 1) {
                    byte m = rdata.getByte(range.location=1);
                    isLabMsgAck = ((m) == CRNSensor.takeLabMeasurementByte()) ? true : false;
                    // A raw-measurement reply counts as a measurement trigger only outside
                    // calibration. During calibration it falls through to the checks below.
                    isTag = (((m) == CRNSensor.takeRawMeasurementByte()) && gInCalibrationSequence == false) ? true : false;
                    isLabDataMsg = ((m) == CRNSensor.labDataByte()) ? true : false;
                    // The measurement-count reply must be exactly 7 bytes long and the firmware
                    // reply exactly 22. A reply of any other length sets neither flag and is
                    // ignored.
                    isMeasCountMsg = ((m) == CRNSensor.measurementCountByte() && (rdata.length() == 7)) ? true : false;
                    isFirmwareMsg = ((s) == CRNSensor.ackFirmwareByte() && (rdata.length() == 22)) ? true : false;
                    isLastCalDateTimeMsg = ((m) == CRNSensor.lastCalDateTimeByte()) ? true : false;
                    isWhiteCalMsg = ((m) == CRNSensor.whiteCalByte()) ? true : false;
                    isKDSearchMsg = ((m) == CRNSensor.kdSearchByte()) ? true : false;
                    isReadFlashMsg = ((m) == CRNSensor.readFlashMemoryByte()) ? true : false;
                    isFDDownloadMsg = ((m) == CRNSensor.readFlashMemoryRecord()) ? true : false;
                    isWriteCodesMsg = ((m) == CRNSensor.writeToFlashMemoryPage()) ? true : false;
                    isReadCodesMsg = ((m) == CRNSensor.readOEMandRegistrationCodes()) ? true : false;
                    isWriteCodesRecMsg = ((m) == CRNSensor.writeOEMandRegistrationCodes()) ? true : false;
                    if (isWhiteCalMsg) {
                        // A result of 0 or less means a failed calibration, 1 means passed, and 2
                        // or more means passed with a warning. For example, resp 2 sets
                        // whiteCalPassed and gWhiteCalWarning.
                        int resp = crnSensor.checkForSimpleAckWhiteCal(rdata);
                        whiteCalPassed = (resp > 0);
                        gWhiteCalWarning = (resp > 1);
                    }
                }
                // A button press, a Lab-measurement ack and a raw-measurement ack all lead the
                // same way: mark a measurement in progress and ask the device for its stored Lab
                // result.
                if (isRawMsgAck || isLabMsgAck || isTag) {
                    // don't process the button press if any other activities are in progress
                    if (isRawMsgAck && (gInStatusSequence || gInMeasurementSequence || gInCalibrationSequence || gInFandeckDownloadSequence)) {
                        return;
                    }
                    gInMeasurementSequence = true;
                    // This also fires for the two ack replies, not only for a press of the device
                    // button.
                    if (delegate != null) delegate.didGetButtonPress();
                    crnGetLastLabMeasurement();
                    return;
                }
                // In Lab-plus-match mode the Lab reply goes on to the KD search. In Lab-only mode
                // it goes straight to the calibration refresh, whose date reply delivers the
                // measurement. If parsing fails, nothing further is sent.
                if (isLabDataMsg) {
                    if (crnSensor.getLabDataFromBuffer(rdata)) {
                        if (gMeasurementMode == CrnMeasurementMode.modeMeasureLabPlusMatch) {
                            crnDoKDSearch();
                        } else {
                            refreshCalibrationStatus();
                        }
                    }
                    return;
                }
                // Inside a status sequence the count reply leads to the calibration-date request.
                // Outside one it only updates the stored count.
                if (isMeasCountMsg) {
                    if (crnSensor.getMeasurementCountDataFromBuffer(rdata)) {
                        gMeasurementCount = crnSensor.measurementCount;
                        if (gInStatusSequence) {
                            crnGetCalibrationDateTime();
                        }
                    }
                    return;
                }
                // During the status sequence the firmware reply leads to reading the first fandeck
                // header page.
                if (isFirmwareMsg) {
                    if (crnSensor.getFirmwareIDFromBuffer(rdata)) {
                        if (gInStatusSequence) {
                            crnGetNextFandeckHeaderPage();
                        }
                    }
                    return;
                }
                // The calibration-date reply ends every status refresh. The branch taken depends
                // on what started the refresh: a fresh connection, a calibration, or a
                // measurement.
                if (isLastCalDateTimeMsg) {
                    if (crnSensor.getLastCalTimeFromBuffer(rdata)) {
                        if (delegate != null) {
                            // Recomputed from the reply on each refresh. With no delegate
                            // attached, the hours value and all reporting are skipped.
                            gHoursSinceLastCalibration = getHoursSinceLastCal();
                            if (gInStatusSequence && (gInMeasurementSequence == false) && (gInCalibrationSequence == false)) {
                                gInStatusSequence = false;
                                delegate.didConnectToDevice(activePeripheral);
                            } else if (gInStatusSequence && (gInCalibrationSequence)) {
                                gInStatusSequence = false;
                                gInCalibrationSequence = false;
                                delegate.didPassCalibrationWithWarning(gWhiteCalWarning);
                                gWhiteCalWarning = false;
                            } else if (gInMeasurementSequence) {
                                gInStatusSequence = false;
                                gInMeasurementSequence = false;
                                double l = crnSensor.LMeasFloat;
                                double a = crnSensor.aMeasFloat;
                                double b = crnSensor.bMeasFloat;
                                if (gMeasurementMode == CrnMeasurementMode.modeMeasureLabPlusMatch) {
                                    delegate.didReceiveMeasurement(l, a, b, matches[0], matches[1], matches[2]);
                                } else {
                                    delegate.didReceiveMeasurement(l, a, b);
                                }
                                // automatically report state change for calibration
                                if (self.needsCalibration() && gHasWarnedCalibration == false) {
                                    delegate.didBecomeUncalibrated();
                                    gHasWarnedCalibration = true;
                                }
                            }
                        }
                    }
                    return;
                }
                if (isWhiteCalMsg) {
                    if (delegate != null) {
                        // On a pass a status refresh runs, and its calibration-date reply later
                        // fires didPassCalibrationWithWarning with the stored warning flag.
                        if (whiteCalPassed) {
                            self.refreshCalibrationStatus();
                        } else {
                            gInCalibrationSequence = false;
                            delegate.didFailCalibration();
                        }
                    }
                    return;
                }
                if (isKDSearchMsg) {
                    // store the index
                    if (crnSensor.getKDSearchIndicesFromBuffer(rdata)) {
                        // The staging slots are cleared and the record index goes back to 0.
                        // crnDoNextKDRetrieval then raises it to 1 and asks for the first match
                        // record.
                        self.resetKDSearchResults();

                        self.crnDoNextKDRetrieval();
                    }
                    return;
                }
                if (isReadFlashMsg) {
                    // if it's the first page, update the record count by calling the CRNSensor method to do so;
                    // if it's the LAST PAGE, combine the header pages and then update the required variables
                    boolean doUpdate = gFandeckHeaderPage == 1;
                    // Example with three header pages. Page 1 is parsed, its bytes minus the last
                    // one are stored, and page 2 is requested. Page 2 is added from byte 2 with
                    // its start, end and chunk-end bytes dropped, and page 3 is requested. Page 3
                    // is added with only its start and end bytes dropped, and then the whole
                    // combined buffer is parsed as the header.
                    boolean doneWithHeaderData = true;
                    if (gFandeckHeaderPage > 1) {
                        doneWithHeaderData = (gFandeckHeaderPage == crnSensor.fdHeaderPages);
                        int range_length = rdata.length() - 2; // remove start and end chars
                        // chunk is complete with end chunk character for all pages other than the last
                        if (!doneWithHeaderData) range_length--;
                        NSData tempData = rdata.subdataWithRange(NSRange.NSMakeRange(2, range_length));
                        gCombinedHeaderData.appendData(tempData);
                        if (doneWithHeaderData) {
                            // call the update if we're done
                            doUpdate = true;
                            rdata = NSData.dataWithData(gCombinedHeaderData);
                        }
                    }
                    // intermediate pages are only collected, not parsed
                    if ((!doUpdate && !doneWithHeaderData) || crnSensor.getPrimaryHeaderDataFromBuffer(rdata)) {
                        if (crnSensor.fdHeaderPages > 1) {
                            gFandeckHeaderPage++;
                            if (gFandeckHeaderPage <= crnSensor.fdHeaderPages) {
                                if (gFandeckHeaderPage == 2) {
                                    // truncate the chunk end
                                    gCombinedHeaderData.appendData(rdata.subdataWithRange(NSRange.NSMakeRange(0, rdata.length() - 1)));
                                }
                                crnGetNextFandeckHeaderPage();
                                return;
                            }
                        }
                        // Once the header is complete, the page counter goes back to 1 so the next
                        // header read starts from the first page. During a status sequence the
                        // next step is the measurement count. After a download, this read-back
                        // ends the sequence with success.
                        if (doneWithHeaderData) {
                            if (gCombinedHeaderData.length() > 0) {
                                gCombinedHeaderData.setLength(0);
                                gFandeckHeaderPage = 1;
                            }
                            if (gInStatusSequence) {
                                crnGetMeasurementCount();
                            } else if (gInFandeckDownloadSequence) {
                                // File System download procedure
                                gInFandeckDownloadSequence = false;
                                delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, true);
                            }
                        }
                    }
                    return;
                }
                // The write-page ack is shared by code writing and fandeck page writing.
                // gInWriteCodesSequence tells the two apart.
                if (isWriteCodesMsg) {

                    if (gInWriteCodesSequence) {
                        gInWriteCodesSequence = false;
                        boolean wasOK = crnSensor.checkForSimpleAck(rdata);
                        delegate.didSetCodesWithSuccess(wasOK);

                    } else {
                        if (crnSensor.checkForSimpleAck(rdata)) {
                            // Fandeck download procedure
                            if (gInFandeckDownloadRewrite) {
                                // if this is the final page re-write, just let things continue
                                gInFandeckDownloadRewrite = false;
                                // Page 1 has just been rewritten with the real record count. The
                                // header is read back, and the header handler then ends the
                                // download sequence.
                                crnGetNextFandeckHeaderPage();
                            } else {

                                // calculate the length of bytes transferred for this chunk
                                gDLBytesTransferred += gDLThisChunkSize;
                                if (delegate != null) {
                                    // subtract 3 pages for the header
                                    if (gDLCurChunkIndex > 3) {
                                        gDLNumColors = (gDLCurChunkIndex - 3) * (gDLBaseChunkSize / 32);
                                        if (gDLNumColors > gDLTotalColors) gDLNumColors = gDLTotalColors;
                                    }
                                    delegate.didFandeckDownloadForChunk(gDLCurChunkIndex, gDLNumChunks, gDLNumColors, gDLTotalColors);
                                }

                                // Chunk indexes start at 1. With 5 chunks, the acks for chunks 1
                                // to 4 send chunks 2 to 5, and the ack for chunk 5 starts the
                                // rewrite of page 1.
                                if (gDLCurChunkIndex <= (gDLNumChunks - 1)) {
                                    crnDoNextFlashPageDownload();
                                } else {
                                    // now re-write the first data page to modify the total # of records in the KD Tree
                                    crnRewriteFirstFlashPageDownload();
                                }
                            }
                        } else {
                            gInFandeckDownloadSequence = false;
                            gInFandeckDownloadRewrite = false;
                            delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, false);
                        }
                    }
                    return;
                }
                // A codes reply is used only while a read-codes sequence is running. Otherwise it
                // is dropped.
                if (isReadCodesMsg) {
                    if (gInReadCodesSequence) {
                        gInReadCodesSequence = false;
                        boolean wasOK = crnSensor.getOEMandRegistrationCodesFromBuffer(rdata);
                        delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, wasOK);
                    }
                    return;
                }
                if (isWriteCodesRecMsg) {
                    if (gInWriteCodesSequence) {
                        gInWriteCodesSequence = false;
                        boolean wasOK = crnSensor.checkForSimpleAck(rdata);
                        delegate.didSetCodesWithSuccess(wasOK);
                    }
                    return;
                }
                // A flash-record reply answers either a codes read or one KD match record.
                // gKDSearchIndex, from 1 to 3, says which match record it is.
                if (isFDDownloadMsg) {
                    if (gInReadCodesSequence) {
                        gInReadCodesSequence = false;
                        boolean wasOK = crnSensor.getOEMandRegistrationCodesFromBuffer(rdata);
                        delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, wasOK);
                        return;
                    } else {
                        if (crnSensor.getKDSearchResultsFromBufferForRecord(gKDSearchIndex, rdata)) {
                            byte[] bname = new byte[12];
                            String sname = crnSensor.kdSearchName;
                            int bcounter = 0;
                            // The name goes into 12 zeroed bytes. Casting each char to byte keeps
                            // only its low 8 bits.
                            for (bcounter = 0; bcounter <= 11; bcounter++) {
                                bname[bcounter] = 0x00;
                            }
                            for (bcounter = 0; bcounter < sname.length(); bcounter++) {
                                bname[bcounter] = (byte) sname.charAt(bcounter);
                            }
                            // Record indexes 1 to 3 go into staging slots 0 to 2.
                            System.arraycopy(bname, 0, gInternalFDMatches[gKDSearchIndex - 1].name, 0, 12);
                            // now the name of the Fandeck
                            int index = crnSensor.kdFDNameIndex;
                            // kdFDNameIndex picks this record's fandeck name from the list read
                            // from the header.
                            String fdname = (String) crnSensor.fdNames.objectAtIndex(index);
                            for (bcounter = 0; bcounter <= 11; bcounter++) {
                                bname[bcounter] = 0x00;
                            }
                            for (bcounter = 0; bcounter < fdname.length(); bcounter++) {
                                bname[bcounter] = (byte) fdname.charAt(bcounter);
                            }
                            System.arraycopy(bname, 0, gInternalFDMatches[gKDSearchIndex - 1].fdname, 0, 12);
                            // the Lab
                            gInternalFDMatches[gKDSearchIndex - 1].theL = crnSensor.LkdSearchFloat;
                            gInternalFDMatches[gKDSearchIndex - 1].theA = crnSensor.akdSearchFloat;
                            gInternalFDMatches[gKDSearchIndex - 1].theB = crnSensor.bkdSearchFloat;

                            // are we done getting the KD retrieval results?
                            if (gKDSearchIndex <= 2) {
                                self.crnDoNextKDRetrieval();
                                return;
                            }
                            // we are done getting the KD retrieval results - so build the FandeckMatch array
                            // and compute the delta E at the same time!
                            int idx = 0;
                            // deltaE is the straight-line distance in Lab space between the
                            // measurement and each record. Example: measured (50, 10, 10) against
                            // record (47, 14, 10) gives sqrt(9 + 16 + 0) = 5.
                            for (idx = 0; idx < 3; idx++ ) {
                                Utils.memset(matches[idx].name, (byte) 0);
                                Utils.memset(matches[idx].fdname, (byte) 0);

                                System.arraycopy(gInternalFDMatches[idx].name, 0, matches[idx].name, 0, gInternalFDMatches[idx].name.length);
                                System.arraycopy(gInternalFDMatches[idx].fdname, 0, matches[idx].fdname, 0,gInternalFDMatches[idx].fdname.length);
                                matches[idx].l = gInternalFDMatches[idx].theL;
                                matches[idx].a = gInternalFDMatches[idx].theA;
                                matches[idx].b = gInternalFDMatches[idx].theB;
                                // now determine the deltaE
                                float deltaL = crnSensor.LMeasFloat - matches[idx].l;
                                float deltaA = crnSensor.aMeasFloat - matches[idx].a;
                                float deltaB = crnSensor.bMeasFloat - matches[idx].b;
                                float dE = (float)Math.pow((float)(Math.pow(deltaL, 2) + Math.pow(deltaA, 2) + Math.pow(deltaB, 2)), 0.5);
                                matches[idx].deltaE = dE;
                            }
                            // A status refresh runs next. Its calibration-date reply delivers the
                            // measurement together with these three matches.
                            refreshCalibrationStatus();
                        }
                    }
                    return;
                }
            }
        }

            @Override
            public void brspModeChanged(BrspProxy brsp, int brspMode) {
            }

            @Override
            public void brspErrorReceived(BrspProxy brsp, NSError e) {
                // Any BRSP error goes through the normal disconnect path, including its 2-second
                // fallback teardown.
                self.disconnectFromDevice();
            }

    };

    /**
     * Recreated by each getListOfVisibleDevices call. It is null before the first scan.
     */
    private NSMutableArray foundPeripherals;

    /**
     * The constructor is package-private, so apps get an instance from this factory, which
     * attaches their callback receiver.
     */
    public static DCICaranLib libWithDelegate(CaranProtocol aDelegate, BluetoothManager manager, Context ctx) {

        DCICaranLib me = new DCICaranLib(manager, ctx);
        me.delegate = aDelegate;
        return me;
    }

    /**
     * Each call starts a new list and scans only for devices offering the BRSP service. After 4
     * seconds the list goes to didReceiveListOfVisibleDevices.
     */
    public void getListOfVisibleDevices() {
        foundPeripherals = new NSMutableArray();
        cbCentral.scanForPeripheralsWithServices(NSArray.arrayWithObject(Brsp.BRSP_SERVICE_UUID));

        // stop scanning after 4 seconds and report what was found
        NSTimer.scheduledTimerWithTimeInterval(4, new TimerTask() {
            @Override
            public void run() {
                DCIShared.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.stopTheDiscoveryProcedure(null);
                    }
                });
            }
        });
    }

    /**
     * The device is stored before connecting so later callbacks can report it. A 6-second timer
     * replaces any earlier one and tears the attempt down, with didDisconnectFromDevice, unless a
     * connect or incoming data cancels it first.
     */
    public void connectToDevice(BluetoothDevice peripheral) {
        activePeripheral = peripheral;
        cbCentral.connectPeripheral(peripheral);
        if (disconnectionTimer != null) disconnectionTimer.invalidate();
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(6, new TimerTask() {
            @Override
            public void run() {
                DCICaranLib.this.onTickForDisconnection(null);
            }
        });
    }

    /**
     * Clears the stored device, then takes the first device the system already has connected.
     * Returns null when there is none.
     */
    public BluetoothDevice retrieveConnectedDevice() {
        activePeripheral = null;
        NSArray connectedPeripherals = cbCentral.retrieveConnectedPeripherals();

        if (connectedPeripherals.count() > 0) {
            activePeripheral = (BluetoothDevice)connectedPeripherals.objectAtIndex(0);
        }
        return activePeripheral;
    }

    /**
     * Holds kSDKVersion as text, set in the constructor.
     */
    public String SDKRev() {
        return gSDKVersion;
    }

    /**
     * These getters read fields that the firmware and header replies filled in. The "Not
     * connected" and null fallbacks apply only while crnSensor is null.
     */
    public String firmwareRev() {
        return (crnSensor != null) ? crnSensor.firmwareID : "Not connected";
    }

    public String fandeckCreationDate() {
        return (crnSensor != null) ? crnSensor.fdCreationDate : "Not connected";
    }

    public String fandeckIlluminant() {
        return (crnSensor != null) ? crnSensor.fdIlluminant : "Not connected";
    }

    public ArrayList<String> fandeckNames() {
        return (crnSensor != null) ? crnSensor.fdNames.asArrayList() : null;
    }

    public ArrayList<String> fandeckGUIDs() {
        return (crnSensor != null) ? crnSensor.fdGUIDs.asArrayList() : null;
    }

    public ArrayList<Object> fandeckVersions() {
        return (crnSensor != null) ? crnSensor.fdVersions.asArrayList() : null;
    }

    public int fandeckCount() {
        return (crnSensor != null) ? crnSensor.fdCount : 0;
    }

    public int fandeckRecords() {
        return (crnSensor != null) ? crnSensor.fdRecords : 0;
    }

    /**
     * Results go into element 0 of the two arrays. Null arrays are left untouched, and numColors
     * of 0 or less leaves both at 0. Example: a tree of 1000 bytes plus the 768-byte root is 1768
     * bytes, which is padded by 256 - 232 = 24 to 1792 bytes, or 7 chunks.
     */
    public void getFandeckDownloadStatsFromTotalColorsAndBytesAndChunks(int numColors, int[] totalBytes, int[] totalChunks) {
        if (totalBytes == null || totalChunks == null) return;

        totalBytes[0] = totalChunks[0] = 0;
        if (numColors <= 0) return;

        // size of the KD tree records for all colors plus the 768-byte root record,
        // padded out to whole chunks
        int treeSize = numColors * StorageStructures.storageKDTreeRecord.sizeof();
        int szeRootRec = 768;
        int szeUndividedChunkHere = szeRootRec + treeSize;
        szeUndividedChunkHere += (gDLBaseChunkSize - (szeUndividedChunkHere % gDLBaseChunkSize));
        totalBytes[0] = szeUndividedChunkHere;
        totalChunks[0] = szeUndividedChunkHere / gDLBaseChunkSize;	// rounded upward
    }

    /**
     * The three results handed to the app. The KD retrieval path fills them, and the constructor
     * sets placeholders first.
     */
    FandeckMatch[] matches = new FandeckMatch[]{new FandeckMatch(), new FandeckMatch(), new FandeckMatch()};

    /**
     * Staging slots, filled one record read at a time. They are copied into matches only after all
     * three records arrive, so an unfinished search leaves matches unchanged.
     */
    InternalFDMatch gInternalFDMatches[] = new InternalFDMatch[]{new InternalFDMatch(), new InternalFDMatch(), new InternalFDMatch()};

    private class InternalFDMatch
    {
        byte[] name = new byte[12];  //the matched record name
        byte[] fdname = new byte[12]; //the Fandeck name of the above matched record
        float	theL, theA, theB;
    }

    /**
     * self is set first because the listeners created with the central manager call through it.
     * The placeholder matches go from "Record 0" with L 30, a and b 0 and deltaE 1 up to "Record
     * 2" with L 90, a and b 20 and deltaE 3.
     */
    DCICaranLib(BluetoothManager manager, Context ctx) {
        self = this;
        DCIShared.shared().setApplicationContext(ctx);
        cbCentral = CBCentralManager.managerWithDelegate(centralManagerDelegate, manager);
        crnSensor = new CRNSensor();
        gSDKVersion = String.valueOf(kSDKVersion);
        gCombinedHeaderData = NSMutableData.dataWithCapacity(3 * 256);
        for (int idx = 0; idx <= 2; idx++) {
            // add some defaults to matches
            byte[] temp2 = ("Record " + idx).getBytes();
            byte[] temp3 = ("Fandeck " + idx).getBytes();
            System.arraycopy(temp2, 0, matches[idx].name, 0, temp2.length);
            System.arraycopy(temp2, 0, matches[idx].name, 0, temp2.length);
            System.arraycopy(temp3, 0, matches[idx].fdname, 0, temp3.length);
            matches[idx].l = (idx + 1) * 30.0f;
            matches[idx].a = idx * 10.0f;
            matches[idx].b = matches[idx].a;
            matches[idx].deltaE = idx + 1.0f;
        }
        resetKDSearchResults();
    }

    /**
     * Limits given to the app through maxNumFandecks and maxNumColors.
     */
    private final int CRNMaxFandecks = 10;
    private final int CRNMaxFandeckColors = 10000;

    private final double kSDKVersion = 1.1;

    /**
     * Each flag is set when its sequence starts, and cleared when it ends or by resetStateFlags on
     * teardown.
     */
    boolean gInCalibrationSequence;
    boolean gInStatusSequence;
    boolean gInMeasurementSequence;

    // c.Ran-SPECIFIC FOR FILESYSTEM
    boolean gInFandeckDownloadSequence;
    /**
     * Set while page 1 is rewritten with the real record count. The next write ack is then treated
     * as the end of the page writes, not as another chunk.
     */
    boolean gInFandeckDownloadRewrite;	// flag for second pass through
    NSMutableData gFandeckData;
    int gNumFandeckRecords;		// cached number of Fandeck records
    /**
     * 0 before a search starts. Then 1 to 3, the match record being read.
     */
    int gKDSearchIndex = 0;
    /**
     * Every download size and page-count calculation here uses 256-byte pages.
     */
    int gDLBaseChunkSize = 256;
    int gDLThisChunkSize = 0;
    int gDLLastChunkSize = 0;
    int gDLNumChunks = 0;
    /**
     * downloadFandeckWithData sets these values, and crnDoNextFlashPageDownload moves them forward
     * one chunk at a time.
     */
    int gDLCurChunkIndex = 0;	// 1-based index
    long gDLBytesTransferred = 0;
    int gDLNumColors = 0;
    int gDLTotalColors = 0;

    /**
     * The header page being read, counted from 1. It goes back to 1 after a multi-page header is
     * finished.
     */
    int gFandeckHeaderPage = 1;
    NSMutableData gCombinedHeaderData;

    boolean			gInReadCodesSequence;
    boolean			gInWriteCodesSequence;

    public     CrnMeasurementMode getMeasurementMode() {
        return gMeasurementMode;
    }

    /**
     * The result arrives through didGetOEMAndRegistrationCodes, reported as failed if the reply
     * cannot be decoded.
     */
    public void getCodes() {
        gInReadCodesSequence = true;
        crnReadCodesFromFlash();
    }

    /**
     * The result arrives through didSetCodesWithSuccess, from either a write-page ack or a
     * write-codes reply.
     */
    public void setCodesWithOEMAndRegistrationCodes(String oemID, String registrationID) {
        gInWriteCodesSequence = true;
        crnWriteCodesToFlashWithOEMAndRegistrationCodes(oemID, registrationID);
    }

    /**
     * The device's ack to this raw measurement starts the measurement path in brspDataReceived.
     */
    public void takeMeasurement() {
        crnTakeRawMeasurement();
    }

    /**
     * Closes the port and asks the system to drop the link. A 2-second fallback timer makes sure
     * the teardown and didDisconnectFromDevice still happen if the disconnect callback never
     * comes. That callback cancels the timer when it does come.
     */
    public void disconnectFromDevice() {
        if (brspObject != null) {
            brspObject.close();
            brspObject = null;
        }
        if (activePeripheral != null) {
            cbCentral.cancelPeripheralConnection(activePeripheral);
        }
        if (disconnectionTimer != null) disconnectionTimer.invalidate();
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(2, new TimerTask() {
            @Override
            public void run() {
                DCICaranLib.this.onTickForDisconnection(null);
            }
        });
    }

    /**
     * resetStateFlags clears gSilentDisconnection first. It is then set again only when there is a
     * device link to cancel and shouldNotify is false.
     */
    private void cleanupConnectionWithNotification(boolean shouldNotify) {
        resetStateFlags();
        resetKDSearchResults();
        if (brspObject != null) {
            brspObject.close();
            brspObject = null;
        }
        if (activePeripheral != null) {
            // disconnect silently, without a disconnection notification to the delegate
            gSilentDisconnection = shouldNotify ? false : true;
            cbCentral.cancelPeripheralConnection(activePeripheral);
        }
    }

    private void getDeviceStatus() {
        gInStatusSequence = true;
        crnGetFirmwareID();
    }

    /**
     * Returns the whole hours between now and the packed last-calibration time, read in the
     * default time zone. Partial hours are dropped, so 90 minutes gives 1.
     */
    private int getHoursSinceLastCal() {
        int hours = 0;

        Calendar offsetCalendar = new GregorianCalendar();

        // packed as: years since 2000 (bits 26+), month (22-25), day (17-21),
        // hour (12-16), minute (6-11), second (0-5)
        int v = crnSensor.lastCalDateTime;

        offsetCalendar.clear();

        // Each mask removes the higher fields before the shift, so every field keeps only its own
        // bits. Month is stored 1 to 12 and Calendar wants 0 to 11, hence the minus 1.
        offsetCalendar.set((v >> 26) + 2000,((v &0x03FFFFFF)>>22) - 1,((v &0x003FFFFF)>>17),((v &0x0001FFFF)>>12),((v &0x00000FFF)>>6),((v &0x0000003F)>>0));

        Calendar currentCal = Calendar.getInstance();
        long diff = currentCal.getTimeInMillis() - offsetCalendar.getTimeInMillis();

        hours = (int)TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);

        return hours;
    }

    /**
     * Returns null for null or empty input, or if any element is not a String. CSV strings that
     * CRNFandeck rejects are skipped, so the result can be empty.
     */
    private NSArray convertCSVsToFandecks(NSArray csvs)
    {
        if (csvs == null || csvs.count() <= 0) return null;

        // check the validity of the input
        boolean agree = true;
        Iterator<Object> iter = csvs.asArrayList().iterator();
        while (iter.hasNext()) {
            if (!(iter.next() instanceof String)) {
                agree = false;
                break;
            }
        }
        if (!agree) return null;

        NSMutableArray fandecks = NSMutableArray.array();
        // and convert each String to CRNFandeck
        for (int i = 0; i < csvs.count(); i++) {
            CRNFandeck fd = CRNFandeck.fandeckWithCSV((String) csvs.objectAtIndex(i));
            if (fd != null) fandecks.addObject(fd);
        }
        return fandecks;
    }

    @SuppressWarnings("unchecked")
    NSMutableData createKDTreeBinaryFromFandecks(NSArray fandecks)
    {
        if (fandecks == null || fandecks.count() <= 0) return null;
        // first, ensure that all objects in the array are CRNFandeck instances
        boolean agree = true;
        Iterator<Object> iter = fandecks.asArrayList().iterator();
        while(iter.hasNext()) {
            if (!(iter.next() instanceof CRNFandeck)) {
                agree = false;
                break;
            }
        }
        if (!agree) return null;

        // now go through the array and build the local Fandeck structure
        StorageStructures.FandeckLocal allInfoFandecks[] = Utils.allocateArray(StorageStructures.FandeckLocal.class, fandecks.count());

        for (StorageStructures.FandeckLocal fl : allInfoFandecks) fl.toZero();

        for (int i = 0; i < fandecks.count(); i++) {
            StorageStructures.FandeckLocal fl = allInfoFandecks[i];
            CRNFandeck fd = (CRNFandeck)fandecks.objectAtIndex(i);

            // libName
            String libName = fd.libName;
            // Library names keep only their first 10 characters.
            if (libName.length() > 10) libName = libName.substring(0, 10);
            Utils.memcpy(fl.libName, libName.getBytes(), libName.length());
            // GUID
            String g = fd.GUID;
            Utils.memcpy(fl.GUID, g.getBytes(), g.length());
            // version
            fl.version = fd.version;
            // numColors
            fl.numColors = fd.numColors;
            // now copy in the colors: initialize an array of FandeckColorLocal structures,
            // fill it from the colors in the fandeck, and THEN assign this array to the fl.fandeckColors member
            StorageStructures.FandeckColorLocal fandeckColors[] = Utils.allocateArray(StorageStructures.FandeckColorLocal.class, fd.numColors);
            for (StorageStructures.FandeckColorLocal f : fandeckColors) f.toZero();

            for (int j = 0; j < fd.numColors; j++) {
                StorageStructures.FandeckColorLocal fc = fandeckColors[j];
                CRNFandeckColor fdc = fd.fandeckColors.get(j);
                // name
                String name = fdc.name;
                // Color names keep their last 11 characters. For example, a 13-character name
                // loses its first two characters.
                if (name.length() > 11) name = name.substring(name.length() - 11);

                Utils.memcpy(fc.name, name.getBytes(), name.length());
                // L, a, b

                fc.L = fdc.L;
                fc.a = fdc.a;
                fc.b = fdc.b;
            }

            // now it's safe to assign it to our structure
            fl.fandeckColors = fandeckColors;
        }

        // calculate the size of the output buffer
        int buffer_len = KDTreeGenerator.CalculateBinaryBufferSize(allInfoFandecks, (byte)fandecks.count());

        byte[] fdBinaryBuf = new byte[buffer_len];
        // this is the date string
        Calendar now = Calendar.getInstance();
        // The date has the form year-month-day without zero padding. The month gets plus 1 because
        // Calendar months start at 0.
        String s = String.valueOf(now.get(Calendar.YEAR)) + "-" + String.valueOf((now.get(Calendar.MONTH) + 1)) + "-" + String.valueOf(now.get(Calendar.DATE));
        byte[] dateBuf = s.getBytes();
        // now generate the binary buffer
        KDTreeGenerator.GenerateTree(allInfoFandecks, (byte)fandecks.count(), dateBuf, fdBinaryBuf, buffer_len);
        // return it
        NSData retData = NSData.dataWithBytes(fdBinaryBuf);
        NSMutableData mutData = NSMutableData.data();
        mutData.setData(retData);
        return mutData;
    }

    /**
     * CSV strings become fandecks, then a tree binary, then a total color count, and then the
     * download. Null or empty input returns with no callback. A failure to build the binary
     * reports a failed completion with 0 bytes.
     */
    public void downloadFandeckWithCSVs(ArrayList aFandecksAsCSVStrings)
    {
        if (aFandecksAsCSVStrings == null || aFandecksAsCSVStrings.size() <= 0) return;
        NSMutableData dataForFandeck;
        NSArray fandecks;

        fandecks = convertCSVsToFandecks(new NSArray(aFandecksAsCSVStrings));
        if (fandecks == null || fandecks.count() <= 0) {
            dataForFandeck = null;
        } else {
            dataForFandeck = createKDTreeBinaryFromFandecks(fandecks);
        }
        if (dataForFandeck != null) {
            // add up the total colors
            gDLTotalColors = 0;
            for (CRNFandeck fd : (ArrayList<CRNFandeck>) fandecks.asArrayList()) {
                gDLTotalColors += fd.numColors;
            }
            downloadFandeckWithData(dataForFandeck);
        } else {
            delegate.didCompleteFandeckDownloadWithBytesTransferred(0, false);
        }
    }

    /**
     * Same flow as the CSV variant, starting from fandeck objects. The binary is copied into a new
     * buffer before the download.
     */
    public void downloadFandeckWithArray(ArrayList<CRNFandeck> aFandecks)   {
        if (aFandecks == null || aFandecks.size() <= 0) return;
        NSMutableData dataForFandeck;

        NSArray fandecks = new NSArray((ArrayList)aFandecks);

        dataForFandeck = createKDTreeBinaryFromFandecks(fandecks);
        if (dataForFandeck != null) {
            // add up the total colors
            gDLTotalColors = 0;
            for (CRNFandeck fd : aFandecks) {
                gDLTotalColors += fd.numColors;
            }
            NSMutableData md = NSMutableData.data();
            md.setData(dataForFandeck);
            downloadFandeckWithData(md);
        } else {
            delegate.didCompleteFandeckDownloadWithBytesTransferred(0, false);
        }
    }

    /**
     * The white-calibration reply decides the result. A failure fires didFailCalibration. A pass
     * runs a status refresh whose date reply fires didPassCalibrationWithWarning.
     */
    public void calibrate() {
        gInCalibrationSequence = true;
        gWhiteCalWarning = false;
        crnCalibrate();
    }

    /**
     * True only while a device is set and there have been more than 200 measurements or more than
     * 24 hours since calibration. For example, 201 measurements is enough on its own.
     */
    public boolean needsCalibration() {
        boolean doCalibration = false;
        if ((activePeripheral != null) && (gMeasurementCount > 200 || gHoursSinceLastCalibration > 24)) doCalibration = true;
        return doCalibration;
    }

    /**
     * Checks the system default adapter, not the BluetoothManager passed in at construction.
     */
    public boolean isBluetoothPoweredOn(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The mode is read when the Lab data reply arrives, so a change affects measurements that have
     * not reached that step.
     */
    public void setMeasurementModeAs(CrnMeasurementMode m)
    {
        gMeasurementMode = m;
    }

    /**
     * Starts a refresh: measurement count, then calibration date. The date reply decides what gets
     * reported, based on the other sequence flags.
     */
    private void refreshCalibrationStatus()
    {
        gInStatusSequence = true;
        self.crnGetMeasurementCount();
    }

    /**
     * Setting the index to 0 makes the next retrieval ask for record 1. The staging slots get
     * placeholder names and zero Lab values.
     */
    private void resetKDSearchResults()
    {
        gKDSearchIndex = 0;
        for (int idx = 0; idx <= 2; idx++)
        {
            // add some defaults to gInternalFDMatches
            String temp = "Record " + idx;
            byte[] temp2 = temp.getBytes();
            temp = "Fandeck " + idx;
            byte[] temp3 = temp.getBytes();
            System.arraycopy(temp2, 0, gInternalFDMatches[idx].name, 0, temp2.length);
            System.arraycopy(temp3, 0, gInternalFDMatches[idx].fdname, 0, temp3.length);
            gInternalFDMatches[idx].theL = gInternalFDMatches[idx].theA = gInternalFDMatches[idx].theB = 0.0f;
        }
    }

    /**
     * Runs on every teardown and cleanup, so no sequence carries over from one connection to the
     * next.
     */
    private void resetStateFlags()
    {
        // Set up flags and counters used
        gInCalibrationSequence = false;
        gWhiteCalWarning = false;
        gInStatusSequence = false;
        gInMeasurementSequence = false;
        gHasWarnedCalibration = false;
        gInFandeckDownloadSequence = false;
        gInFandeckDownloadRewrite = false;
        gInReadCodesSequence = false;
        gInWriteCodesSequence = false;
        gSilentDisconnection = false;
    }

    /**
     * Drops the device and closes the port. It then fires didDisconnectFromDevice unless the
     * silent flag is set, which is used up here, and finally clears all sequence flags.
     */
    private void sendDisconnectEventAndCloseTheConnection()
    {
        if (activePeripheral != null) activePeripheral = null;

        if (brspObject != null) {
            brspObject.close();
            brspObject = null;
        }
        if (delegate != null) {
            if (gSilentDisconnection) {
                // don't send false disconnection events
                gSilentDisconnection = false;
            } else {
                delegate.didDisconnectFromDevice();
            }
        }
        resetStateFlags();
    }

    /**
     * Does nothing without an open port or with null or empty data. BRSP mode 1 is set before
     * writing if the link is in another mode.
     */
    private void sendBluetoothCommand(NSData data)
    {
        if (brspObject != null && data != null && data.length() > 0) {
            if (brspObject.brspMode() != 1) brspObject.changeBrspMode(1);
            brspObject.writeBytes(data);
        }
    }

    //Protocol Commands private Methods
    private void crnGetMeasurementCount()
    {
        self.sendBluetoothCommand(CRNSensor.msgGetMeasurementCount());
    }

    private void crnGetCalibrationDateTime()
    {
        self.sendBluetoothCommand(CRNSensor.msgGetCalibrationWhiteMeasurement());
    }

    /**
     * Reads header page gFandeckHeaderPage, 256 bytes long, from offset 0.
     */
    private void crnGetNextFandeckHeaderPage()
    {
        // read the current header page of the file system fandeck data
        self.sendBluetoothCommand(CRNSensor.msgReadFlashPageHeaderAtOffset(0, gFandeckHeaderPage, 256));
    }

    private void crnGetFirmwareID()
    {
        self.sendBluetoothCommand(CRNSensor.msgGetFirmwareID());
    }

    private void crnCalibrate()
    {
        self.sendBluetoothCommand(CRNSensor.msgWhiteCalibration());
    }

    private void crnReadCodesFromFlash()
    {
        self.sendBluetoothCommand(CRNSensor.msgReadFlashPageOEMandRegistrationCodes());
    }

    private void crnWriteCodesToFlashWithOEMAndRegistrationCodes(String oemID, String registrationID)
    {
        self.sendBluetoothCommand(CRNSensor.msgWriteFlashPageCodesWithOEMAndRegistrationCodes(oemID, registrationID));
    }

    private void crnReadCodes()
    {
        self.sendBluetoothCommand(CRNSensor.msgReadOEMandRegistrationCodes());
    }

    private void crnWriteCodesWithOEMAndRegistrationCodes(String oemID, String registrationID)
    {
        self.sendBluetoothCommand(CRNSensor.msgWriteCodesWithOEMAndRegistrationCodes(oemID, registrationID));
    }

    private void crnTakeLabMeasurement()
    {
        self.sendBluetoothCommand(CRNSensor.msgTakeCaranMeasurement());
    }

    private void crnTakeRawMeasurement()
    {
        self.sendBluetoothCommand(CRNSensor.msgTakeCaranRawMeasurement());
    }

    private void crnGetLastLabMeasurement()
    {
        self.sendBluetoothCommand(CRNSensor.msgGetCaranLabMeasurement());
    }

    /**
     * Searches with the Lab values from the last parsed Lab data reply.
     */
    private void crnDoKDSearch()
    {
        NSData retData = CRNSensor.msgKDSearchForLAB(crnSensor.LMeasFloat, crnSensor.aMeasFloat, crnSensor.bMeasFloat);
        self.sendBluetoothCommand(retData);
    }

    /**
     * The index is raised before the command is built, so three calls after a reset ask for
     * records 1, 2 and 3.
     */
    private void crnDoNextKDRetrieval()
    {
        // return a readFlashPageForRecord command for one Fandeck record
        gKDSearchIndex++;
        NSData retData = CRNSensor.msgReadFlashPageForRecord(gKDSearchIndex);
        self.sendBluetoothCommand(retData);
    }

    /**
     * Example: 1000 bytes make 4 chunks, with 232 left over. Chunks 1 to 3 send 256 bytes and
     * chunk 4 sends 232. When the length divides evenly, the last chunk uses the full base size.
     */
    private void crnDoNextFlashPageDownload()
    {
        // return a writeToFlashMemoryPage command for one chunk
        // if it's not the final page, then use gDLBaseChunkSize for the size; if it is the final page,
        // then use gDLLastChunkSize
        gDLCurChunkIndex++;
        gDLThisChunkSize = gDLBaseChunkSize;
        if (gDLCurChunkIndex == gDLNumChunks)
        {
            if (gDLLastChunkSize > 0) gDLThisChunkSize = gDLLastChunkSize;
        }
        NSData retData = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, gDLCurChunkIndex, gDLThisChunkSize);
        self.sendBluetoothCommand(retData);
    }

    /**
     * Writes the saved record count into the data and sends page 1 again, now carrying the real
     * count.
     */
    private void crnRewriteFirstFlashPageDownload()
    {
        gInFandeckDownloadRewrite = true;	// NOTE: this should be reset in calling method
        crnSensor.setNumFandeckRecordsInData(gNumFandeckRecords, gFandeckData);
        NSData retData = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, 1, gDLBaseChunkSize);
        self.sendBluetoothCommand(retData);
    }

    /**
     * Data under 1024 bytes returns without any callback. Example: 1800 bytes give 7 full chunks
     * of 256, which is 1792, plus 8 bytes, so 8 chunks with a last chunk of 8 bytes.
     */
    private void downloadFandeckWithData(NSMutableData aData)
    {
        if (aData == null || aData.length() < 1024) return; // minimum size is 1024 bytes

        // set a custom variable equal to the data and pass to the c.Ran device command
        gInFandeckDownloadSequence = true;
        gFandeckData = aData;
        gDLNumChunks = aData.length() / gDLBaseChunkSize;
        gDLLastChunkSize = aData.length() % gDLBaseChunkSize;
        if (gDLLastChunkSize > 0) gDLNumChunks++;

        gDLCurChunkIndex = 0;
        gDLThisChunkSize = 0;

        gDLBytesTransferred = 0;
        gDLNumColors = 0;

        // get the # of Fandeck records from this data, and store in a member variable
        gNumFandeckRecords = crnSensor.getNumFandeckRecordsFromData(gFandeckData);

        // set the # of Fandeck records for the first page of the download to 0;
        // the real count is written back once all pages are sent
        crnSensor.setNumFandeckRecordsInData(0, gFandeckData);

        // write the pages one after another until we are done, or until we run into a failure
        if (delegate != null) delegate.didStartFandeckDownloadForTotalChunks(gDLNumChunks);

        // Starts with chunk 1. Each write ack in brspDataReceived sends the next chunk until all
        // are written.
        crnDoNextFlashPageDownload();
    }

    public int maxNumColors() {
        return CRNMaxFandeckColors;
    }

    public  int maxNumFandecks() {
        return CRNMaxFandecks;
    }
}
