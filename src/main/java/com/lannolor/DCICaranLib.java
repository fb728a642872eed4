package com.lannolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.brsp.Brsp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DCICaranLib
{
/*! Possible measurement modes for use */
public enum CrnMeasurementMode
{
	modeMeasureLabOnly, //!< Only measure L*a*b*
	modeMeasureLabPlusMatch, //!< Measure L*a*b* and perform matching algorithm
};


private CaranProtocol delegate;
	
private NSMutableArray foundPeripherals;
private CBCentralManager cbCentral;
private BrspProxy brspObject;
private BluetoothDevice activePeripheral;
private NSTimer disconnectionTimer;


private DCICaranLib self = null;
/*-------------------------------*/
/*! @name Global constants
 */
//@{

//! This constant determines the maximum number of fandecks allowed on one sensor
/*!
   Collage™ supports up to this number of fandecks stored on one sensor.
 */
private final int CRNMaxFandecks = 10;

//! This constant determines the maximum number of fandeck colors allowed on one sensor
/*!
   Collage™ supports downloading up to this number of total fandeck colors to one sensor
 */
private final int CRNMaxFandeckColors = 10000;

/*! This double indicates the SDK version. */
private final double kSDKVersion = 1.2;


CrnMeasurementMode gMeasurementMode = CrnMeasurementMode.modeMeasureLabPlusMatch;

boolean gSpectralEnabled = false;
//@}
/*-------------------------------*/
/*! @name Import/export constants 
 */
//@{
private static final boolean allowSpectral = true;

//@}
/*-------------------------------*/
/*! @name Publicly accessible (readable, 
    so far) properties
 */
//@{


/*! A boolean indicating whether or not to enable logging within the Collage™ SDK */
boolean logEnabled = false;
/*! A boolean indicating whether or not to enable logging hex data within the Collage™ SDK */
boolean verboseDataEnabled = false;
boolean extraSpecialLogEnabled = false;
//@}
/*-------------------------------*/
/*! @name Globals
 */
//@{
int gMeasurementCount = 0;
int gHoursSinceLastCalibration = -1;

boolean gHasWarnedCalibration = false;
boolean gWhiteCalWarning = false;
boolean gSilentDisconnection = false;

int gKDSearchIndex = 0;

int gDLBaseChunkSize = 256;
int gDLNumChunks = 0;
int gDLThisChunkSize = 0;
int gDLLastChunkSize = 0;
int gDLCurChunkIndex = 0;
long gDLBytesTransferred = 0;
int gDLNumColors = 0;
int gDLTotalColors = 0;

boolean gInStatusSequence = false;

int gFandeckHeaderPage = 1;
NSMutableData gCombinedHeaderData = null;

NSMutableData gFandeckData;
int gNumFandeckRecords;


//@}
/*-------------------------------*/
/*! @name Globals for KD searching
 */
//@{
//! Locally (internally) stored byte array for KD searches, one for each of the three matching records
private class InternalFDMatch
{
    byte[] name = new byte[12];
    byte[] fdname = new byte[12];
    float theL;
    float theA;
    float theB;
}
InternalFDMatch[] gInternalFDMatches = new InternalFDMatch[]{new InternalFDMatch(), new InternalFDMatch(), new InternalFDMatch()};
//@}

/*-------------------------------*/
/*! @name Flags for Collage™ SDK's state
 */
//@{
	
boolean gInMeasurementSequence = false;

boolean gInCalibrationSequence = false;

boolean gInFandeckDownloadSequence = false;
boolean gInFandeckDownloadRewrite = false;

boolean gInReadCodesSequence = false;
boolean gInWriteCodesSequence = false;

//@}
/*-------------------------------*/
/*! @name Match objects
 */
//@{

//! An array of three FandeckMatch objects that represent the three nearest neighbors found in the library of fandecks on a sensor

FandeckMatch[] matches = new FandeckMatch[]{new FandeckMatch(), new FandeckMatch(), new FandeckMatch()};

//@}
/*-------------------------------*/
/*! @name Objects for Collage™ SDK internals
 @
 Primarily only here for internal SDK use.
 You should not have to work with these instances.
 */
//@{
//! This exists for several reasons: 1) to provide an object-oriented API (private) to interface with the sensor, 2) to make the code somewhat cleaner

private CRNSensor crnSensor;
//@}

/*-------------------------------*/
/*! @name Miscellaneous
 */
//@{
//! This is a string containing specific version information on the SDK
private String gSDKVersion;

//////////////////////////////////////////////////////////

private DCIShared dciShared;

////////////////////////////////////////////////////////

	DCICaranLib( BluetoothManager manager, Context context )
	{
		dciShared = DCIShared.shared();
		self = this;
		DCIShared.shared().setApplicationContext(context);
		cbCentral = CBCentralManager.managerWithDelegate(centralManagerDelegate, manager);
		crnSensor = new CRNSensor();
		gSDKVersion = String.valueOf(kSDKVersion);
		// The capacity covers the 768-byte header plus some slack for page trailers.
		gCombinedHeaderData = NSMutableData.dataWithCapacity(768 + 12);
		for (int i = 0; i <= 2; i++)
		{

			String tname = "Record " + i;
			String tfdname = "Fandeck " + i;
			byte[] tnamea = tname.getBytes();
			byte[] tfdnamea = tfdname.getBytes();

			System.arraycopy(tnamea, 0, matches[i].name, 0, tnamea.length);
			System.arraycopy(tnamea, 0, matches[i].name, 0, tnamea.length);
			System.arraycopy(tfdnamea, 0, matches[i].fdname, 0, tfdnamea.length);
			// These placeholder matches (L 30/60/90, deltaE 1 to 3) are returned until a real
			// search completes.
			matches[i].l = (i + 1) * 30;
			matches[i].a = i * 10;
			matches[i].b = matches[i].a;
			matches[i].deltaE = (float) (i + 1);
		}
		resetKDSearchResults();
	}
   
////////////////////////////////////////////////////////
    public interface CaranProtocol
    {
        void didFailToConnectToDevice( BluetoothDevice device );
        void didDisconnectFromDevice();
        void didConnectToDevice( BluetoothDevice device );
        void didGetButtonPress();
	    void didReceiveMeasurement( double L, double a, double b );
        void didReceiveMeasurement( double L, double a, double b, FandeckMatch match1, FandeckMatch match2, FandeckMatch match3 );
	    void didReceiveListOfVisibleDevices( ArrayList<BluetoothDevice> list );
	    void didStartFandeckDownloadForTotalChunks( int zTotalChunks );
	    void didFandeckDownloadForChunk( int zChunk, int zOutOfTotal, int zColorsDownloadedSoFar, int zTotalColors );
	    void didCompleteFandeckDownloadWithBytesTransferred( long zBytesTransferred, boolean downloadSuccessful );
	    void didPassCalibrationWithWarning( boolean isWarning );

	    void didFailCalibration();
	    void didBecomeUncalibrated();
        void didSetCodesWithSuccess( boolean zSuccess );
        void didGetOEMAndRegistrationCodes( String maker, String buyer, boolean doesHaveAuthorizedUser );

    }

	private CBCentralManager.CBCentralManagerDelegate centralManagerDelegate = new CBCentralManager.CBCentralManagerDelegate()
	{

		/*
			* Invoked when the central manager retrieves the list of known peripherals.
			*/
		public void centralManagerDidRetrievePeripherals(CBCentralManager central, NSArray peripherals)
		{
			// not implemented
		}

		/*
				* Invoked when the central manager retrieves the list of peripherals connected to the system.
				*/
		public void centralManagerDidRetrieveConnectedPeripherals(CBCentralManager central, NSArray peripherals)
		{
			// not implemented
		}

		/*
			* Invoked when the central manager's state is updated.
			*/
		public void centralManagerDidUpdateState(CBCentralManager manager)
		{
			// Any state other than 1 is treated as Bluetooth being unavailable and tears down the
			// current connection.
			if (manager.state() != 1)
			{
				DCICaranLib.this.self.sendDisconnectEventAndCloseTheConnection();

			}
			manager.state();
		}

		public void centralManagerWillRestoreState(CBCentralManager central, NSDictionary dictionary)
		{
		}

		/*
			* Invoked when the central discovers peripheral while scanning.
			*/
		public void centralManagerDidDiscoverPeripheral(CBCentralManager manager, BluetoothDevice peripheral)
		{
			if (foundPeripherals.containsObject(peripheral) == false)
			{
				foundPeripherals.addObject(peripheral);
			}
		}

		/*
			* Invoked when the central manager fails to create a connection with a peripheral.
			*/
		public void centralManagerDidFailToConnectPeripheral(CBCentralManager manager, BluetoothDevice peripheral, NSError error)
		{
			if (delegate != null)
			{
				delegate.didFailToConnectToDevice(peripheral);
			}
		}

		/*
			* Invoked when the central manager creates a connection with a peripheral.
			*/
		public void centralManagerDidConnectPeripheral(CBCentralManager manager, BluetoothDevice peripheral, BrspProxy proxy)
		{
			// The connect watchdog started by connectToDevice is cancelled once the link is up; if
			// it fires first, a disconnect is reported.
			if (disconnectionTimer != null)
			{
				disconnectionTimer.invalidate();
				disconnectionTimer = null;
			}
			self.brspObject = proxy;
			brspObject.delegate = brspProxyDelegate;
			brspObject.didConnect();
		}

		/*
			* Invoked when the connection with a peripheral is lost.
			*/
		public void centralManagerDidDisconnectPeripheral(CBCentralManager manager, BluetoothDevice peripheral, NSError error)
		{
			if (disconnectionTimer != null)
			{
				disconnectionTimer.invalidate();
				disconnectionTimer = null;
			}
			self.sendDisconnectEventAndCloseTheConnection();
		}
	};
	private BrspProxy.BrspProxyDelegate brspProxyDelegate = new BrspProxy.BrspProxyDelegate()
	{
		@Override
		public void brspOpenStatusChanged(BrspProxy proxy, boolean isOpened)
		{
			if (delegate != null)
			{
				if (isOpened == true)
				{
					// The status sequence starts only when a delegate exists, so with no delegate
					// nothing is queried after the port opens.
					self.getDeviceStatus();
				}
			}
		}

		@Override
		public void brspSendingStatusChanged(BrspProxy proxy, boolean isSending)
		{
		}

		@Override
		public void brspModeChanged(BrspProxy proxy, int mode)
		{
		}

		@Override
		public void brspErrorReceived(BrspProxy proxy, NSError error)
		{
			self.disconnectFromDevice();
		}

		@Override
		public void brspDataReceived(BrspProxy brspProxy)
		{
			boolean gIsBeginningChunk = false;
			boolean gIsEndChunk = false;
			boolean gIsCompleteData = false;

			// Any incoming data also cancels a pending disconnection timer.
			if (self.disconnectionTimer != null)
			{
				self.disconnectionTimer.invalidate();
				self.disconnectionTimer = null;
			}
			NSData chunkData = brspObject.readBytes();
			NSRange range = new NSRange();
			range.length = 1;
			range.location = 0;
			// The first and last bytes of every notification decide how it is framed; an empty
			// read would fail here, since there is no length check.
			byte firstChunkCharCode = chunkData.getByte(range.location);
			range.location = chunkData.length() - 1;
			byte lastChunkCharCode = chunkData.getByte(range.location);
			NSData tempData = chunkData;

			NSData theData = null;

			// A packet that both starts with the start byte and ends with the end byte is treated
			// as complete and never touches the accumulating buffer; only split packets are
			// stitched together.
			gIsCompleteData = firstChunkCharCode == CRNSensor.startByte() && lastChunkCharCode == CRNSensor.endByte();
			if (gIsCompleteData == false)
			{
				gIsBeginningChunk = firstChunkCharCode == CRNSensor.startByte();
				gIsEndChunk = lastChunkCharCode == CRNSensor.endByte();
			}
			else
			{
				gIsBeginningChunk = false;
				gIsEndChunk = false; // just for clarity, default is false
			}

			if (gIsBeginningChunk == true)
			{
				// A new start byte discards any partial packet still in the buffer, so a lost end
				// chunk cannot corrupt the next response.
				crnSensor.clearAccumulatingBuffer();
				crnSensor.addToAccumulatingBuffer(tempData);
			}
			// A chunk with neither a start nor an end byte is a middle chunk; it is appended only,
			// on the assumption that a beginning chunk has already cleared the buffer.
			if (gIsCompleteData == false && gIsBeginningChunk == false && gIsEndChunk == false)
			{
				// we're in a middle chunk, so just add to the buffer
				tempData = chunkData;
				crnSensor.addToAccumulatingBuffer(tempData);
			}
			// On the end chunk the whole accumulated packet replaces the current chunk, and it is
			// then handled exactly like a complete single packet.
			if (gIsBeginningChunk == false && gIsEndChunk == true)
			{
				// we're in an end chunk, so do the end processing
				tempData = chunkData;
				crnSensor.addToAccumulatingBuffer(tempData);
				tempData = crnSensor.accumulatedData;
				gIsCompleteData = true;
			}
			if (gIsCompleteData == true)
			{
				NSMutableData tempDataBuffer = NSMutableData.data();
				CRNSensor.CrnErrCodes errorCode = CRNSensor.dataBytesFrom(tempData,  tempDataBuffer);
				theData = tempDataBuffer.copy();

				if (errorCode != CRNSensor.CrnErrCodes.noError)
				{
					theData = null;
				}
				if (theData != null)
				{
					range.location = 0;
					byte recByte = theData.getByte(range.location);
					byte statusByte = CRNSensor.statusByte();
					boolean gotButtonPress = recByte == CRNSensor.buttonByte();

					byte measByte = CRNSensor.measByte();
					byte ackByte = CRNSensor.ackByte();

					boolean gotLabMeasurementAck = false;
					boolean gotRawMeasurementAck = false;
					boolean gotLabDataAck = false;
					boolean gotSpectralMeasurementAck = false;
					boolean gotMeasurementCountAck = false;
					boolean gotFirmwareIDAck = false;
					boolean gotLastCalDateTimeAck = false;
					boolean gotWhiteCalAck = false;
					boolean gotKDSearchAck = false;
					boolean gotReadingFlashPageHeaderAck = false;
					boolean gotReadingFlashPageForKDRecordAck = false;
					boolean gotWritingFlashPageDataAck = false;
					boolean gotReadingOEMAndRegCodesFromFlashAck = false;
					boolean gotWritingCodesAck = false;
					boolean success = false;

					// Command-specific acks need at least a second byte; a one-byte payload can
					// only be recognised as a button press through the first byte.
					if (theData.length() > 1)
					{
						range.location = 1;
						byte recCmdByte = theData.getByte(range.location);
						gotLabMeasurementAck = (recCmdByte == CRNSensor.takeLabMeasurementByte());
						// During calibration a raw-measurement ack is not treated as a new
						// measurement, so calibration replies do not start a measurement sequence.
						gotRawMeasurementAck = (recCmdByte == CRNSensor.takeRawMeasurementByte() && gInCalibrationSequence == false);
						gotLabDataAck = recCmdByte == CRNSensor.labDataByte();
						gotSpectralMeasurementAck = recCmdByte == CRNSensor.spectralDataByte();
						// Measurement-count and firmware-ID replies are also checked by exact
						// payload length (7 and 22 bytes), so replies of any other size fall
						// through unhandled.
						gotMeasurementCountAck = recCmdByte == CRNSensor.measurementCountByte() && theData.length() == 7;
						// Unlike the other acks, the firmware reply is recognised by its first
						// byte rather than the command byte.
						gotFirmwareIDAck = recByte == CRNSensor.ackFirmwareByte() && theData.length() == 22;
						gotLastCalDateTimeAck = recCmdByte == CRNSensor.lastCalDateTimeByte();
						gotWhiteCalAck = recCmdByte == CRNSensor.whiteCalByte();
						gotKDSearchAck = recCmdByte == CRNSensor.kdSearchByte();
						gotReadingFlashPageHeaderAck = recCmdByte == CRNSensor.readFlashMemoryByte();
						gotReadingFlashPageForKDRecordAck = recCmdByte == CRNSensor.readFlashMemoryRecord();
						gotWritingFlashPageDataAck = recCmdByte == CRNSensor.writeToFlashMemoryPage();
						gotReadingOEMAndRegCodesFromFlashAck = recCmdByte == CRNSensor.readOEMandRegistrationCodes();
						gotWritingCodesAck = recCmdByte == CRNSensor.writeOEMandRegistrationCodes();

						if (gotWhiteCalAck == true)
						{
							// The white-calibration check returns a level: 0 means failure, 1
							// means success and values above 1 mean success with a warning.
							int whiteCalSuccess = crnSensor.checkForSimpleAckWhiteCal(theData);
							success = whiteCalSuccess > 0;
							gWhiteCalWarning = whiteCalSuccess > 1;
						}
					}

					if (gotButtonPress == true || gotLabMeasurementAck == true || gotRawMeasurementAck == true)
					{
						// A button press is ignored while any status, measurement, calibration or
						// download sequence is running, because the sensor answers only one
						// request chain at a time.
						if (gotButtonPress == true && (gInStatusSequence == true || gInMeasurementSequence == true || gInCalibrationSequence == true || gInFandeckDownloadSequence == true))
						{
							// don't do anything because we don't accept new requests while a sequence is ongoing so ignore the button press
						}
						else
						{
							// The measurement flag stays set until the calibration date reply
							// closes the chain and reports the result to the delegate.
							gInMeasurementSequence = true;
							if (delegate != null)
							{
								delegate.didGetButtonPress();
							}
							// now fetch the measurement reading
							if (crnSensor.isMontBlanc == true)
							{
								self.crnGetSpectralData();
							}
							else
							{
								self.crnGetLastLabMeasurement();
							}
						}
					}
					else if (gotLabDataAck == true)
					{
						if (crnSensor.getLabDataFromBuffer(theData) == true)
						{
							// handle the results
							if (gSpectralEnabled == true && (allowSpectral == true))
							{
								self.crnGetSpectralData();
							}
							else
							{
								// don't need to collect spectral
								if (gMeasurementMode == CrnMeasurementMode.modeMeasureLabPlusMatch)
								{
									self.crnDoKDSearch();
								}
								else
								{
									self.refreshCalibrationStatus();
								}
							}
						}
					}
					else if (gotSpectralMeasurementAck == true)
					{
						if (crnSensor.getSpectralDataFromBuffer(theData) == true)
						{
							// For Montblanc the Lab values are derived from the spectrum, and no
							// KD search is run because status setup forces Lab-only mode for these
							// sensors.
							if (crnSensor.isMontBlanc == true)
							{

								crnSensor.getLabFromSpectral();
								self.refreshCalibrationStatus();
								return;
							}
							if (gMeasurementMode == CrnMeasurementMode.modeMeasureLabPlusMatch)
							{
								self.crnDoKDSearch();
							}
							else
							{
								self.refreshCalibrationStatus();
							}
						}
					}
					else if (gotMeasurementCountAck == true)
					{
						if (crnSensor.getMeasurementCountDataFromBuffer(theData) == true)
						{
							gMeasurementCount = crnSensor.measurementCount;

							if (gInStatusSequence == true)
							{
								// The status chain runs firmware ID, fandeck header pages,
								// measurement count and then calibration date; each reply triggers
								// the next request.
								self.crnGetCalibrationDateTime();
							}
						}
					}
					else if (gotFirmwareIDAck == true)
					{
						if (crnSensor.getFirmwareIDFromBuffer(theData) == true)
						{
							if (gInStatusSequence == true)
							{
								// Montblanc sensors skip the fandeck header read and are switched
								// to Lab-only mode, so matching is never attempted on them.
								if (crnSensor.isMontBlanc == true)
								{
									gMeasurementMode = CrnMeasurementMode.modeMeasureLabOnly;
									self.crnGetMeasurementCount();
									return;
								}
								self.crnGetNextFandeckHeaderPage();
							}
						}
					}
					else if (gotLastCalDateTimeAck == true)
					{
						if (crnSensor.getLastCalTimeFromBuffer(theData) == true)
						{
							if (delegate != null)
							{
								// The calibration date reply ends every chain. Which delegate
								// callback fires depends on the flags: a status-only chain means
								// connected, a status chain during calibration means passed
								// calibration, and a measurement chain delivers the reading.
								gHoursSinceLastCalibration = self.getHoursSinceLastCal();
								if (gInStatusSequence == true && (gInMeasurementSequence == false) && (gInCalibrationSequence == false))
								{
									gInStatusSequence = false;
									delegate.didConnectToDevice(activePeripheral);
									if (crnSensor.isMontBlanc == true)
									{
										gSpectralEnabled = allowSpectral;
									}
								}
								else if (gInStatusSequence == true && (gInCalibrationSequence == true))
								{
									gInStatusSequence = false;
									gInCalibrationSequence = false;
									delegate.didPassCalibrationWithWarning(gWhiteCalWarning);
									gWhiteCalWarning = false;
								}
								else if (gInMeasurementSequence == true)
								{
									gInStatusSequence = false;
									gInMeasurementSequence = false;
									double lab_L;
									double lab_a;
									double lab_b;

									lab_L = crnSensor.LMeasFloat;
									lab_a = crnSensor.aMeasFloat;
									lab_b = crnSensor.bMeasFloat;

									if (gMeasurementMode == CrnMeasurementMode.modeMeasureLabPlusMatch)
									{

										delegate.didReceiveMeasurement(lab_L, lab_a, lab_b, matches[0], matches[1], matches[2]);
									}
									else
									{
										delegate.didReceiveMeasurement(lab_L, lab_a, lab_b);
									}
									// The uncalibrated warning is sent at most once per
									// connection; the flag is cleared only by resetStateFlags.
									if (self.needsCalibration() == true)
									{
										if (gHasWarnedCalibration == false)
										{
											delegate.didBecomeUncalibrated();
											gHasWarnedCalibration = true;
										}
									}
								}
							}
						}
					}
					else if (gotWhiteCalAck == true)
					{
						if (delegate != null)
						{
							if (success == true)
							{
								self.refreshCalibrationStatus();
							}
							else
							{
								gInCalibrationSequence = false;
								delegate.didFailCalibration();
							}
						}
					}
					else if (gotKDSearchAck == true)
					{
						if (crnSensor.getKDSearchIndicesFromBuffer(theData) == true)
						{
                            // A fresh search restarts retrieval at record 1, because
                            // crnDoNextKDRetrieval increments the index before sending.
                            self.resetKDSearchResults();
							self.crnDoNextKDRetrieval();

						}
					}
					else if (gotReadingFlashPageHeaderAck == true)
					{
						// Header data can span several 256-byte pages. Page 1 is parsed directly,
						// middle pages are appended to gCombinedHeaderData, and the last page is
						// combined with the earlier pages before parsing.
						boolean gotLastHeaderPage = true;
						boolean gotFirstHeaderPage = gFandeckHeaderPage == 1;
						if (gFandeckHeaderPage > 1)
						{
							gotLastHeaderPage = (gFandeckHeaderPage == crnSensor.fdHeaderPages);
							int myLen = theData.length();
							NSRange myRange;
							if (gotLastHeaderPage == false)
							{
								// Non-final pages drop their two leading bytes and one trailing
								// byte; the last page keeps its final byte. For example, a
								// 259-byte middle page contributes 256 bytes.
								myRange = NSRange.NSMakeRange(2, myLen - 3);
							}
							else
							{
								myRange = NSRange.NSMakeRange(2, myLen - 2);
							}
							NSData partialHeaderData = theData.subdataWithRange(myRange);
							gCombinedHeaderData.appendData(partialHeaderData);
							if (gotLastHeaderPage == true)
							{
								partialHeaderData = NSData.dataWithData(gCombinedHeaderData);
								theData = partialHeaderData;
							}
						}
						// middle header pages are only accumulated; the first and the combined last page are parsed
						if ((gotFirstHeaderPage == false && gotLastHeaderPage == false) || crnSensor.getPrimaryHeaderDataFromBuffer(theData) == true)
						{

							if (crnSensor.fdHeaderPages > 1)
							{
								gFandeckHeaderPage++;
								if (gFandeckHeaderPage <= crnSensor.fdHeaderPages)
								{
									// Page 1 is added to the combined buffer, minus its final
									// byte, only once the sensor reports more than one header
									// page.
									if (gFandeckHeaderPage == 2)
									{
										theData = theData.subdataWithRange(NSRange.NSMakeRange(0, theData.length() - 1));
										gCombinedHeaderData.appendData(theData);
									}
									self.crnGetNextFandeckHeaderPage();
									return;
								}
							}
							if (gotLastHeaderPage == true)
							{
								// The combined buffer and the page counter are reset after the
								// last page, so the next header read starts again at page 1.
								if (gCombinedHeaderData.length() > 0)
								{
									gCombinedHeaderData.setLength(0);
									gFandeckHeaderPage = 1;
								}
								if (gInStatusSequence == true)
								{
									self.crnGetMeasurementCount();
								}
								else if (gInFandeckDownloadSequence == true)
								{
									gInFandeckDownloadSequence = false;
									// A download counts as successful only after the header has
									// been read back, which follows the rewrite of the first page.
									delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, true);
								}
							}
						}
					}
					else if (gotWritingFlashPageDataAck == true)
					{
						// A flash-page write ack during a code write belongs to the code write and
						// not to a fandeck download; this is how codes are written on sensors
						// without RAM code support.
						if (gInWriteCodesSequence == true)
						{
							gInWriteCodesSequence = false;
							boolean codesWereWritten = crnSensor.checkForSimpleAck(theData);
							delegate.didSetCodesWithSuccess(codesWereWritten);
						}
						else if (crnSensor.checkForSimpleAck(theData) == true)
						{
							// The ack for the first-page rewrite ends the write phase and starts a
							// header read-back, so the download can be confirmed.
							if (gInFandeckDownloadRewrite == true)
							{
								gInFandeckDownloadRewrite = false;
								self.crnGetNextFandeckHeaderPage();
								return;
							}
							gDLBytesTransferred += gDLThisChunkSize;
							if (delegate != null)
							{
								// Progress colour counting assumes the first three chunks hold the
								// 768-byte header and each later chunk holds 8 colours. For
								// example, chunk 5 gives (5-3)*8 = 16, capped at the total.
								if (gDLCurChunkIndex > 3)
								{
									gDLNumColors = (gDLCurChunkIndex - 3) * 8;
									if (gDLNumColors > gDLTotalColors)
									{
										gDLNumColors = gDLTotalColors;
									}
								}
								delegate.didFandeckDownloadForChunk(gDLCurChunkIndex, gDLNumChunks, gDLNumColors, gDLTotalColors);
							}
							// After the last chunk, page 1 is written again with the real record
							// count, which was zeroed before the download started.
							if (gDLCurChunkIndex <= (gDLNumChunks - 1))
							{
								self.crnDoNextFlashPageDownload();
							}
							else
							{
								self.crnRewriteFirstFlashPageDownload();
							}
						}
						else
						{
							gInFandeckDownloadSequence = false;
							gInFandeckDownloadRewrite = false;
							delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, false);
						}
					}
					else if (gotReadingOEMAndRegCodesFromFlashAck == true)
					{
						if (gInReadCodesSequence == true)
						{
							gInReadCodesSequence = false;
							boolean doesHaveCodes = crnSensor.getOEMandRegistrationCodesFromBuffer(theData);
							delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, doesHaveCodes);
						}
					}
					else if (gotWritingCodesAck == true)
					{
						if (gInWriteCodesSequence == true)
						{
							gInWriteCodesSequence = false;
							boolean codesWereWritten = crnSensor.checkForSimpleAck(theData);
							delegate.didSetCodesWithSuccess(codesWereWritten);
						}
					}
					else if (gotReadingFlashPageForKDRecordAck == true)
					{
						// On sensors without RAM codes, a flash read during a code read returns
						// the codes and not a KD record.
						if (gInReadCodesSequence == true)
						{
							gInReadCodesSequence = false;
							boolean doesHaveCodes = crnSensor.getOEMandRegistrationCodesFromBuffer(theData);
							delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, doesHaveCodes);
						}
						else if (crnSensor.getKDSearchResultsFromBufferForRecord(gKDSearchIndex, theData) == true)
						{
							String aString;

							byte[] aByteArray = new byte[12];

							aString = crnSensor.kdSearchName;
							// Names are copied into fixed 12-byte, zero-filled buffers. Longer
							// strings are cut at 12 bytes, and characters are narrowed to their
							// low byte.
							for (int i = 0; i <= 11; i++)
							{
								aByteArray[i] = 0;
							}
							for (int i = 0; i < aString.length() && i < aByteArray.length; i++)
							{
								aByteArray[i] = (byte) aString.charAt(i);
							}
							System.arraycopy(aByteArray, 0, gInternalFDMatches[gKDSearchIndex - 1].name, 0, 12);

							int aIndex = crnSensor.kdFDNameIndex;
							// An out-of-range fandeck-name index yields an empty, all-zero name
							// instead of an exception.
							if (aIndex >= 0 && aIndex < crnSensor.fdNames.count())
							{
								aString = (String) crnSensor.fdNames.objectAtIndex(aIndex);
							}
							else
							{
								aString = "";
							}
							for (int i = 0; i <= 11; i++)
							{
								aByteArray[i] = 0;
							}
							for (int i = 0; i < aString.length() && i < aByteArray.length; i++)
							{
								aByteArray[i] = (byte) aString.charAt(i);
							}
							System.arraycopy(aByteArray, 0, gInternalFDMatches[gKDSearchIndex - 1].fdname, 0, 12);

							gInternalFDMatches[gKDSearchIndex - 1].theL = crnSensor.LkdSearchFloat;
							gInternalFDMatches[gKDSearchIndex - 1].theA = crnSensor.akdSearchFloat;
							gInternalFDMatches[gKDSearchIndex - 1].theB = crnSensor.bkdSearchFloat;

							// Exactly three records are fetched, with indices 1 to 3, before the
							// results are published into matches.
							if (gKDSearchIndex <= 2)
							{
								self.crnDoNextKDRetrieval();
							}
							else
							{
								// done
								for (int i = 0; i < 3; i++)
								{
									Utils.memset(matches[i].name, (byte) 0);
									Utils.memset(matches[i].fdname, (byte) 0);

									System.arraycopy(gInternalFDMatches[i].name, 0, matches[i].name, 0, gInternalFDMatches[i].name.length);
									System.arraycopy(gInternalFDMatches[i].fdname, 0, matches[i].fdname, 0, gInternalFDMatches[i].fdname.length);
									matches[i].l = gInternalFDMatches[i].theL;
									matches[i].a = gInternalFDMatches[i].theA;
									matches[i].b = gInternalFDMatches[i].theB;

									float deltaL = crnSensor.LMeasFloat - matches[i].l;
									float deltaA = crnSensor.aMeasFloat - matches[i].a;
									float deltaB = crnSensor.bMeasFloat - matches[i].b;
									// deltaE is the Euclidean distance in L*a*b* (CIE76) between
									// the measurement and each match. For example, a difference of
									// (3,4,0) gives 5.
									float deltaE = (float) Math.pow((float) (Math.pow(deltaL, 2) + Math.pow(deltaA, 2) + Math.pow(deltaB, 2)), (float) 0.5);
									matches[i].deltaE = deltaE;
								}

								self.refreshCalibrationStatus();
							}
						}
					}
				}
				else if (gInStatusSequence == true)
				{
					gInStatusSequence = false;
					if (gInCalibrationSequence == true)
					{
						gInCalibrationSequence = false;
						delegate.didFailCalibration();
					}
					else
					{
						// Cleanup before notifying marks the disconnection as silent, so the
						// delegate gets didFailToConnectToDevice and not didDisconnectFromDevice
						// as well.
						self.cleanupConnectionWithNotification(false);
						delegate.didFailToConnectToDevice(activePeripheral);
					}
				}
				else if (gInFandeckDownloadSequence == true)
				{
					gInFandeckDownloadSequence = false;
					gInFandeckDownloadRewrite = false;
					delegate.didCompleteFandeckDownloadWithBytesTransferred(gDLBytesTransferred, false);
				}
				else if (gInMeasurementSequence == true)
				{
					gInMeasurementSequence = false;
				}
				else if (gInReadCodesSequence == true)
				{
					gInReadCodesSequence = false;
					delegate.didGetOEMAndRegistrationCodes(crnSensor.oemCode, crnSensor.registrationCode, false);
				}
			}
		}
	};


    void stopTheDiscoveryProcedure(NSTimer timer)
    {

	    cbCentral.stopScan();
	    if (delegate != null)
	    {
		    delegate.didReceiveListOfVisibleDevices( (ArrayList<BluetoothDevice>) foundPeripherals.asArrayList());
	    }
    }

    void onTickForDisconnection(NSTimer timer)
    {
    	DCIShared.runOnUiThread( new Runnable() {
		    @Override
		    public void run() {
			    self.sendDisconnectEventAndCloseTheConnection();
		    }
	    } );
    }

