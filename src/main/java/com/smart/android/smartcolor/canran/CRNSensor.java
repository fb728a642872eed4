/*
 * Builds byte commands for a serial color measuring device and decodes the replies into fields.
 * Each private cmd method assembles a raw command whose first byte is a message ID. Its public msg
 * twin passes that command through packageCommandFrom, which frames it as STX, two ASCII
 * characters per byte, a checksum and ETX. Incoming frames are unpacked by dataBytesFrom, and the
 * get methods then read fixed payload offsets into instance fields. The fandeck match indices are
 * static: they are written when a search reply is parsed, and the flash-read messages built
 * afterwards read them, so that reply must be handled first.
 */
package com.smart.android.smartcolor.canran;

import java.util.Calendar;

/**
 * Instances hold the last decoded device state, while every command builder is static and needs no
 * instance.
 */
class CRNSensor {

// We have two flavors of white cal:
//  field, and
//  factory.

private	static final boolean	WHITE_CAL_FACTORY			= false;
private static final boolean  USE_SWITCHABLE_ILLUMINANT	= false;
/**
 * Initial capacity in bytes that initBuffer gives to accumulatedData.
 */
private static final int  MAX_RECEIVED_DATA_LENGTH        = 2000;
/**
 * Upper limit on fdCount accepted by getPrimaryHeaderDataFromBuffer; a larger count clears all
 * fandeck info instead of being parsed.
 */
private static final int CRNMaxFandecks 				= 10;
private static final int CRNMaxFandeckColors 	    = 10000;


/*	Fandeck color pages:
	page = 4 + (index / 8)
*/





// UpperNibble = the character to OR with every nibble before sending
private static final byte UpperNibble      		= 0x30;
/**
 * STX and ETX are sent raw, while every data and checksum character lies in 0x30..0x3F, so the
 * frame delimiters can never appear inside a frame body.
 */
private static final byte STX              		= 0x02;
private static final byte ETX              		= 0x03;
/**
 * Reply message IDs. Of these, only STATUSDATA is compared in this class, by getStatusInfoFrom;
 * the rest are exposed through the accessors at the end.
 */
private static final byte ACKDATA          		= (byte) 0xC4;
private static final byte ACKFIRMWAREDATA  		= (byte) 0xC2;
private static final byte STATUSDATA       		= (byte) 0xC0;
private static final byte MEASDATA         		= (byte) 0xC3;
private static final byte MEASBUT          		= (byte) 0xC6;
private static final byte DATACLR          		= (byte) 0x81;

/**
 * Same value as the local TAKE_MEASUREMENT_CMD in cmdTakeCaranMeasurement; returned by
 * takeLabMeasurementByte.
 */
private static final byte TAKEMEASCMD      		= (byte)0x85;

/**
 * Second byte of the white-calibration commands. WHITE_CAL_FACTORY chooses between the two, and
 * because it is false the field value 0xFF is the one sent.
 */
private static final byte FIELD_WT_CAL     		= (byte)0xFF;
private static final byte FACTORY_WT_CAL   		= (byte)0xFE;

/**
 * Data-request ID. The byte after it selects the request: 0x01 for firmware and device ID, 0x04
 * for configuration, 0x09 for measurement count; cmdGetCaranStatus sends this ID with 0x00.
 */
private static final byte MSGID_DT_DATA_REQ                 = (byte) 0x80;
private static final byte MSGDF_DT_DATREQ_ID               	= (byte) 0x01;
private static final byte MSGDF_DT_DATREQ_CFG              	= (byte) 0x04;
private static final byte MSGDF_DT_DATREQ_COUNT            	= (byte) 0x09;

private static final byte MSGID_UT_READ_OEM_AND_REG_CODES 	= (byte) 0x9C;
private static final byte MSGID_UT_WRITE_OEM_AND_REG_CODES  = (byte) 0x9B;

private static final byte MSGID_DT_READMEAS                	= (byte) 0x95;
private static final byte MSGID_DT_KDSEARCH                	= (byte) 0x96;
private static final byte MSGID_DT_READMEAS_W_TIMESTAMP 	= (byte) 0x93;
private static final byte MSGID_DT_RAWMSR_W_TIMESTAMP    	= (byte) 0x92;
private static final byte MSGID_DT_READ_BYTES              	= (byte) 0x8E;
private static final byte MSGID_DT_WRITE_BYTES              = (byte) 0x8D;

/**
 * Record-read ID used through readFlashMemoryRecord; its command carries a 4-byte byte offset and
 * a 2-byte count rather than a page number.
 */
private static final byte MSGID_DT_READ_BYTES_RECORDS		= (byte) 0x9A;


/**
 * Filled by getFirmwareIDFromBuffer; they hold "???" until such a reply is parsed.
 */
String			firmwareID;
String			deviceID;


/**
 * Set from the 4-byte value at payload offset 2 by getMeasurementCountDataFromBuffer.
 */
int		measurementCount;
/**
 * Raw 4-byte value stored by getLastCalTimeFromBuffer without decoding.
 */
int				lastCalDateTime;
int		fdCount;			// Number of FanDecks supported
int				fdHeaderSize;		// Length in bytes of each FanDeck header
int				fdRecords;			// Number of FanDeck samples per FanDeck
int				fdRecordSize;		// Sample pack size in bytes
int				fdFileVersion;
String			fdIlluminant;		// Illuminant for FanDeck
/**
 * Derived in getPrimaryHeaderDataFromBuffer from fdHeaderSize and fdCount; it counts 256-byte
 * pages and ranges from 1 to 3.
 */
int				fdHeaderPages;
/**
 * Closest-match result from getKDSearchResultsFromBufferForRecord: name, Lab values and
 * kdFDNameIndex, all overwritten on each parse.
 */
String			kdSearchName;
float			LkdSearchFloat;
float			akdSearchFloat;
float			bkdSearchFloat;
int				kdFDNameIndex;
/**
 * Lab values from getLabDataFromBuffer. They are overwritten even when the reply's validity flag
 * is not 1.
 */
float			LMeasFloat;
float			aMeasFloat;
float			bMeasFloat;

/**
 * Static, so every CRNSensor instance shares the three match indices. getKDSearchIndicesFromBuffer
 * writes them, and msgReadFlashPageForIndex and msgReadFlashPageForRecord read them.
 */
static int kdSearchIndex1;
static int kdSearchIndex2;
static int kdSearchIndex3;

String			fdCreationDate;
/**
 * Parallel lists filled together by getPrimaryHeaderDataFromBuffer, one entry per fandeck in
 * header order; the same position in each list refers to the same fandeck.
 */
NSMutableArray	fdNames;
NSMutableArray	fdGUIDs;
NSMutableArray	fdVersions;

/**
 * Collects incoming chunks through addToAccumulatingBuffer until clearAccumulatingBuffer empties
 * it; the constructor creates it through initBuffer.
 */
NSMutableData		accumulatedData;

/**
 * Set by getStatusInfoFrom. numMeasurements stays at -1 until a status reply has been parsed.
 */
boolean	isGood;
int		numMeasurements;
int		resetCause;

/**
 * Set by getOEMandRegistrationCodesFromBuffer; an empty string means the stored field began with
 * 0xFF.
 */
String				oemCode;
String				registrationCode;



public CRNSensor()
{
		// The buffer is created first so that addToAccumulatingBuffer works immediately after
		// construction. resetInfo then fills the strings with "???" placeholders and empties the
		// fandeck lists.
		initBuffer();

		this.isGood = false;
		this.numMeasurements = -1;

		resetInfo();
}


private void resetInfo()
{
	this.firmwareID = "???";
	this.deviceID = "???";
	this.oemCode = "???";
	this.registrationCode = "???";
	resetFandeckInfo();
}



/**
 * Zeroes every header count and clears the lists; getPrimaryHeaderDataFromBuffer calls this when a
 * header reports a zero or oversized fandeck count.
 */
private void resetFandeckInfo()
{
	this.fdCount = 0;					// Number of FanDecks supported
	this.fdHeaderSize = 0;			// Length in bytes of each FanDeck header
	this.fdHeaderPages = 0;			// Number of pages in fandeck header
	this.fdRecords = 0;				// Number of FanDeck samples per FanDeck
	this.fdRecordSize = 0;			// Sample pack size in bytes
	this.fdFileVersion = 0;
	this.kdSearchName = "???";
	this.fdCreationDate = "???";
	this.fdIlluminant = "???";
	resetFandeckArrays();

}


/**
 * Creates each list on first use and only clears it afterwards, so any existing reference to a
 * list still points at the live object.
 */
private void resetFandeckArrays()
{
	if (this.fdNames == null) this.fdNames = NSMutableArray.array();
	else this.fdNames.removeAllObjects();

	if (this.fdGUIDs == null) this.fdGUIDs = NSMutableArray.array();
	else this.fdGUIDs.removeAllObjects();

	if (this.fdVersions == null) this.fdVersions = NSMutableArray.array();
	else this.fdVersions.removeAllObjects();

}


/**
 * Copies at most strRange.length bytes starting at strRange.location, stopping at the first zero
 * byte, and turns each byte into one char with no charset decoding. For example, bytes
 * 'V','1',0,'x' with length 4 give "V1". The range must lie inside the data.
 */
String getStringFromData(NSData data, NSRange strRange)
{
	byte[]	bytes;
	String	str;

	str = "";

	bytes = data.bytes();
	for (int index=0;index<strRange.length;index++)
	{
		if (bytes[strRange.location+index] == 0)
			break;
		str += (char)bytes[strRange.location+index];
	}
	return (str);
}



// Frames a command: STX, each byte as two ASCII nibbles, a 2-nibble checksum, ETX
static NSData packageCommandFrom(NSData cmdData)
{
	// Frame layout: STX, then each command byte split into a high and low nibble, each ORed with
	// 0x30, then the checksum split the same way, then ETX. For the command 0x80 0x00 this gives
	// STX '8' '0' '0' '0' '8' '0' ETX, eight bytes in total.
	byte cursorByte;
	long csAccum = 0;
	NSData csData;

	int checksum;
	int cmdDataLength = cmdData.length();
	// Two characters per command byte, plus STX, two checksum characters and ETX.
	NSMutableData commandToSend = NSMutableData.dataWithCapacity(2 * cmdDataLength + 
												1 + 1 +
												1 + 1);
	NSRange byteRange = new NSRange();
	byteRange.length = 1;

	commandToSend.appendByte((byte)STX);
	for (int index=0;index<cmdDataLength;index++)
	{
		byteRange.location = index;
		cursorByte = cmdData.getByte(byteRange.location);
		// Sums the signed byte values; only the low 8 bits are used later, and those match an
		// unsigned sum, so 0x80 adds -128 but still yields checksum 0x80.
		csAccum += cursorByte;

		// The & 0x0F discards the sign extension produced by shifting a negative byte: 0x80 >> 4
		// is -8, and masking leaves 8, which is sent as '8' (0x38).
		commandToSend.appendByte((byte)(UpperNibble | ((cursorByte >> 4) & 0x0000000F)));
			commandToSend.appendByte((byte)(UpperNibble | (cursorByte & 0x0000000F)));
	}
	
	csAccum = csAccum & 0x000000FF;
	checksum = (int) csAccum;
	commandToSend.appendByte((byte)(UpperNibble | ((checksum >> 4) & 0x0000000F)));
		commandToSend.appendByte((byte)(UpperNibble | (checksum & 0x0000000F)));
	
	commandToSend.appendByte((byte)ETX);
	
	csData = commandToSend.copy();
	return csData;

} // packageCommandFrom


public static enum CrnErrCodes
{
	noError,
	errIllegalStartByte,
	errIllegalEndByte,
	errBadChecksum
} 

/**
 * Reverses packageCommandFrom. The frame must be complete, with STX first and ETX last. The checks
 * run in order, STX, then checksum, then ETX, and the first failure returns its error code.
 */
static CrnErrCodes dataBytesFrom(NSData packedData, NSMutableData payloadData)
{
	byte cursorByte;
	long checksum = 0;
	byte extractedByte;
	byte storedChecksumHigh;
	byte storedChecksumLow;
	
	int packedDataLength = packedData.length();

	// framing: STX, two checksum nibbles, ETX
	int payloadLength = (packedDataLength - 2 - 2) / 2;

	// Each payload byte takes two characters, and the other four characters are STX, ETX and two
	// checksum characters; an 8-byte frame therefore holds (8 - 4) / 2 = 2 payload bytes.
	NSMutableData extractedData = NSMutableData.dataWithCapacity(payloadLength);
	NSRange byteRange = new NSRange();
	byteRange.length = 1;
	byteRange.location = 0;
	cursorByte = packedData.getByte(byteRange.location);

	
	if (cursorByte != STX)
	{
		return(CrnErrCodes.errIllegalStartByte);
	}
	
	byteRange.location = byteRange.location + 1;
	// Rebuilds each byte from the low nibbles of two characters, so '8' '0' becomes 0x80, and adds
	// it to the running checksum.
	for (int index=0;index<payloadLength;index++)
	{
		extractedByte = (byte) (packedData.getByte(byteRange.location) &
									0x0000000F);
		byteRange.location = byteRange.location + 1;
		extractedByte = (byte) ((byte)(extractedByte << 4) |
									packedData.getByte(byteRange.location) &
									0x0000000F);

		// save data to extractedData
		checksum = checksum + extractedByte;
		extractedData.appendByte(extractedByte);

		byteRange.location = byteRange.location + 1;
	}



	// Rebuilds the full stored checksum byte from its two characters, then compares it with the
	// low byte of the computed sum.
	storedChecksumHigh = (byte) (packedData.getByte(byteRange.location) &
										0x0000000F);
	byteRange.location = byteRange.location + 1;
	storedChecksumLow = (byte) ((byte)(storedChecksumHigh << 4) |
										packedData.getByte(byteRange.location) &
										0x0000000F);
	if (storedChecksumLow != (byte)(checksum & 0x000000FF) )
	{
		return(CrnErrCodes.errBadChecksum);
	}

	byteRange.location = byteRange.location + 1;
	cursorByte = packedData.getByte(byteRange.location);
	if (cursorByte != ETX)
	{
		return(CrnErrCodes.errIllegalEndByte);
	}


	// payloadData is changed only when all three checks pass; on any error the caller's buffer
	// keeps its previous contents.
	payloadData.setData(extractedData);


	return(CrnErrCodes.noError);
} // dataBytesFrom


private static NSData cmdGetCaranStatus()
{
	// Returns command data for sending to request config status

	final int GET_STATUS_CMD = 0x80;

	// Two bytes: the data-request ID 0x80 followed by subcommand 0x00.
	NSMutableData theCmd = NSMutableData.data();
	theCmd.appendByte((byte)GET_STATUS_CMD);
	theCmd.appendByte((byte)0x00);

	NSData result = theCmd.copy();

	return(result);
}


public static NSData msgGetCaranStatus()
{
	return(packageCommandFrom(cmdGetCaranStatus()));
}



private static NSData cmdTakeCaranRawMeasurement()
{
	// Returns a raw measurement command carrying the current time stamp.

	final int RAW_MEASUREMENT_CMD = 0x92;

	// The time is packed into bit fields: seconds in bits 0-5, minutes in 6-11, hour in 12-16, day
	// in 17-21, month in 22-25, and year minus 2000 from bit 26 up. For example, 13:05:09 fills
	// the low bits with 9 + (5 << 6) + (13 << 12) = 0xD149.
	int theTimeDateBFstamp = 0x00000000;


	Calendar myCal = Calendar.getInstance();
	int yearInt = myCal.get(Calendar.YEAR);
	int monthInt = myCal.get(Calendar.MONTH) + 1; // calendar.get(calendar.MONTH) is zero-based
	int dayInt = myCal.get(Calendar.DATE);
	int hourInt = myCal.get(Calendar.HOUR_OF_DAY); // Use 24-hour clock
	int minutesInt = myCal.get(Calendar.MINUTE);
	int secondsInt = myCal.get(Calendar.SECOND);


	theTimeDateBFstamp = theTimeDateBFstamp |
								secondsInt << 0;
	theTimeDateBFstamp = theTimeDateBFstamp |
								minutesInt << 6;
	theTimeDateBFstamp = theTimeDateBFstamp |
								hourInt << 12;
	theTimeDateBFstamp = theTimeDateBFstamp |
								dayInt << 17;
	theTimeDateBFstamp = theTimeDateBFstamp |
								monthInt << 22;
	theTimeDateBFstamp = theTimeDateBFstamp |
								(yearInt - 2000) << 26;	// we want the year in units, like 6, not 2006

	// Save all this data in a message to firmware
	NSMutableData theCmd = NSMutableData.dataWithCapacity(1 + 1 +
													4);
	theCmd.appendByte((byte)RAW_MEASUREMENT_CMD);
	theCmd.appendByte((byte)0x00);

	// The stamp is sent least significant byte first; the low bits 0xD149 from the example above
	// go out as 0x49 then 0xD1.
	theCmd.appendByte((byte)(theTimeDateBFstamp & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 8) & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 16) & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 24) & 0x000000FF));

	return(theCmd);

}