/*
! Use this method to instantiate an instance of this library
    */
    public static DCICaranLib libWithDelegate( CaranProtocol delegate, BluetoothManager manager, Context context )
    {
       	DCICaranLib cLib = new DCICaranLib( manager, context );
        cLib.delegate = delegate;
        return cLib;
    }
    /* ===================================
        Device searching:
       =================================== */


/*!
    Call this method to run the BLE scan and retrieve a list of visible instruments
*/

    public void getListOfVisibleDevices()


    {


	    // The found list is recreated on every scan, so results never carry over between scans.
	    foundPeripherals = new NSMutableArray();


	    cbCentral.scanForPeripheralsWithServices(NSArray.arrayWithObject(Brsp.BRSP_SERVICE_UUID));

        // The scan stops after 4 seconds, and the peripherals collected so far are then delivered
        // on the UI thread.
        NSTimer.scheduledTimerWithTimeInterval(4, new TimerTask()
        {
	        @Override
	        public void run()
	        {
	        	DCIShared.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
				        stopTheDiscoveryProcedure(null);
			        }
		        });
	        }
        });
    }


      /*===================================
            Device connection
       =================================== */

/*!
    Call this method with a BluetoothDevice you wish to connect to. The library will send you the didConnectToDevice: delegate method
    @param aBluetoothDevice The BluetoothDevice you wish to connect to. This should be one which is delivered to you by the didReceiveListOfVisibleDevices: delegate method or by the retrieveConnectedDevice method.
*/
    public void connectToDevice( BluetoothDevice aBluetoothDevice )
    {

	    activePeripheral = aBluetoothDevice;
	    cbCentral.connectPeripheral(aBluetoothDevice);
	    // If no connection is reported within 6 seconds, the timer sends a disconnect event to the
	    // delegate.
	    if (disconnectionTimer != null) disconnectionTimer.invalidate();
	    disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(6, new TimerTask()
	    {
		    @Override
		    public void run()
		    {
			    DCICaranLib.this.onTickForDisconnection(null);
		    }
	    });
    }

    /*!
	     Call this method if you lose the BluetoothDevice reference to a device but wish to reconnect to it
	     @return A BluetoothDevice that was previously connected to
	 */
    public BluetoothDevice retrieveConnectedDevice()
    {
	    NSArray gConnectedPeripherals = cbCentral.retrieveConnectedPeripherals();
	    BluetoothDevice temp = null;
	    if (gConnectedPeripherals.count() > 0)
	    {
		    temp = (BluetoothDevice) gConnectedPeripherals.objectAtIndex(0);
	    }
	    activePeripheral = temp;
	    return activePeripheral;
    }

    /* ===================================
            Getting sensor information
       =================================== */