public static NSData msgTakeCaranRawMeasurement()
{
	return(packageCommandFrom(cmdTakeCaranRawMeasurement()));
}



private static NSData cmdTakeCaranMeasurement()
{
	// Returns a measurement request message command to be packed for sending to request measurement

	final int TAKE_MEASUREMENT_CMD = 0x85;
	// The second byte selects the light source for the measurement.
	final byte TL84_LIGHTSRC = 0x04;

	NSMutableData theCmd = NSMutableData.data();
	theCmd.appendByte((byte)TAKE_MEASUREMENT_CMD);
	theCmd.appendByte(TL84_LIGHTSRC);

	NSData result = theCmd.copy();

	return(result);

}

public static NSData msgTakeCaranMeasurement()
{
	return(packageCommandFrom(cmdTakeCaranMeasurement()));
}



private static NSData cmdGetCaranLabMeasurement()
{
	// Return a data request message for sending to request data

	final int DATA_REQ_CMD = 0x95;

	// Two bytes: the read-measurement ID 0x95 followed by 0x00.
	NSMutableData theCmd = NSMutableData.data();
	theCmd.appendByte((byte)DATA_REQ_CMD);
	theCmd.appendByte((byte)0x00);

	NSData result = theCmd.copy();

	return(result);
}

public static NSData msgGetCaranLabMeasurement()
{
	return(packageCommandFrom(cmdGetCaranLabMeasurement()));
}