/*!  Returns the SDK version as a String
    */
    public String SDKRev()
    {
       return gSDKVersion;
    }

/*!  Returns the firmware revision reported by the sensor, as a String
    */
    public String firmwareRev() {
	    String answer = "Not connected";
	    if (crnSensor != null) {
		    answer = crnSensor.firmwareID;
	    }
	    return answer;
    }

/*!  Returns the creation date in the connected sensor's fandeck
    */
    public String fandeckCreationDate() {
	    String answer = "Not connected";
	    if (crnSensor != null) {
		    answer = crnSensor.fdCreationDate;
	    }
	    return answer;
    }

/*!  Returns the illuminant type reported by the connected sensor's fandeck
    */
    public String fandeckIlluminant() {
	    String answer = "Not connected";
	    if (crnSensor != null) {
		    answer = crnSensor.fdIlluminant;
	    }
	    return answer;
    }

/*!  Returns the names of the fandecks stored on the connected sensor as an array of String objects
    */
    public ArrayList<String> fandeckNames() {
	    ArrayList<String> answer = null;
	    if (crnSensor != null) {
		    answer = (ArrayList<String>) crnSensor.fdNames.asArrayList();
	    }
	    return answer;
    }

/*!  Returns the GUIDs of the fandecks stored on the connected sensor as an array of String objects
    */
    public ArrayList<String> fandeckGUIDs() {
	    ArrayList<String> answer = null;
	    if (crnSensor != null) {
		    answer = (ArrayList<String>) crnSensor.fdGUIDs.asArrayList();
	    }
	    return answer;
    }

/*!  Returns the versions of the fandecks stored on the connected sensor
    */
    public ArrayList<Object> fandeckVersions() {
	    ArrayList<Object> answer = null;
	    if (crnSensor != null) {
		    answer = (ArrayList<Object>) crnSensor.fdVersions.asArrayList();
	    }
	    return answer;
    }

/*!  Returns the number of fandecks stored on the connected sensor as an int
    */
    public int fandeckCount() {
	    int answer = 0;
	    if (crnSensor != null) {
		    answer = crnSensor.fdCount;
	    }
	    return answer;
    }

/*!  Returns the number of fandeck colors stored on the connected sensor as an int
    */
    public int fandeckRecords() {
	    int answer = 0;
	    if (crnSensor != null) {
		    answer = crnSensor.fdRecords;
	    }
	    return answer;
    }

/*!  Returns the number of bytes needed to transfer, and the number of BLE transactions that will be required to transfer the given number of fandeck colors. Call this method right before doing a download to determine these statistics.
    @param numColors The number of total fandeck colors to be transferred over to the connected sensor
    @param bytes A one-element array. Once this method is completed, its value will be the total number of bytes to be transferred.
    @param chunks A one-element array. Once this method is completed, its value will be the total number of BLE transactions to be performed.
    */
    public void getFandeckDownloadStatsFromTotalColorsAndBytesAndChunks(final int numColors, int[] bytes, int[] chunks) {
	    if (bytes == null) {
		    return;
	    }
	    if (chunks == null) {
		    return;
	    }
	    bytes[0] = 0;
	    chunks[0] = 0;
	    if (numColors > 0) {
		    final int totalHeaderBytes = 768;
		    final int numTreeBytes = numColors * StorageStructures.storageKDTreeRecord.sizeof();
		    final int totalHeaderAndTreeBytes = (totalHeaderBytes + numTreeBytes);
		    // The total is padded to a whole 256-byte chunk, but an exact multiple still gains a
		    // full extra chunk because 256 - 0 = 256. For example, 768 + 512 tree bytes gives 1536
		    // bytes in 6 transactions.
		    final int extraBytes = 256 - (totalHeaderAndTreeBytes % 256);
		    final int totalBytes = totalHeaderBytes + numTreeBytes + extraBytes;
		    final int totalTransactions = totalBytes / 256;

		    bytes[0] = totalBytes;
		    chunks[0] = totalTransactions;
	    }
    }