private static NSData cmdGetCalibrationWhiteMeasurement()
{
	// Return a data request command to get the white calibration data:
	// time and whether factory or field calibration.
	// This is a variation on a data request message in that the
	// ID is changed to reflect factory or field values.

	final int WHITE_CAL_DATA_REQUEST_CMD = 0x93;

	NSMutableData theCmd = NSMutableData.data();
	theCmd.appendByte((byte)WHITE_CAL_DATA_REQUEST_CMD);
	theCmd.appendByte((byte)(WHITE_CAL_FACTORY ? FACTORY_WT_CAL : FIELD_WT_CAL));

	NSData result = theCmd.copy();

	return(result);
}


public static NSData msgGetCalibrationWhiteMeasurement()
{
	return(packageCommandFrom(cmdGetCalibrationWhiteMeasurement()));
}



private static NSData cmdGetMeasurementCount()
{
	// Returns a info request message for sending to get the number of
	// measurments taken (including cals)

	final int MEASUREMENT_COUNT_REQUEST_CMD = 0x80;


	NSMutableData theCmd = NSMutableData.data();
	theCmd.appendByte((byte)MEASUREMENT_COUNT_REQUEST_CMD);
	// The data-request ID followed by the count subcommand 0x09.
	theCmd.appendByte((byte)MSGDF_DT_DATREQ_COUNT);

	NSData result = theCmd.copy();

	return(result);
}