//

    /* ===================================
            Fandeck library-related methods
       =================================== */

/*!  Downloads fandeck binary data to the connected sensor
    @param pData The fandeck binary data you wish to download to the sensor
*/
    private void downloadFandeckWithData( NSMutableData pData )
    {

	    if (pData == null)
	    {
	    	return;
	    }

	    // The data must hold at least the 768-byte header plus one 256-byte page; shorter data is
	    // silently ignored with no callback.
	    if (pData.length() < (768 + 256))
	    {
	    	return;
	    }

	    gInFandeckDownloadSequence = true;
	    gFandeckData = pData;

	    // The chunk count rounds up. For example, 1300 bytes gives 5 full chunks plus a 20-byte
	    // last chunk, so 6 chunks.
	    gDLNumChunks = gFandeckData.length() / gDLBaseChunkSize;
	    gDLLastChunkSize = gFandeckData.length() % gDLBaseChunkSize;
	    if (gDLLastChunkSize > 0)
	    {
		    gDLNumChunks++;
	    }
	    gDLCurChunkIndex = 0;
	    gDLThisChunkSize = 0;
	    gDLBytesTransferred = 0;
	    gDLNumColors = 0;
	    // The record count is stored and zeroed in the first page before writing, and restored by
	    // the final rewrite, so the sensor sees zero records until every page has arrived.
	    gNumFandeckRecords = self.crnSensor.getNumFandeckRecordsFromData(gFandeckData);
	    self.crnSensor.setNumFandeckRecordsInData(0, gFandeckData);
	    if (delegate != null)
	    {
		    delegate.didStartFandeckDownloadForTotalChunks(gDLNumChunks);
	    }
	    self.crnDoNextFlashPageDownload();
    }

    /**
     *
     *
     * @param csvs of Fandecks in CSV Format
     */
	public void downloadFandeckWithCSVs (ArrayList csvs) {
		if ((csvs == null) || (csvs.size() <= 0)) {
			return;
		}

		final NSArray fandecks = convertCSVsToFandecks(new NSArray(csvs));
		NSMutableData data = null;
		if (fandecks != null && (fandecks.count() > 0)) {
			data = createKDTreeBinaryFromFandecks(fandecks);
		}
		if (data != null) {
			gDLTotalColors = 0;
			for (final Object thisFandeckObject : fandecks.asArrayList()) {
				final CRNFandeck thisFandeck = (CRNFandeck) thisFandeckObject;
				gDLTotalColors += thisFandeck.numColors;
			}
			downloadFandeckWithData(data);
		}
		else {
			// This path dereferences delegate with no null check, unlike most callbacks.
			delegate.didCompleteFandeckDownloadWithBytesTransferred(0L, false);
		}
	}

    /*!  Downloads a fandeck to the connected sensor. This method takes an ArrayList of CRNFandeck objects.
       @param fandecks An ArrayList of CRNFandeck objects you wish to download to the sensor
       */
	public void downloadFandeckWithArray( ArrayList<CRNFandeck> fandecks ) {
		if ((fandecks == null) || (fandecks.size() <= 0)) {
			return;
		}

		final NSMutableData data = createKDTreeBinaryFromFandecks(new NSArray(fandecks));

			if (data != null) {
			gDLTotalColors = 0;
			for (final Object thisFandeckObject : fandecks) {
				final CRNFandeck thisFandeck = (CRNFandeck) thisFandeckObject;
				gDLTotalColors += thisFandeck.numColors;
			}
			final NSMutableData newData = NSMutableData.data();
			// The tree data is copied into a fresh buffer before the download, because the
			// download later patches its first page in place.
			newData.setData(data);
			downloadFandeckWithData(newData);
		}
		else {
			delegate.didCompleteFandeckDownloadWithBytesTransferred(0L, false);
		}
	}



    /* ===================================
          Collage™ device calibration
       =================================== */

/*!  Calibrates the connected Collage™ sensor. You should do this before a series of measurements are done, and you should do this once a day.
    */
    public void calibrate()
    {
	    gInCalibrationSequence = true;
	    gWhiteCalWarning = false;
	    self.crnCalibrate();
    }

/*!  Returns true if more than 24 hours have passed since this sensor was last calibrated, or it has taken more than 200 readings.
    */
    public boolean needsCalibration()
    {
        boolean needsCal = false;
        if (self.activePeripheral != null)
        {
            // Both limits are strict: 201 readings or 25 whole hours trigger recalibration, and
            // with no active peripheral the result is always false.
            if ((gMeasurementCount > 200) || (gHoursSinceLastCalibration > 24))
            {
                needsCal = true;
            }
        }
        return needsCal;
    }

    /* ===================================
          Bluetooth status
       =================================== */

/*!  Returns true if this device has Bluetooth powered on
    */
    public boolean isBluetoothPoweredOn()
    {
	    boolean couldBeOn = false;
	    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
	    if (bta == null)
	    {
		    couldBeOn = false;
	    } else if (bta.isEnabled()) {
		    couldBeOn = true;
	    }
        return couldBeOn;
    }


    /* ===================================
           Sensor functionality testing
       =================================== */

/*!  Returns true if the connected device is Montblanc, false otherwise
    */
    public boolean isMontBlanc()
    {
        boolean tempIsMontBlanc = false;
        if (crnSensor != null)
        {
            tempIsMontBlanc = crnSensor.isMontBlanc;
        }
        return tempIsMontBlanc;
    }

    /* ===================================
           Get/set measurement modes
       =================================== */

/*!  Changes the measurement mode to one of the two possible options for use.
    See CrnMeasurementMode enum for available options.
    */
    public void setMeasurementModeAs(CrnMeasurementMode measurementMode) {
	    gMeasurementMode = measurementMode;
    }

/*!  Returns the current measurement mode as the value of the CrnMeasurementMode enum
    */
    public CrnMeasurementMode getMeasurementMode() {
	    return gMeasurementMode;
    }

    /* ===================================
           OEM and registration codes
       =================================== */

/*!  Call this to retrieve the OEM and registration codes from the connected sensor
    */
    public void getCodes()
    {
	    gInReadCodesSequence = true;
	    if (crnSensor.isMontBlanc == true)
	    {
		    // get codes from RAM
		    self.crnReadCodes();
	    }
	    else
	    {
		    // get codes from flash
		    self.crnReadCodesFromFlash();
	    }
    }

/*!  Call this to set the OEM and registration codes on the connected (Collage™) sensor
    @param makerName The String containing the OEM code
    @param buyerName The String containing the registration code
    */
    public void setCodesWithOEMAndRegistrationCodes( String makerName, String buyerName )
    {
        gInWriteCodesSequence = true;
	    if (crnSensor.isMontBlanc == true)
	    {
		    // set codes in RAM
		    self.crnWriteCodesWithOEMAndRegistrationCodes(makerName, buyerName);
	    }
	    else
	    {
		    // set codes in flash
		    self.crnWriteCodesToFlashWithOEMAndRegistrationCodes(makerName, buyerName);
	    }
    }

/*!  Call this to take a measurement, so long as the sensor is calibrated (see needsCalibration instructions)
    */
    public void takeMeasurement ()
    {
	    if( crnSensor.isMontBlanc == true)
	    {
		    self.crnTakeRawMeasurement();
	    }
	    else
	    {
		    self.crnTakeLabMeasurement();
	    }
    }