public static NSData msgGetMeasurementCount()
{
	return(packageCommandFrom(cmdGetMeasurementCount()));
}

private static NSData cmdGetFirmwareID()
{
	NSMutableData	firmWIdData;
	
	// Returns a data request command for sending to request firmware ID
	// information.

	firmWIdData = NSMutableData.dataWithCapacity(1 + 1);

	// The data-request ID 0x80 followed by the ID subcommand 0x01.
	firmWIdData.appendByte(CRNSensor.firmwareIDByte());
	firmWIdData.appendByte(CRNSensor.idRequestSubcommand());

	return(firmWIdData);
}


public static NSData msgGetFirmwareID()
{
	return(packageCommandFrom(cmdGetFirmwareID()));
}



private static NSData cmdWhiteCalibration()
{
	// Returns a white calibration message command, which will be packed for sending to
	// request a field white calibration.

	final int RAW_MEASUREMENT_CMD = 0x92;

	// Packs the time exactly as cmdTakeCaranRawMeasurement does, with the same 0x92 ID; only the
	// second byte differs, carrying the calibration type instead of 0x00.
	int theTimeDateBFstamp = 0x00000000;


	Calendar myCal = Calendar.getInstance();
	int yearInt = myCal.get(Calendar.YEAR);
	int monthInt = myCal.get(Calendar.MONTH) + 1; // calendar.get(calendar.MONTH) is zero-based
	int dayInt = myCal.get(Calendar.DATE);
	int hourInt = myCal.get(Calendar.HOUR_OF_DAY); // Use 24-hour clock
	int minutesInt = myCal.get(Calendar.MINUTE);
	int secondsInt = myCal.get(Calendar.SECOND);


	theTimeDateBFstamp = theTimeDateBFstamp |
								secondsInt << 0;
	theTimeDateBFstamp = theTimeDateBFstamp |
								minutesInt << 6;
	theTimeDateBFstamp = theTimeDateBFstamp |
								hourInt << 12;
	theTimeDateBFstamp = theTimeDateBFstamp |
								dayInt << 17;
	theTimeDateBFstamp = theTimeDateBFstamp |
								monthInt << 22;
	theTimeDateBFstamp = theTimeDateBFstamp |
								(yearInt - 2000) << 26;


	// Save all this data in a message to firmware
	NSMutableData theCmd = NSMutableData.dataWithCapacity(1 + 1 +
													4);
	theCmd.appendByte((byte)RAW_MEASUREMENT_CMD);
	theCmd.appendByte((byte)(WHITE_CAL_FACTORY ? FACTORY_WT_CAL : FIELD_WT_CAL));
	theCmd.appendByte((byte)(theTimeDateBFstamp & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 8) & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 16) & 0x000000FF));
	theCmd.appendByte((byte)((theTimeDateBFstamp >> 24) & 0x000000FF));

	return(theCmd);

}


public static NSData msgWhiteCalibration()
{
	return(packageCommandFrom(cmdWhiteCalibration()));
}


// Takes the 3 Lab floats
private static NSData cmdKDSearchForLAB(float L, float a, float b)
{
	// Returns a command for sending a lab value for looking up with
	// kdSearch in FanDeckS.

	final int KD_SEARCH_CMD = 0x96;

		// One ID byte plus three 4-byte floats, 13 bytes in total.
		NSMutableData theCmd = NSMutableData.dataWithCapacity(1 +
													3 * 4);
	theCmd.appendByte((byte)KD_SEARCH_CMD);
	theCmd.appendFloat(L);
	theCmd.appendFloat(a);
	theCmd.appendFloat(b);

	return(theCmd);	// need to package this for sending

}

public static NSData msgKDSearchForLAB(float L, float a, float b)
{
	return(packageCommandFrom(cmdKDSearchForLAB(L, a, b)));
}


// Takes a record index; reads the flash page holding it
private static NSData cmdReadFlashPageForIndex(int index)
{
	final int READ_FLASH = 0x8E;


	// Records are addressed eight to a page, starting at page 4: index 20 gives 20 / 8 + 4 = 6,
	// which is sent as 0x00 0x06 and followed by the bytes 1 and 0.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(5);
	theCmd.appendByte((byte)READ_FLASH);
	short page = (short)((short)(index / 8) + 4);	// page number
	theCmd.appendByte((byte)(page >> 8));
	theCmd.appendByte((byte)(page & 0xFF));
	theCmd.appendByte((byte)1);
	theCmd.appendByte((byte)0);

	return(theCmd);

}

public static NSData msgReadFlashPageForIndex(int sensorID)
{
	int index;
	
	// sensorID 1 and 2 pick the first and second match index; any other value, including 0 or a
	// negative number, picks the third.
	switch (sensorID)
	{
	case 1:
		index = kdSearchIndex1;
		break;
	case 2:
		index = kdSearchIndex2;
		break;
	default:
		index = kdSearchIndex3;
		break;
	}

	return(packageCommandFrom(cmdReadFlashPageForIndex(index)));
}

// arg 1 = desired page (not sent in the command)
// arg 2 = offset
// arg 3 = number of bytes to return
// 
private static NSData cmdReadFlashPageHeaderAtOffset(int page, int offset, int numBytesToReturn)
{
	final int READ_FLASH = 0x8E;
	
	// Offset and count are sent high byte first as 16-bit values: offset 256 with 32 bytes gives
	// 0x01 0x00 0x00 0x20.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(5);
	theCmd.appendByte((byte)READ_FLASH);
	short offsetShort = (short)offset;
	theCmd.appendByte((byte)(offsetShort >> 8));
	theCmd.appendByte((byte)(offsetShort & 0xFF));

	short numBytesShort = (short)numBytesToReturn;		// number of bytes to follow
	theCmd.appendByte((byte)(numBytesShort >> 8));
	theCmd.appendByte((byte)(numBytesShort & 0xFF));

	return(theCmd);
}