//@{
    /*!
        Call this method to decouple from a device.
    */
    public void disconnectFromDevice()
    {

	    if( brspObject != null)
	    {
		    brspObject.close();
		    brspObject = null;
	    }

	    if( activePeripheral != null)
	    {
		    cbCentral.cancelPeripheralConnection(activePeripheral);
	    }

        // This fallback timer reports the disconnection after 2 seconds in case the stack never
        // calls back; a disconnect callback cancels it first.
        if (disconnectionTimer != null) disconnectionTimer.invalidate();
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(2, new TimerTask()
        {
	        @Override
	        public void run()
	        {
	        	self.onTickForDisconnection(null);
	        }
        });
    }

    private void cleanupConnectionWithNotification(boolean notify)
    {
        self.resetStateFlags();
        self.resetKDSearchResults();
	    if( brspObject != null)
	    {
		    brspObject.close();
		    brspObject = null;
	    }
	    if( activePeripheral != null )
	    {
		    // When notify is false, the next disconnect callback is swallowed once by
		    // sendDisconnectEventAndCloseTheConnection.
		    gSilentDisconnection = !notify;
		    cbCentral.cancelPeripheralConnection(activePeripheral);
	    }
    }

//@{
    /*!
        This is the private followup after connection to the service
    */
    private void getDeviceStatus()
    {
        gInStatusSequence = true;
        self.crnGetFirmwareID();
    }

//@{

    /*!
        Returns the number of hours since the sensor's last calibration.
    */
    private int getHoursSinceLastCal()
    {
        int gHoursSinceLastCal;

	    Calendar conversionCalendar = new GregorianCalendar();
	    int aTime = crnSensor.lastCalDateTime;
	    int tempYear, tempMonth, tempDay, tempHour, tempMin, tempSec;
	    // The packed calibration timestamp uses these bit fields: year offset from 2000 in bits 26
	    // and up, month in 22-25, day in 17-21, hour in 12-16, minute in 6-11 and second in 0-5.
	    tempYear = ((aTime >> 26) + 2000);
	    tempMonth = ((aTime & 0x03FFFFFF) >> 22) ;
	    tempDay = ((aTime & 0x003FFFFF) >> 17);
	    tempHour = ((aTime & 0x0001FFFF) >> 12);
	    tempMin = ((aTime & 0x00000FFF) >> 6);
	    tempSec = (aTime & 0x0000003F);

	    conversionCalendar.clear();
	    // Calendar months are zero-based, hence the minus one; the time is read in the device's
	    // default time zone.
	    conversionCalendar.set(tempYear, (tempMonth - 1), tempDay, tempHour, tempMin, tempSec);

	    Calendar calendar = Calendar.getInstance();
	    long nowEpoch = calendar.getTimeInMillis();

	    long lastCalEpoch = conversionCalendar.getTimeInMillis();
	    long diff = nowEpoch - lastCalEpoch;
	    // The hour count is truncated toward zero, so 24h59m counts as 24 and does not yet exceed
	    // the 24-hour limit.
	    gHoursSinceLastCal = (int) TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);

        return gHoursSinceLastCal;
    }


//@}

    /*! @name Private SDK level convenience methods
     */
//@{
/*!  Returns an NSArray of CRNFandeck objects created from the array of CSV values passed in.
    @param csvs A NSArray of String objects containing the contents of CSV files.
    */
    private NSArray convertCSVsToFandecks( NSArray csvs )
    {
	    if ((csvs == null) || (csvs.count() <= 0))
	    {
		    return null;
	    }

	    for (final Object csv : csvs.asArrayList()) {

		    // A single non-String element rejects the whole batch; CSVs that fail to parse are
		    // skipped individually.
		    if (!(csv instanceof String)) {
		    	return null;
		    }
	    }
	    final NSMutableArray fandecks = NSMutableArray.array();

	    for (int thisCSV = 0; thisCSV < csvs.count(); thisCSV++) {

	    	String csvText = (String) csvs.objectAtIndex(thisCSV);
	    	CRNFandeck fandeck = CRNFandeck.fandeckWithCSV(csvText);

		    if (fandeck != null)
		    {
			    fandecks.addObject(fandeck);
		    }
	    }
        return fandecks;
    }

/*!  Converts a NSArray of CRNFandeck objects to a NSMutableData object.
    @param fandecks The NSArray of CRNFandeck objects you wish to convert to NSMutableData object.
    */
    NSMutableData createKDTreeBinaryFromFandecks(NSArray fandecks) {
	    if ((fandecks != null) && (fandecks.count() > 0)) {

		    for (Object fandeckObj : fandecks.asArrayList()) {
			    if (!(fandeckObj instanceof CRNFandeck)) {
			    	return null;
			    }
		    }

		    StorageStructures.FandeckLocal[] fandecksLocal = Utils.allocateArray( StorageStructures.FandeckLocal.class, fandecks.count());

		    // memset the impl.
		    for (StorageStructures.FandeckLocal fle : fandecksLocal) {
		    	fle.toZero();
		    }

		    for (int thisFandeckIndex = 0; thisFandeckIndex < fandecks.count(); thisFandeckIndex++) {

			    CRNFandeck fandeck = (CRNFandeck) fandecks.objectAtIndex(thisFandeckIndex);

			    String fandeckName = fandeck.libName;
			    // Fandeck names keep their first 10 characters, while colour names keep their last
			    // 11.
			    if (fandeckName.length() > 10) {
				    fandeckName = fandeckName.substring(0, 10);
			    }
			    Utils.memcpy( fandecksLocal[thisFandeckIndex].libName, fandeckName.getBytes(), fandeckName.length() );

			    String fandeckGuid = fandeck.GUID;
			    Utils.memcpy( fandecksLocal[thisFandeckIndex].GUID, fandeckGuid.getBytes(), fandeckGuid.length() ); // fixme: need to limit the length

			    fandecksLocal[thisFandeckIndex].version = fandeck.version;
			    fandecksLocal[thisFandeckIndex].numColors = fandeck.numColors;

			    StorageStructures.FandeckColorLocal[] fandeckColorsLocal = Utils.allocateArray( StorageStructures.FandeckColorLocal.class, fandeck.numColors);

			    // memset the impl.
			    for ( StorageStructures.FandeckColorLocal fcl : fandeckColorsLocal )
			    {
			    	fcl.toZero();
			    }

			    for (int thisColor = 0; thisColor < fandeck.numColors; thisColor++) {

				    CRNFandeckColor color = fandeck.fandeckColors.get(thisColor);
				    String colorName = color.name;
				    if (colorName.length() > 11) {
					    colorName = colorName.substring(colorName.length() - 11);
				    }
				    Utils.memcpy( fandeckColorsLocal[thisColor].name, colorName.getBytes(), colorName.length() );

				    fandeckColorsLocal[thisColor].L = color.L;
				    fandeckColorsLocal[thisColor].a = color.a;
				    fandeckColorsLocal[thisColor].b = color.b;
			    }

			    fandecksLocal[thisFandeckIndex].fandeckColors = fandeckColorsLocal;
		    }
		    // The tree size is stored as a byte, so it relies on the fandeck count staying within
		    // the 10-fandeck limit.
		    byte treeSize = (byte) fandecks.count();
		    int totalBytes = KDTreeGenerator.CalculateBinaryBufferSize(fandecksLocal, treeSize);

		    byte[] tempTreeBinary = new byte[totalBytes];
		    Calendar calendar;
		    calendar = Calendar.getInstance();
		    int year = calendar.get(Calendar.YEAR);
		    int month = (1 + calendar.get(Calendar.MONTH));
		    int day = calendar.get(Calendar.DAY_OF_MONTH);

		    // The creation date is written without zero padding, for example "2024-3-7".
		    byte[] todayDateString = (Integer.toString(year) + '-' + Integer.toString(month) + '-' + Integer.toString(day)).getBytes();

		    KDTreeGenerator.GenerateTree(fandecksLocal, treeSize, todayDateString, tempTreeBinary, totalBytes);
		    NSData tempTreeData = NSData.dataWithBytes(tempTreeBinary);
		    NSMutableData theNSData = NSMutableData.data();
		    theNSData.setData(tempTreeData);
		    return theNSData;
	    }
	    else {
		    return null;
	    }
	}
//@}
//@}

    /* ===================================
       Private methods
       =================================== */
    /*! @name Private methods
     */
//@{

    private void refreshCalibrationStatus()
    {
        gInStatusSequence = true;
        crnGetMeasurementCount();
    }

/*! @name Private methods
 */
//@{

/*!  When doing a KD search, this method essentially "memset"s those previous search results.
    */
    private void resetKDSearchResults()
    {
        gKDSearchIndex = 0;

        for (int i = 0; i <= 2; i++)
        {

		    // The placeholder labels only overwrite the leading bytes; the rest of the 12-byte
		    // arrays keep their earlier contents.
		    String tname = "Record " + i;
		    String tfdname = "Fandeck " + i;
		    byte[] tnameb = tname.getBytes();
	        byte[] tfdnameb = tfdname.getBytes();

	        System.arraycopy(tnameb, 0, gInternalFDMatches[i].name, 0, tnameb.length);
	        System.arraycopy(tfdnameb, 0, gInternalFDMatches[i].fdname, 0, tfdnameb.length);
	        gInternalFDMatches[i].theL = 0.0f;
	        gInternalFDMatches[i].theA = 0.0f;
	        gInternalFDMatches[i].theB = 0.0f;
        }
    }

/*!  As part of the initial connection, the sensor's state must be verified. What this means is that the internal flags of the SDK must reflect a reset state to mimic the sensor's state.
    */
    private void resetStateFlags()
    {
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

    private void sendDisconnectEventAndCloseTheConnection()
    {
	    if( activePeripheral != null) {
		    activePeripheral = null;
	    }
	    if( brspObject != null) {
		    brspObject.close();
		    brspObject = null;
	    }

	    if (delegate != null)
	    {
            if( gSilentDisconnection == true)
            {
	            gSilentDisconnection = false;
            }
            else
            {
            	delegate.didDisconnectFromDevice();
            }
	    }
	    self.resetStateFlags();
    }

    /* ===================================
       BRSP communication
       =================================== */
    //@name BRSP Communication
//@{

    private void sendBluetoothCommand(NSData command)
    {
        if (brspObject == null || command == null || command.length() <= 0)
        {
            return;
        }

        // Data mode is forced before each write so that commands go out in the mode the sensor
        // expects.
        if (brspObject.brspMode() != BrspProxy.BrspModeData)
        {
            brspObject.changeBrspMode(BrspProxy.BrspModeData);
        }

        brspObject.writeBytes(command);
    }
	
	/* ===================================
	CRN Sensor commands
	=================================== */
	//@name CRN Sensor commands
	//@{

	private void crnGetMeasurementCount()
	{
		NSData theCommand = CRNSensor.msgGetMeasurementCount();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnGetCalibrationDateTime()
	{
		NSData theCommand = CRNSensor.msgGetCalibrationWhiteMeasurement();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnGetNextFandeckHeaderPage()
	{
		NSData theCommand = CRNSensor.msgReadFlashPageHeaderAtOffset(0, gFandeckHeaderPage, 256);
		self.sendBluetoothCommand(theCommand);
	}
	
	private void crnGetFirmwareID()
	{
		NSData theCommand = CRNSensor.msgGetFirmwareID();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnCalibrate()
	{
		NSData theCommand = CRNSensor.msgWhiteCalibration();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnReadCodesFromFlash()
	{
		NSData theCommand = CRNSensor.msgReadFlashPageOEMandRegistrationCodes();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnWriteCodesToFlashWithOEMAndRegistrationCodes(String oemCode, String registrationCode)
	{
		NSData theCommand = CRNSensor.msgWriteFlashPageCodesWithOEMAndRegistrationCodes(oemCode, registrationCode);
		self.sendBluetoothCommand(theCommand);
	}

	private void crnReadCodes()
	{
		NSData theCommand = CRNSensor.msgReadOEMandRegistrationCodes();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnWriteCodesWithOEMAndRegistrationCodes(String oemCode, String registrationCode)
	{
		NSData theCommand = CRNSensor.msgWriteCodesWithOEMAndRegistrationCodes(oemCode, registrationCode);
		self.sendBluetoothCommand(theCommand);
	}
	
	private void crnTakeLabMeasurement()
	{
		NSData theCommand = CRNSensor.msgTakeCaranMeasurement();
		self.sendBluetoothCommand(theCommand);
	}
	
	private void crnTakeRawMeasurement()
	{
		NSData theCommand = CRNSensor.msgTakeCaranRawMeasurement();
		self.sendBluetoothCommand(theCommand);
	}
	
	private void crnGetLastLabMeasurement()
	{
		NSData theCommand = CRNSensor.msgGetCaranLabMeasurement();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnGetSpectralData()
	{
		NSData theCommand = CRNSensor.msgGetCaranSpectralMeasurement();
		self.sendBluetoothCommand(theCommand);
	}

	private void crnDoKDSearch()
	{
		NSData theCommand = CRNSensor.msgKDSearchForLAB(self.crnSensor.LMeasFloat, self.crnSensor.aMeasFloat, self.crnSensor.bMeasFloat);
		self.sendBluetoothCommand(theCommand);
	}

	private void crnDoNextKDRetrieval()
	{
		// The index is 1-based: the first call sends record 1, and results are stored at
		// gKDSearchIndex - 1.
		gKDSearchIndex += 1;
		final NSData theCommand = CRNSensor.msgReadFlashPageForRecord(gKDSearchIndex);
		self.sendBluetoothCommand(theCommand);
	}

	private void crnDoNextFlashPageDownload()
	{
		gDLCurChunkIndex++;
		gDLThisChunkSize = gDLBaseChunkSize;
		// Only the final chunk uses the remainder size; when the length divides evenly, every
		// chunk is 256 bytes.
		if (gDLCurChunkIndex == gDLNumChunks)
		{
			if (gDLLastChunkSize > 0)
			{
				gDLThisChunkSize = gDLLastChunkSize;
			}
		}
		NSData theCommand = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, gDLCurChunkIndex, gDLThisChunkSize);
		self.sendBluetoothCommand(theCommand);
	}

	private void crnRewriteFirstFlashPageDownload()
	{
		gInFandeckDownloadRewrite = true;
		self.crnSensor.setNumFandeckRecordsInData(gNumFandeckRecords, gFandeckData);
		// The rewrite always targets page 1 with a full base-size chunk, now that the real record
		// count is restored.
		NSData theCommand = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, 1, gDLBaseChunkSize);
		self.sendBluetoothCommand(theCommand);
	}

	public int maxNumColors() {
		return CRNMaxFandeckColors;
	}

	public int maxNumFandecks() {
		return CRNMaxFandecks;
	}

    //@}

	public static class FandeckMatch
	{
		byte[] name = new byte[12];
		byte[] fdname = new byte[12];
		float l;
		float a;
		float b;
		float deltaE;

		public FandeckMatch()
		{

		}
		public FandeckMatch(byte[] buffer)
		{
			// The serialised form is 40 bytes: a 12-byte name, a 12-byte fandeck name and four
			// big-endian floats at offsets 24, 28, 32 and 36. Any other length leaves the defaults
			// in place.
			if(buffer.length == 40)
			{
				ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
				((Buffer) byteBuffer).position(0);
				byteBuffer.get(name,0, 12);
				((Buffer) byteBuffer).position(12);
				byteBuffer.get(fdname,0, 12);
				l = byteBuffer.getFloat(24);
				a = byteBuffer.getFloat(28);
				b = byteBuffer.getFloat(32);
				deltaE = byteBuffer.getFloat(36);
			}
		}
		public byte[] getBytes()
		{
			ByteBuffer resultBuffer = ByteBuffer.allocate(40);
			resultBuffer.put(name);
			resultBuffer.put(fdname);
			resultBuffer.putFloat(l);
			resultBuffer.putFloat(a);
			resultBuffer.putFloat(b);
			resultBuffer.putFloat(deltaE);
			return resultBuffer.array();
		}
		public String getName() { return new String( name); };
		public String getFDName() { return new String(fdname); }
		public float getL() { return l; }
		public float getA() { return a; }
		public float getB() { return b; }
		public float getDeltaE() { return deltaE; }

	};
}