public static NSData msgReadFlashPageHeaderAtOffset(int page, int offset, int numBytesToReturn)
{	
	return(packageCommandFrom(cmdReadFlashPageHeaderAtOffset(page, offset, numBytesToReturn)));
}


// Takes the source buffer, the target page in Caran and the number of bytes to write;
// the bytes are taken from fromData at (targetPage - 1) * 256
private static NSData cmdWriteToFlashMemoryPage(NSMutableData fromData, int targetPage, int numBytesToWrite)
{
	final int WRITE_FLASH = 0x8D;


	// Five header bytes, the ID, a big-endian page and a big-endian count, followed by the
	// payload.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(numBytesToWrite + 5);
	theCmd.appendByte((byte)WRITE_FLASH);
	theCmd.appendByte((byte)(targetPage >> 8));
	theCmd.appendByte((byte)(targetPage & 0x00FF));

	theCmd.appendByte((byte)(numBytesToWrite >> 8));
	theCmd.appendByte((byte)(numBytesToWrite & 0x00FF));

	// fromData must hold at least (targetPage - 1) * 256 + numBytesToWrite bytes; targetPage 2
	// with 256 bytes takes source bytes 256 through 511.
	theCmd.appendData(fromData.subdataWithRange(NSRange.NSMakeRange((targetPage-1) * 256, numBytesToWrite)));

		return(theCmd);
}

public static NSData msgWriteToFlashMemoryPage(NSMutableData fromData, int targetPage, int numBytesToWrite)
{
	return(packageCommandFrom(cmdWriteToFlashMemoryPage(fromData, targetPage, numBytesToWrite)));
}


// Takes record number (index). The code calculates the byte offset of that record.
// Returns 1 32-byte color record
private static NSData cmdReadFlashPageForRecord(int index)
{
	// The byte offset is 1024 + index * 32, so index 3 reads the 32-byte record at offset 1120.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(1 + 4 + // offset
									2); // theNumber
	theCmd.appendByte(readFlashMemoryRecord());
	theCmd.appendInt(1024 + (index * 32));
	theCmd.appendShort((short)32);

	return(theCmd);
}

public static NSData msgReadFlashPageForRecord(int sensorID)
{
	int index;
	
	// Same sensorID mapping as msgReadFlashPageForIndex.
	switch (sensorID)
	{
		case 1:
			index = kdSearchIndex1;
			break;
		case 2:
			index = kdSearchIndex2;
			break;
		default:
			index = kdSearchIndex3;
			break;
	}

	return(packageCommandFrom(cmdReadFlashPageForRecord(index)));

}

// Reads the 32-byte record holding the OEM and registration codes
private static NSData cmdReadFlashPageOEMandRegistrationCodes()
{
	final int READ_FLASH_FOR_RECORD = 0x9A;


	NSMutableData theCmd = NSMutableData.dataWithCapacity(1 + 4 + // offset
									2); // theNumber
	theCmd.appendByte((byte)READ_FLASH_FOR_RECORD);
	// Offset 0 and a length of 0x20 cover the 32-byte OEM and registration block at the start of
	// flash.
	theCmd.appendInt(0);	// offset
	theCmd.appendShort((short)0x20);

	NSLog.NSLog("theCmd: " + theCmd.toString());

	return(theCmd);
}

public static NSData msgReadFlashPageOEMandRegistrationCodes()
{
	return(packageCommandFrom(cmdReadFlashPageOEMandRegistrationCodes()));
}


// Writes the OEM code (bytes 0-15) and registration code (bytes 16-31) to flash
private static NSData cmdWriteFlashPageCodesWithOEMAndRegistrationCodes(String targetOEMCode, String targetRegistrationCode)
{
	NSRange	strRange = new NSRange();
	
	final int WRITE_FLASH = 0x8D;


	// Five header bytes (ID, page 0, count 32) followed by the 32-byte code block, 37 bytes in
	// total.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(37);
	theCmd.appendByte((byte)WRITE_FLASH);
	theCmd.appendByte((byte)0);	// target page
	theCmd.appendByte((byte)0);
	theCmd.appendByte((byte)0);	// Number of bytes to write
	theCmd.appendByte((byte)32);

	// The block starts as 32 zero bytes, so shorter or empty codes end up zero-padded.
	NSMutableData oemData = NSMutableData.dataWithCapacity(32);
	for (int index=0;index<32;index++)
		oemData.appendByte((byte)0x00);


	String oemCode;
	// Codes longer than 16 characters are cut to their first 16 so they fit their half of the
	// block.
	if (targetOEMCode.length() <= 16)
		oemCode = targetOEMCode;
	else oemCode = targetOEMCode.substring(0, 16);

	int oemCodeLength = oemCode.length();
	strRange.location = 0;
	if (oemCodeLength > 0)
	{
		NSData oemCodeData = NSData.dataWithBytes(oemCode.getBytes());
		strRange.length = oemCodeData.length();

		// Copies the code bytes over the start of the block. For example, "AB" fills bytes 0-1 and
		// leaves bytes 2-15 zero; an empty code skips this step.
		oemData.replaceSubdata(NSRange.NSMakeRange(0, oemCodeLength), oemCodeData.subdataWithRange(strRange));
	}


	String registrationCode;
	if (targetRegistrationCode.length() <= 16)
		registrationCode = targetRegistrationCode;
	else registrationCode = targetRegistrationCode.substring(0, 16);

	int registrationCodeLength = registrationCode.length();
	if (registrationCodeLength > 0)
	{
		NSData registrationCodeData = NSData.dataWithBytes(registrationCode.getBytes());
		strRange.length = registrationCodeData.length();

		// strRange.location is still 0 from the OEM step, so the registration code bytes are
		// copied from their start into bytes 16 onward.
		oemData.replaceSubdata(NSRange.NSMakeRange(16, registrationCodeLength), registrationCodeData.subdataWithRange(strRange));
	}


	theCmd.appendData(oemData);

		return(theCmd);
}

public static NSData msgWriteFlashPageCodesWithOEMAndRegistrationCodes(String targetOEMCode, String targetRegistrationCode)
{
	return(packageCommandFrom(cmdWriteFlashPageCodesWithOEMAndRegistrationCodes(targetOEMCode, targetRegistrationCode)));
}


private static NSData cmdReadOEMandRegistrationCodes()
{
	// Returns a command requesting the OEM and registration codes.


	NSMutableData theCmd = NSMutableData.dataWithCapacity(1);
	theCmd.appendByte(readOEMandRegistrationCodes());

	return(theCmd);
}

public static NSData msgReadOEMandRegistrationCodes()
{
	return(packageCommandFrom(cmdReadOEMandRegistrationCodes()));
}

// Sends the OEM code (bytes 0-15) and registration code (bytes 16-31)
private static NSData cmdWriteCodesWithOEMAndRegistrationCodes(String targetOEMCode, String targetRegistrationCode)
{
	NSRange	strRange = new NSRange();


	// The same 32-byte code block as the flash-write variant, but preceded only by the 0x9B ID,
	// with no page or count header.
	NSMutableData theCmd = NSMutableData.dataWithCapacity(1 + // command
									16 + // OEM Code
									16); // Registration Code
	theCmd.appendByte(writeOEMandRegistrationCodes());

	NSMutableData oemData = NSMutableData.dataWithCapacity(32);
	for (int index=0;index<32;index++)
		oemData.appendByte((byte)0x00);


	String oemCode;
	// Codes longer than 16 characters are truncated; empty codes leave their 16 bytes zero.
	if (targetOEMCode.length() <= 16)
		oemCode = targetOEMCode;
	else oemCode = targetOEMCode.substring(0, 16);

	int oemCodeLength = oemCode.length();
	strRange.location = 0;
	if (oemCodeLength > 0)
	{
		NSData oemCodeData = NSData.dataWithBytes(oemCode.getBytes());
		strRange.length = oemCodeData.length();

		oemData.replaceSubdata(NSRange.NSMakeRange(0, oemCodeLength), oemCodeData.subdataWithRange(strRange));
	}


	String registrationCode;
	if (targetRegistrationCode.length() <= 16)
		registrationCode = targetRegistrationCode;
	else registrationCode = targetRegistrationCode.substring(0, 16);

	int registrationCodeLength = registrationCode.length();
	if (registrationCodeLength > 0)
	{
		NSData registrationCodeData = NSData.dataWithBytes(registrationCode.getBytes());
		strRange.length = registrationCodeData.length();

		oemData.replaceSubdata(NSRange.NSMakeRange(16, registrationCodeLength), registrationCodeData.subdataWithRange(strRange));
	}


	theCmd.appendData(oemData);

		return(theCmd);
}

public static NSData msgWriteCodesWithOEMAndRegistrationCodes(String targetOEMCode, String targetRegistrationCode)
{
	return(packageCommandFrom(cmdWriteCodesWithOEMAndRegistrationCodes(targetOEMCode, targetRegistrationCode)));
}




void initBuffer()
{
		accumulatedData = NSMutableData.dataWithCapacity(MAX_RECEIVED_DATA_LENGTH);
}

public void addToAccumulatingBuffer(NSData addedData)
{
		accumulatedData.appendData(addedData);
}

public void clearAccumulatingBuffer()
{
		// Sets the length to zero so the same buffer object is reused.
		accumulatedData.setLength(0);
}




boolean checkForSimpleAck(NSData bufData)
{
	// Byte 2 of the reply decides the result: any nonzero value counts as acknowledged.
	return (bufData.getByte(2) != 0);
}

int  checkForSimpleAckWhiteCal(NSData bufData)
{
	// Returns the sign-extended byte, so a reply byte of 0xFF comes back as -1.
	return (bufData.getByte(2));
}

/**
 * Expects a decoded payload whose byte 0 is STATUSDATA; any other first byte leaves every status
 * field unchanged.
 */
void getStatusInfoFrom(NSData bufData)
{
	NSRange bufDataRange;

	if (bufData == null)
		return;


	bufDataRange = new NSRange();
	bufDataRange.length = 1;
 boolean ok;
	bufDataRange.location = 0;
	ok = (bufData.getByte(bufDataRange.location) == statusByte());

	if (ok)
	{
		bufDataRange.location = bufDataRange.location + 1;
		// Byte 1 is the good flag, byte 2 the reset cause and byte 3 the measurement count. Each
		// is read as a signed byte, so the count ranges from -128 to 127.
		this.isGood = (bufData.getByte(bufDataRange.location) != 0);
		bufDataRange.location = bufDataRange.location + 1;
		this.resetCause = bufData.getByte(bufDataRange.location);
		bufDataRange.location = bufDataRange.location + 1;
		this.numMeasurements = bufData.getByte(bufDataRange.location);
	}

}



// returns whether the result is valid (booleanValue)
boolean getLabDataFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	byte green;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
		return theMeasValidBoolBOOL;


	bufDataRange = new NSRange();
	// Payload layout: a 4-byte time at offset 2, L, a and b floats at 6, 10 and 14, and a validity
	// byte at 18. Only location drives the reads; the range length is informational.
	bufDataRange.length = 4;
	bufDataRange.location = 2;
	// The time value is read and then discarded.
	bufData.getInt(bufDataRange.location);	// measurement time, not used
	bufDataRange.location = 6;
	this.LMeasFloat = bufData.getFloat(bufDataRange.location);
	bufDataRange.location = 10;
	this.aMeasFloat = bufData.getFloat(bufDataRange.location);
	bufDataRange.location = 14;
	this.bMeasFloat = bufData.getFloat(bufDataRange.location);
	// The measurement Bool is 1-byte wide
	bufDataRange.length = 1;
	bufDataRange.location = 18;
	green = bufData.getByte(bufDataRange.location);
	// Only a flag value of exactly 1 counts as valid; the Lab fields are already overwritten
	// regardless.
	theMeasValidBoolBOOL = (green == 0x01);


	return theMeasValidBoolBOOL;

}



// returns whether the result is valid (booleanValue)
boolean getFirmwareIDFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;

	// Returns true for any non-null buffer, since the reply carries no validity byte to check.
	theMeasValidBoolBOOL = true;

	if (bufData == null)
	{
		theMeasValidBoolBOOL = false;
	}
	else{

			bufDataRange = new NSRange();
			// Bytes 1-11 hold the firmware ID and bytes 12-21 the device ID, each ending early at
			// a zero byte.
			bufDataRange.location = 1;
			bufDataRange.length = 11;
			this.firmwareID = getStringFromData(bufData, bufDataRange);

			bufDataRange.location = 12;
			bufDataRange.length = 10;
			this.deviceID = getStringFromData(bufData, bufDataRange);
	}

	return theMeasValidBoolBOOL;

}


// returns whether the result is valid (booleanValue)
boolean getMeasurementCountDataFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	byte		green;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
		return(theMeasValidBoolBOOL);


	bufDataRange = new NSRange();

	bufDataRange.length = 4;
	// A 4-byte count at offset 2, followed by a validity byte at offset 6.
	bufDataRange.location = 2;
	this.measurementCount = bufData.getInt(bufDataRange.location);

	// Validity boolean is 1 byte wide
	bufDataRange.length = 1;
	bufDataRange.location = 6;
	green = bufData.getByte(bufDataRange.location);
	theMeasValidBoolBOOL = (green == 0x01);


	return theMeasValidBoolBOOL;

}



// returns whether the result is valid (booleanValue)
boolean getLastCalTimeFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	byte green;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
		return(theMeasValidBoolBOOL);

	bufDataRange = new NSRange();
	bufDataRange.length = 4;
	bufDataRange.location = 2;
	this.lastCalDateTime = bufData.getInt(bufDataRange.location);

	// Validity boolean is 1 byte wide
	bufDataRange.length = 1;
	// The validity byte for this reply is at offset 42, far past the 4-byte value read at offset
	// 2.
	bufDataRange.location = 42;
	green = bufData.getByte(bufDataRange.location);
	theMeasValidBoolBOOL = (green == 0x01);


	return theMeasValidBoolBOOL;

}



// returns whether the result is valid (booleanValue)
boolean getKDSearchIndicesFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	byte		green;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
		return(theMeasValidBoolBOOL);

	NSLog.NSLog("getKDSearchIndicesFromBuffer: " + bufData.toString());

	bufDataRange = new NSRange();
	bufDataRange.length = 2;
	bufDataRange.location = 2;
	// Three 16-bit indices at offsets 2, 4 and 6, followed by a validity byte at 8. The indices go
	// into the static fields shared by all instances, even when the flag is not 1.
	this.kdSearchIndex1 = bufData.getShort(bufDataRange.location);
	bufDataRange.location = 4;
	this.kdSearchIndex2 = bufData.getShort(bufDataRange.location);
	bufDataRange.location = 6;
	this.kdSearchIndex3 = bufData.getShort(bufDataRange.location);
	// Validity boolean is 1 byte wide
	bufDataRange.length = 1;
	bufDataRange.location = 8;
	green = bufData.getByte(bufDataRange.location);

	theMeasValidBoolBOOL = (green == 0x01);


	return theMeasValidBoolBOOL;
}

// returns whether the result is valid (booleanValue)
boolean getKDSearchResultsFromBufferForRecord(int n, NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	byte		green;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
		return(theMeasValidBoolBOOL);


	bufDataRange = new NSRange();
	// Payload layout: an 11-byte name at offset 2, L, a and b floats at 13, 17 and 21, a
	// name-index byte at 30, and the validity byte at 34.
	bufDataRange.location = 2;
	bufDataRange.length = 11; // firmware field
	this.kdSearchName = getStringFromData(bufData, bufDataRange);


	bufDataRange.location = 13;
	bufDataRange.length = PrimitiveSizes.sizeof(0.0F);
	this.LkdSearchFloat = bufData.getFloat(bufDataRange.location);
	bufDataRange.location = 17;
	this.akdSearchFloat = bufData.getFloat(bufDataRange.location);
	bufDataRange.location = 21;
	this.bkdSearchFloat = bufData.getFloat(bufDataRange.location);

	bufDataRange.location = 30;
	bufDataRange.length = 1;
	this.kdFDNameIndex = bufData.getByte(bufDataRange.location);


	bufDataRange.length = 1;
	bufDataRange.location = 34;
	green = bufData.getByte(bufDataRange.location);
	theMeasValidBoolBOOL = (green == 0x01);


	return theMeasValidBoolBOOL;
}



/**
 * Reads the 16-bit record count at offset 12 of the given buffer; a null buffer gives 0.
 */
public int getNumFandeckRecordsFromData(NSMutableData bufData)
{
	NSRange bufDataRange;
	int theResult = 0;

	if (bufData == null)
	{
		return theResult;
	}

	else{

			bufDataRange = new NSRange();
			bufDataRange.location = 12;
			bufDataRange.length = 2;
			theResult = (int)bufData.getShort(bufDataRange.location);
	}

	return theResult;

}

/**
 * Writes the count back to the same offset 12 that getNumFandeckRecordsFromData reads, so the two
 * form a read-modify-write pair; a null buffer is ignored.
 */
void setNumFandeckRecordsInData(int upgradedNumRecords, NSMutableData bufData)
{
	NSRange	bufDataRange;
	NSMutableData shortData;

	if (bufData == null)
		return;

	bufDataRange = new NSRange();
	bufDataRange.location = 12;
	bufDataRange.length = 2;

	shortData = NSMutableData.data();
	shortData.appendShort((short)upgradedNumRecords);

	// Replaces exactly two bytes, leaving the buffer's length unchanged.
	bufData.replaceSubdata(bufDataRange, shortData);

	return;

}



// Reads the fandeck header: counts, sizes and the per-fandeck names, GUIDs and versions.
public boolean getPrimaryHeaderDataFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL;
	boolean stillOK;
	int index;
	short aShort;
	int fdHeaderBytes;
	int bufLength;
	int loopCount;
	int byteOffset;
	byte aByte;

	theMeasValidBoolBOOL = false;

	if (bufData == null)
	{
		return theMeasValidBoolBOOL;
	}

	bufDataRange = new NSRange();
	// The fandeck count byte sits at offset 12. A count of zero, or one above CRNMaxFandecks,
	// resets all fandeck info and skips the rest of the header.
	bufDataRange.location = 12;
	bufDataRange.length = 1;
	this.fdCount = (int)bufData.getByte(bufDataRange.location);

	stillOK = (this.fdCount != 0) && (this.fdCount <= CRNMaxFandecks);
	if (!stillOK)
	{
		resetFandeckInfo();
	}

	if (stillOK)
	{
			bufDataRange.location = 2;
			bufDataRange.length = 10; // firmware field
			this.fdCreationDate = getStringFromData(bufData, bufDataRange);

			bufDataRange.location = 13;
			bufDataRange.length = 1;
			this.fdHeaderSize = (int)bufData.getByte(bufDataRange.location);
		// Each fandeck adds fdHeaderSize bytes to a fixed 28-byte header. Size 53 with 4 fandecks
		// gives 240 bytes, one page; with 10 fandecks it gives 558 bytes, three pages, because
		// anything over 512 adds the third page.
		fdHeaderBytes = (this.fdHeaderSize * this.fdCount) +
						28;
		this.fdHeaderPages = fdHeaderBytes <= 256 ?
									1:
									2;
		if (fdHeaderBytes > 512)
			this.fdHeaderPages++;	// adds a 3rd page as necessary

			bufDataRange.location = 14;
			bufDataRange.length = 2;
			this.fdRecords = (int)bufData.getShort(bufDataRange.location);

			bufDataRange.location = 16;
			bufDataRange.length = 1;
			this.fdRecordSize = (int)bufData.getByte(bufDataRange.location);


			bufDataRange.location = 17;
			bufDataRange.length = 10; // illuminant field
			this.fdIlluminant = getStringFromData(bufData, bufDataRange);

			bufDataRange.location = 27;
			bufDataRange.length = 2;
			this.fdFileVersion = (int)bufData.getShort(bufDataRange.location);

			resetFandeckArrays();

			bufLength = (int)bufData.length();
			loopCount = (int)this.fdCount;

			// When the header needs more than one page but fewer than 512 bytes have arrived, the
			// lists are left empty instead of reading past the data.
			if ((this.fdHeaderPages > 1) && (bufLength < 512))
				loopCount = 0;	// do nothing!

			for (index=0;index<loopCount;index++)
			{
				// Entries are 53 bytes apart. Each has a 10-byte name at 30, a 40-byte GUID at 40
				// and a 16-bit version at 80, all relative to the entry's start; for example,
				// entry 2 has its name at 136.
				byteOffset = (index * 53);

				bufDataRange.location = 30 + byteOffset;
				bufDataRange.length = 10;
				this.fdNames.addObject(getStringFromData(bufData, bufDataRange));

				bufDataRange.location = 40 + byteOffset;
				bufDataRange.length = 40;
				this.fdGUIDs.addObject(getStringFromData(bufData, bufDataRange));

				bufDataRange.location = 80 + byteOffset;
				bufDataRange.length = 2;
				aShort = bufData.getShort(bufDataRange.location);
				this.fdVersions.addObject((int)aShort);

			}

	}

	// Validity comes from the last byte of the buffer being 1, and is checked whether or not the
	// count was in range.
	aByte = 0;
	bufDataRange.location = bufData.length() - 1;
	bufDataRange.length = 1;
	aByte = bufData.getByte(bufDataRange.location);
	theMeasValidBoolBOOL = (aByte == 1);

	return theMeasValidBoolBOOL;
}

public boolean getOEMandRegistrationCodesFromBuffer(NSData bufData)
{
	NSRange bufDataRange;
	boolean theMeasValidBoolBOOL = false;
	byte aByte;
	
	if (bufData != null)
	{
		bufDataRange = new NSRange();
		bufDataRange.location = 2;
		bufDataRange.length = 1;
		aByte = bufData.getByte(bufDataRange.location);
		// A first byte of 0xFF, which reads as -1, marks an unset code and yields an empty string;
		// otherwise up to 16 bytes are read, stopping at a zero byte.
		if ((aByte == -1))
		{
			oemCode = "";
		}
		else
		{
			bufDataRange.length = 16; // OEM Code
			oemCode = getStringFromData(bufData, bufDataRange);
		}
		
		
		// The registration code follows the same rule at offset 18, and the validity byte is at
		// 34. A null buffer returns false and leaves both codes unchanged.
		bufDataRange.location = 18;
		bufDataRange.length = 1;
		aByte = bufData.getByte(bufDataRange.location);
		if ((aByte == -1))
		{
			registrationCode = "";
		}
		else
		{
			bufDataRange.length = 16; // Registration Code
			registrationCode = getStringFromData(bufData, bufDataRange);
		}

	
		
		bufDataRange.length = 1;
		bufDataRange.location = 34;
		aByte = bufData.getByte(bufDataRange.location);
		theMeasValidBoolBOOL = (aByte == 1);
	}
	return(theMeasValidBoolBOOL);
} // getOEMandRegistrationCodesFromBuffer






//////////////////////////////////////
// Protocol byte accessors

public static byte whiteCalByte()
       {
         // Same 0x92 ID that cmdWhiteCalibration and cmdTakeCaranRawMeasurement send; the second
         // byte of those commands tells them apart.
         return (byte) 0x92;
       }  // whiteCalByte

public static byte readFlashMemoryByte()
       {
         return MSGID_DT_READ_BYTES;
       }

public static byte readOEMandRegistrationCodes()
       {
         return MSGID_UT_READ_OEM_AND_REG_CODES;
       }

public static byte writeOEMandRegistrationCodes()
       {
         return MSGID_UT_WRITE_OEM_AND_REG_CODES;
       }

public static byte readFlashMemoryRecord()
       {
         return MSGID_DT_READ_BYTES_RECORDS;
       }

public static byte writeToFlashMemoryPage()
       {
         return MSGID_DT_WRITE_BYTES;
       }

public static byte takeRawMeasurementByte()
       {
         return (byte)MSGID_DT_RAWMSR_W_TIMESTAMP;
       }

public static byte takeLabMeasurementByte()
       {
         return TAKEMEASCMD;
       }

public static byte labDataByte()
		{
		 return (byte)MSGID_DT_READMEAS;
		}

public static byte measurementCountByte()
		{
		 // Returns the same 0x80 data-request ID as firmwareIDByte; the following subcommand byte
		 // selects count or ID.
		 return (byte)MSGID_DT_DATA_REQ;
		}

public static byte lastCalDateTimeByte()
		{
		 return (byte)MSGID_DT_READMEAS_W_TIMESTAMP;
		}

public static byte kdSearchByte()
		{
		 return (byte)MSGID_DT_KDSEARCH;
		}

public static byte startByte()
       {
         return STX;
       } // startByte

public static byte endByte()
       {
         return ETX;
       } // endByte

public static byte ackByte()
       {
         return ACKDATA;
       } // ackByte

public static byte ackFirmwareByte()
       {
         return ACKFIRMWAREDATA;
       } // ackFirmwareByte

public static byte fieldWhiteByte()
       {
         return FIELD_WT_CAL;
       }

public static byte statusByte()
       {
         return STATUSDATA;
       }

public static byte measByte()
       {
         return MEASDATA;
       }

public static byte clrByte()
       {
         return DATACLR;
       }

public static byte buttonByte()
       {
         return MEASBUT;
       }   // buttonByte

public static byte firmwareIDByte()
       {
         return MSGID_DT_DATA_REQ;
       }

public static byte idRequestSubcommand()
       {
         return MSGDF_DT_DATREQ_ID;
       }

public static byte configRequestSubcommand()
       {
         return MSGDF_DT_DATREQ_CFG;
       }

public static byte firmwareRequestSubcommand()
       {
         // Same value as idRequestSubcommand, 0x01.
         return 0x01;
       }

} // CRNSensor
