/*
 * Builds framed command messages for a serial color-measuring instrument and parses its reply
 * payloads into instance fields. Each private cmd method assembles a raw payload that starts with
 * a message ID byte, and the matching public msg method passes it through packageCommandFrom,
 * which adds STX, nibble-encodes every byte plus a one-byte checksum, and appends ETX;
 * dataBytesFrom reverses that framing. The get...FromBuffer methods read fixed byte offsets from a
 * decoded reply, store what they find in fields, and most report validity through a flag byte
 * equal to 1. The static kdSearchIndex values are written by getKDSearchIndicesFromBuffer and read
 * by msgReadFlashPageForIndex and msgReadFlashPageForRecord, so the indices must be parsed before
 * those messages are built. isMontBlanc is set by getFirmwareIDFromBuffer and changes how
 * getOEMandRegistrationCodesFromBuffer reads its reply, so the firmware ID reply must be parsed
 * first.
 */
package com.lannolor;

import java.util.Calendar;

class CRNSensor
{
    /**
     * Chooses what whiteCalByte returns; while false, it returns the
     * raw-measurement-with-timestamp ID.
     */
    private static final boolean USE_SWITCHABLE_ILLUMINANT = false ;
    /**
     * While false, cmdWhiteCalibration takes its field branch, which sends whiteCalByte() followed
     * by FIELD_WT_CAL.
     */
    private static final boolean WHITE_CAL_FACTORY = false ;
    private static final byte CP_ETX           = 0x03 ;
    private static final byte CP_STX           = 0x02 ;
    private static final byte CP_STATUSDATA    = (byte)0xC0 ;
    private static final byte CP_DATACLR       = (byte)0x81 ;
    private static final byte CP_ACKDATA       = (byte)0xC4 ;
    private static final byte CP_TAKEMEASCMD   = (byte)0x85 ;
    private static final byte CP_MEASDATA      = (byte)0xC3 ;
    private static final byte CP_MEASBUT       = (byte)0xC6 ;
    /**
     * Each encoded nibble is OR'd with this, so every payload and checksum byte on the wire falls
     * in 0x30..0x3F and can never match the STX or ETX framing bytes.
     */
    private static final byte CP_UPNIB         = 0x30 ;
    private static final byte CP_ACKFIRMWAREDATA = (byte)0xC2 ;
    private static final byte CP_MSGDF_DT_DATREQ_ID = 0x01 ;
    private static final byte CP_MSGDF_DT_DATREQ_CFG = 0x04 ;
    private static final byte CP_MSGDF_DT_DATREQ_COUNT = 0x09 ;
    private static final byte CP_MSGID_DT_DATA_REQ = (byte)0x80 ;
    private static final byte CP_MSGID_DT_KDSEARCH = (byte)0x96 ;
    private static final byte CP_MSGID_DT_RAWMSR_W_TIMESTAMP = (byte)0x92 ;
    private static final byte CP_MSGID_DT_READMEAS = (byte)0x95 ;
    private static final byte CP_MSGID_DT_READ_BYTES_RECORDS = (byte)0x9A ;
    private static final byte CP_MSGID_DT_READMEAS_W_TIMESTAMP = (byte)0x93 ;
    private static final byte CP_MSGID_DT_READSPECTRALMEAS = (byte)0x94 ;
    private static final byte CP_MSGID_UT_READ_OEM_AND_REG_CODES = (byte)0x9C ;
    private static final byte CP_MSGID_UT_WRITE_OEM_AND_REG_CODES = (byte)0x9B ;
    private static final byte CP_MSGID_DT_WRITE_BYTES = (byte)0x8D ;
    private static final byte CP_MSGID_DT_READ_BYTES = (byte)0x8E ;

    /**
     * Sent as the second byte of the field white calibration command and of the calibration white
     * read command.
     */
    private static final byte FIELD_WT_CAL                               = (byte)0xff ;
    private static final byte FACTORY_WT_CAL                             = (byte)0xfe ;

    /**
     * Only the initial capacity handed to dataWithCapacity in initBuffer.
     */
    private static final int MAX_RECEIVED_DATA_LENGTH = 2000 ;

    /**
     * Static, so all instances share them and the static msg builders can read them;
     * getKDSearchIndicesFromBuffer overwrites all three at once.
     */
    static int kdSearchIndex1 ;
    static int kdSearchIndex2 ;
    static int kdSearchIndex3 ;

    /**
     * Incoming chunks are appended by addToAccumulatingBuffer and dropped by
     * clearAccumulatingBuffer; nothing in this class reads them back.
     */
    NSMutableData accumulatedData ;

    String firmwareID ;
    String deviceID ;
    String oemCode ;
    String registrationCode ;
    /**
     * Holds 31 spectral values; getSpectralDataFromBuffer fills it, clearSpectralData zeroes it,
     * and getLabFromSpectral converts it to L, a and b.
     */
    float spectralData[] = new float[31] ;
    /**
     * Scratch output for SpectralToLab.GetLab_D6510, which getLabFromSpectral then copies into the
     * three float fields.
     */
    SpectralToLabStructures.LAB labdata = new SpectralToLabStructures.LAB() ;
    float LMeasFloat ;
    float aMeasFloat ;
    float bMeasFloat ;
    /**
     * Set from the status reply; numMeasurements stays -1 from construction until a status reply
     * has been parsed.
     */
    int resetCause ;
    int numMeasurements ;
    boolean isGood ;
    int measurementCount ;
    /**
     * Raw 32-bit value from the last calibration reply, stored unconverted.
     */
    int lastCalDateTime ;
    /**
     * Filled from the primary header by getPrimaryHeaderDataFromBuffer and zeroed by
     * resetFandeckInfo.
     */
    int fdCount ;
    int fdHeaderSize ;
    int fdHeaderPages ;
    int fdRecords ;
    int fdRecordSize ;
    int fdFileVersion ;
    /**
     * Parallel lists with one entry per fandeck in header order, so the same index in each refers
     * to the same fandeck.
     */
    NSMutableArray fdNames ;
    NSMutableArray fdGUIDs ;
    NSMutableArray fdVersions ;
    /**
     * Byte taken from a KD search record reply.
     */
    int kdFDNameIndex ;
    String kdSearchName ;
    float LkdSearchFloat ;
    float akdSearchFloat ;
    float bkdSearchFloat ;
    /**
     * Set by getFirmwareIDFromBuffer; it decides whether the OEM reply is read with a leading
     * prefix byte.
     */
    boolean isMontBlanc ;
    String fdCreationDate ;
    String fdIlluminant ;
    /**
     * Upper bound on the fandeck count accepted from the primary header; a larger count resets all
     * fandeck info.
     */
    private static final int CRNMaxFandecks = 10 ;
    private static final int CRNMaxFandeckColors = 10000 ;

    /////////////////////////////////////////////////////////////////////////
    //
    // Initialization Methods
    //
    /////////////////////////////////////////////////////////////////////////


    public CRNSensor()
    {
        // The buffer is created first, the fields are then given placeholder values, and the
        // spectral converter is initialised on every construction.
        initBuffer() ;
        isGood = false ;
        numMeasurements = -1 ;
        resetInfo() ;
        clearSpectralData() ;
        isMontBlanc = false ;

        SpectralToLab.SpectralToLabInit() ;
    }



    /**
     * Replaces the buffer with a new empty one, discarding anything accumulated so far.
     */
    void initBuffer()
    {
        accumulatedData = NSMutableData.dataWithCapacity( MAX_RECEIVED_DATA_LENGTH ) ;
    }



    /**
     * "???" marks identity strings that have not yet been read from the instrument.
     */
    private void resetInfo()
    {
        firmwareID = "???" ;
        deviceID = "???" ;
        oemCode = "???" ;
        registrationCode = "???" ;

        resetFandeckInfo() ;
    }



    /**
     * Clears both the header values and the per-fandeck lists, so no stale fandeck data survives a
     * rejected header.
     */
    private void resetFandeckInfo()
    {
        fdCount = 0 ;
        fdHeaderSize = 0 ;
        fdHeaderPages = 0 ;
        fdRecords = 0 ;
        fdRecordSize = 0 ;
        fdFileVersion = 0 ;

        kdSearchName = "???" ;
        fdCreationDate = "???" ;
        fdIlluminant = "???" ;

        resetFandeckArrays() ;
    }



    /**
     * Creates each list on its first use and afterwards empties it in place, so the same list
     * objects are kept.
     */
    private void resetFandeckArrays()
    {
        if ( fdNames == null )
        {
            fdNames = NSMutableArray.array() ;
        }
        else
        {
            fdNames.removeAllObjects() ;
        }
        if ( fdGUIDs == null )
        {
            fdGUIDs = NSMutableArray.array() ;
        }
        else
        {
            fdGUIDs.removeAllObjects() ;
        }
        if ( fdVersions == null )
        {
            fdVersions = NSMutableArray.array() ;
        }
        else
        {
            fdVersions.removeAllObjects() ;
        }
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Buffer Manipulation
    //
    /////////////////////////////////////////////////////////////////////////

    String getStringFromData( NSData theData, NSRange theRange )
    {
        // Reads at most range.length bytes starting at range.location and stops at the first zero
        // byte, so bytes 'A','B',0,'C' with length 4 give "AB". Each byte is cast straight to
        // char, and bytes of 0x80 or more sign-extend to chars from U+FF80 up.
        String  theString = new String() ;

        int strLength = theRange.length ;
        byte[]  byteArray = theData.bytes() ;
        for ( int i=0; i<strLength; i++ )
        {
            int byteIndex = theRange.location + i ;
            if( byteArray[byteIndex] == 0 )
            {
                break ;
            }
            theString += (char)byteArray[byteIndex] ;
        }
        return( theString ) ;
    }


    /**
     * Frame layout is STX, two bytes per payload byte (high nibble first), two checksum nibbles,
     * then ETX. For payload {0x80,0x00} this gives STX,0x38,0x30,0x30,0x30, the checksum 0x80 as
     * 0x38,0x30, and ETX: eight bytes in all.
     */
    static NSData packageCommandFrom( NSData theCommand )
    {
        int i ;
        int theLenBytes = theCommand.length() ;
        // 2n+4 covers STX, two bytes per payload byte, two checksum bytes and ETX.
        NSMutableData thePackagedCmd = NSMutableData.dataWithCapacity(2*theLenBytes + 4) ;
        long theChkSum = 0 ;

        NSRange theRange = NSRange.NSMakeRange( 0, 1 ) ;

        byte byteData ;

        thePackagedCmd.appendByte( CP_STX ) ;

        for( i=0 ; i<theLenBytes ; i++ )
        {
            theRange.location = i ;
            byteData = theCommand.getByte( theRange.location ) ;

            // Bytes are signed, so 0x80 adds -128, but only the low 8 bits of the sum are sent,
            // which equals the unsigned sum mod 256.
            theChkSum += byteData ;

            // The &0xf removes the sign-extension bits that >> brings in for negative bytes.
            thePackagedCmd.appendByte((byte)((CP_UPNIB | ((byteData >> 4)&0xf))) ) ;

            thePackagedCmd.appendByte((byte)((CP_UPNIB | (byteData & 0xf))) ) ;
        }

        // Masking to 8 bits before shifting sends only the low checksum byte, whatever the size of
        // the running total.
        thePackagedCmd.appendByte( (byte)((CP_UPNIB | (((theChkSum & 0xff) >> 4)&0xf))) ) ;

        thePackagedCmd.appendByte( (byte)((CP_UPNIB | (theChkSum & 0xf))) ) ;

        thePackagedCmd.appendByte( CP_ETX ) ;

        // Returns a copy, so the builder is not handed to the caller.
        return( thePackagedCmd.copy() ) ;
    }



    /**
     * Reverses packageCommandFrom on a full frame. The payload length is derived as (length-4)/2,
     * so the 8-byte frame above decodes to 2 bytes. Returns the first failing check among start
     * byte, checksum and end byte. theBytes is written only when all checks pass and is otherwise
     * left as it was.
     */
    static CrnErrCodes dataBytesFrom( NSData packagedBytes, NSMutableData theBytes )
    {
        int i ;
        int numBytes = packagedBytes.length() ;
        int numPackagedBytes = (numBytes-4)/2 ;
        NSMutableData returnBytes = NSMutableData.dataWithCapacity( numPackagedBytes ) ;

        NSRange theRange = NSRange.NSMakeRange( 0, 1 ) ;
        theRange.location = 0 ;

        if( packagedBytes.getByte(theRange.location) != CP_STX )
        {
            return( CrnErrCodes.errIllegalStartByte ) ;
        }
        theRange.location++ ;

        byte byteData ;
        long theChkSum = 0 ;

        for( i=0 ; i<numPackagedBytes ; i++ )
        {
            // Only the low four bits of each encoded byte are used; the 0x30 prefix is not
            // checked.
            byteData = (byte)((byte)(packagedBytes.getByte( theRange.location ) & 0xf)<<4) ;
            theRange.location++ ;
            byteData |= (byte)(packagedBytes.getByte( theRange.location ) & 0xf) ;
            theChkSum += byteData ;
            returnBytes.appendByte( byteData ) ;
            theRange.location++ ;
        }

        byteData = (byte)((byte)(packagedBytes.getByte( theRange.location ) & 0xf)<<4) ;
        theRange.location++ ;
        byteData |= (byte)(packagedBytes.getByte( theRange.location ) & 0xf) ;
        // Compares the low byte of the decoded payload sum with the decoded checksum byte, which
        // matches the encoder's sum mod 256.
        if( (byte)(theChkSum & 0xff) != byteData )
        {
            return( CrnErrCodes.errBadChecksum ) ;
        }
        theRange.location++ ;

        if( packagedBytes.getByte( theRange.location ) != CP_ETX )
        {
            return( CrnErrCodes.errIllegalEndByte ) ;
        }

        // No Errors

        theBytes.setData( returnBytes ) ;

        return( CrnErrCodes.noError ) ;
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // CpPath Command Constructors
    //
    /////////////////////////////////////////////////////////////////////////


    static private NSData cmdGetCaranStatus()
    {
        // Status request: the data request ID followed by a zero sub-byte.
        NSMutableData   statusCmd = NSMutableData.data() ;

        statusCmd.appendByte( CP_MSGID_DT_DATA_REQ ) ;
        statusCmd.appendByte( (byte)0 ) ;

        return( statusCmd.copy() ) ;
    }


    public static NSData msgGetCaranStatus()
    {
        return( packageCommandFrom( cmdGetCaranStatus() ) ) ;
    }



    /**
     * Builds six bytes: the raw-measurement ID, a zero byte, then the local-time timestamp in four
     * bytes.
     */
    static private NSData cmdTakeCaranRawMeasurement()
    {
        Calendar calendar = Calendar.getInstance() ;
        int year;
        int month;
        int dayOfMonth;
        int hourOfDay ;
        int minute ;
        int second;

        year = calendar.get(Calendar.YEAR);
        month = (calendar.get( Calendar.MONTH)) + 1 ;
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) ;
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) ;
        minute = calendar.get(Calendar.MINUTE) ;
        second = calendar.get(Calendar.SECOND) ;

        // Timestamp packs year-2000 into bits 26 and up, month 1..12 at bit 22, day at bit 17,
        // hour (0..23) at bit 12, minute at bit 6 and second in bits 0..5.
        int theTime = ((year-2000)<<26) | (month<<22) | (dayOfMonth)<<17 |
            (hourOfDay)<<12 | (minute)<<6 | (second) ;

        NSMutableData   theCmd = NSMutableData.dataWithCapacity(6) ;

        theCmd.appendByte( CP_MSGID_DT_RAWMSR_W_TIMESTAMP ) ;
        theCmd.appendByte( (byte)0 ) ;
        // Timestamp bytes go out least significant first.
        byte        theTimeByte = (byte)(theTime & 0xFF) ;
        theCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        theCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        theCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        theCmd.appendByte( theTimeByte ) ;

        // Returns the builder itself rather than a copy.
        return( theCmd ) ;
    }


    public static NSData msgTakeCaranRawMeasurement()
    {
        return( packageCommandFrom( cmdTakeCaranRawMeasurement() ) ) ;
    }



    /**
     * Take measurement command followed by the configuration sub-byte.
     */
    static private NSData cmdTakeCaranMeasurement()
    {
        NSMutableData   theCmd = NSMutableData.data() ;
        theCmd.appendByte( CP_TAKEMEASCMD ) ;
        theCmd.appendByte( CP_MSGDF_DT_DATREQ_CFG ) ;

        return( theCmd.copy() ) ;
    }


    public static NSData msgTakeCaranMeasurement()
    {
        return( packageCommandFrom( cmdTakeCaranMeasurement() ) ) ;
    }



    /**
     * Lab read request: the read-measurement ID followed by a zero sub-byte.
     */
    static private NSData cmdGetCaranLabMeasurement()
    {
        NSMutableData   statusCmd = NSMutableData.data() ;

        statusCmd.appendByte( CP_MSGID_DT_READMEAS ) ;
        statusCmd.appendByte( (byte)0 ) ;

        return( statusCmd.copy() ) ;
    }


    public static NSData msgGetCaranLabMeasurement()
    {
        return( packageCommandFrom( cmdGetCaranLabMeasurement() ) ) ;
    }



    /**
     * Spectral read request: the spectral-read ID followed by a zero sub-byte.
     */
    static private NSData cmdGetCaranSpectralMeasurement()
    {
        NSMutableData   statusCmd = NSMutableData.data() ;

        statusCmd.appendByte( CP_MSGID_DT_READSPECTRALMEAS ) ;
        statusCmd.appendByte( (byte)0 ) ;

        return( statusCmd.copy() ) ;
    }


    public static NSData msgGetCaranSpectralMeasurement()
    {
        return( packageCommandFrom( cmdGetCaranSpectralMeasurement() ) ) ;
    }



    /**
     * Uses the read-with-timestamp ID with FIELD_WT_CAL as its sub-byte.
     */
    static private NSData cmdGetCalibrationWhiteMeasurement()
    {
        NSMutableData   statusCmd = NSMutableData.data() ;

        statusCmd.appendByte( CP_MSGID_DT_READMEAS_W_TIMESTAMP ) ;
        statusCmd.appendByte( FIELD_WT_CAL ) ;

        return( statusCmd.copy() ) ;
    }


    public static NSData msgGetCalibrationWhiteMeasurement()
    {
        return( packageCommandFrom( cmdGetCalibrationWhiteMeasurement() ) ) ;
    }



    /**
     * Measurement count request: the data request ID with the count sub-byte.
     */
    static private NSData cmdGetMeasurementCount()
    {
        NSMutableData   theCmd = NSMutableData.data() ;

        theCmd.appendByte( CP_MSGID_DT_DATA_REQ ) ;
        theCmd.appendByte( CP_MSGDF_DT_DATREQ_COUNT ) ;

        return( theCmd.copy() ) ;
    }


    public static NSData msgGetMeasurementCount()
    {
        return( packageCommandFrom( cmdGetMeasurementCount() ) ) ;
    }



    /**
     * Firmware ID request: the data request ID with the ID sub-byte; the reply is read by
     * getFirmwareIDFromBuffer.
     */
    static private NSData cmdGetFirmwareID()
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 2 ) ;

        theCmd.appendByte( firmwareIDByte() ) ;
        theCmd.appendByte( idRequestSubcommand() ) ;

        return( theCmd ) ;
    }



    public static NSData msgGetFirmwareID()
    {
        return( packageCommandFrom( cmdGetFirmwareID() ) ) ;
    }


    /**
     * With both switches false, this sends the raw-measurement ID, FIELD_WT_CAL, and then the same
     * four timestamp bytes, least significant first, as cmdTakeCaranRawMeasurement.
     */
    static private NSData cmdWhiteCalibration()
    {
        Calendar    calendar = Calendar.getInstance() ;
        int         theMonth ;
        int         theDate ;
        int         theHour ;
        int         theMinute ;
        int         theSecond ;
        int         theYear ;

        theYear = calendar.get(Calendar.YEAR) ;
        theMonth = (calendar.get( Calendar.MONTH)) + 1 ;
        theDate = calendar.get(Calendar.DAY_OF_MONTH) ;
        theHour = calendar.get(calendar.HOUR_OF_DAY) ;
        theMinute = calendar.get(calendar.MINUTE) ;
        theSecond = calendar.get(calendar.SECOND) ;

        // Same bit layout as the raw measurement timestamp.
        int         theTime = ((theYear-2000)<<26) | (theMonth<<22) | (theDate)<<17 |
                            (theHour)<<12 | (theMinute)<<6 | (theSecond) ;

        NSMutableData   statusCmd = NSMutableData.dataWithCapacity(6) ;

        if( WHITE_CAL_FACTORY )
        {
            statusCmd.appendByte( CP_MSGID_DT_RAWMSR_W_TIMESTAMP ) ;
            statusCmd.appendByte( FACTORY_WT_CAL ) ;
        }
        else
        {
            statusCmd.appendByte( whiteCalByte() ) ;
            statusCmd.appendByte( FIELD_WT_CAL ) ;
        }
        byte        theTimeByte = (byte)(theTime & 0xFF) ;
        statusCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        statusCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        statusCmd.appendByte( theTimeByte ) ;
        theTime >>= 8 ;
        theTimeByte = (byte)(theTime & 0xFF) ;
        statusCmd.appendByte( theTimeByte ) ;

        return( statusCmd ) ;
    }



    public static NSData msgWhiteCalibration()
    {
        return( packageCommandFrom( cmdWhiteCalibration() ) ) ;
    }


    /**
     * One ID byte plus three 4-byte floats gives the 13-byte capacity; the byte order of each
     * float is whatever appendFloat writes.
     */
    static private NSData cmdKDSearchForLAB( float L, float a, float b )
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 13 ) ;
        theCmd.appendByte( kdSearchByte() ) ;

        theCmd.appendFloat( L ) ;
        theCmd.appendFloat( a ) ;
        theCmd.appendFloat( b ) ;

        return( theCmd ) ;
    }



    public static NSData msgKDSearchForLAB( float L, float a, float b )
    {
        return( packageCommandFrom( cmdKDSearchForLAB( L, a, b ) ) ) ;
    }



    /**
     * Eight indices share a page and page numbering is offset by 4, so index 20 gives 20/8+4 = 6,
     * sent as 0x00,0x06 followed by the length bytes 1,0. The address is narrowed to a short
     * before it is split.
     */
    static private NSData cmdReadFlashPageForIndex( int index )
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 5 ) ;
        short           theRecordNumber = (short)(index / 8) ;
        short           offset = (1+3) ;
        short           offsetAddress = (short) (theRecordNumber+offset) ;

        theCmd.appendByte( readFlashMemoryByte() ) ;
        theCmd.appendByte( (byte)(offsetAddress>>8) ) ;     // MSB
        theCmd.appendByte( (byte)(offsetAddress&0xFF) ) ;   // LSB
        theCmd.appendByte( (byte)1 ) ;      // Length
        theCmd.appendByte( (byte)0 ) ;      // Length

        return( theCmd ) ;
    }



    /**
     * 1 and 2 select the first two stored indices; any other value selects the third.
     */
    public static NSData msgReadFlashPageForIndex( int which )
    {
        return( packageCommandFrom( cmdReadFlashPageForIndex(
            which == 1 ? kdSearchIndex1 : which == 2 ? kdSearchIndex2 :
                kdSearchIndex3 ) ) ) ;
    }




    /**
     * The address and length are each cut to 16 bits and sent big-endian; the offset argument does
     * not reach the payload.
     */
    static private NSData cmdReadFlashPageHeaderAtOffset( int offset, int offsetAddress, int theByteLength)
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 5 ) ;

        theCmd.appendByte( readFlashMemoryByte() ) ;
        theCmd.appendByte( (byte)((short)offsetAddress>>8) ) ;     // MSB
        theCmd.appendByte( (byte)((short)offsetAddress&0xFF) ) ;   // LSB
        theCmd.appendByte( (byte)((short)theByteLength>>8) ) ;      // MSB
        theCmd.appendByte( (byte)((short)theByteLength&0xFF) ) ;        // LSB

        return( theCmd ) ;
    }



    public static NSData msgReadFlashPageHeaderAtOffset(int offset, int offsetAddress, int theByteLength)
    {
        return packageCommandFrom(cmdReadFlashPageHeaderAtOffset(offset, offsetAddress, theByteLength)) ;
    }




    /**
     * Sends startIndex both as the address field and as the page number used to locate the data.
     * For startIndex 2 and length 256 it copies bytes 256..511 of theData. startIndex must be at
     * least 1, and theData must hold pageArrayIndex+length bytes.
     */
    static private NSData cmdWriteToFlashMemoryPage(NSMutableData theData, int startIndex, int theByteLength)
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 5+theByteLength ) ;

        theCmd.appendByte( writeToFlashMemoryPage() ) ;
        theCmd.appendByte( (byte)((short)startIndex>>8) ) ;     // MSB
        theCmd.appendByte( (byte)((short)startIndex&0xFF) ) ;   // LSB
        theCmd.appendByte( (byte)((short)theByteLength>>8) ) ;      // MSB
        theCmd.appendByte( (byte)((short)theByteLength&0xFF) ) ;        // LSB

        // Pages are 256 bytes and numbered from 1
        int pageArrayIndex = (startIndex - 1) * 256 ;
        theCmd.appendData(theData.subdataWithRange(NSRange.NSMakeRange(pageArrayIndex, theByteLength))) ;

        return( theCmd ) ;
    }



    public static NSData msgWriteToFlashMemoryPage(NSMutableData theData, int startIndex, int theByteLength)
    {
        return( packageCommandFrom( cmdWriteToFlashMemoryPage(theData, startIndex, theByteLength) ) ) ;
    }




    static private NSData cmdReadFlashPageForRecord( int index )
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 7 ) ;

        theCmd.appendByte( readFlashMemoryRecord() ) ;
        // Records are 32 bytes apart, so index 3 reads from 3*32+1024 = 1120; the address goes out
        // as a 4-byte int and the length as a short, in the order appendInt and appendShort use.
        theCmd.appendInt( index * 32 + 1024 ) ;    // starts at offset 0x400
        theCmd.appendShort( (short)32 ) ;           // Length

        return( theCmd ) ;
    }



    public static NSData msgReadFlashPageForRecord( int theRecord )
    {
        // As with msgReadFlashPageForIndex, any value other than 1 or 2 selects the third stored
        // index.
        return( packageCommandFrom( cmdReadFlashPageForRecord(
            theRecord == 1 ? kdSearchIndex1 : theRecord == 2 ? kdSearchIndex2 :
                kdSearchIndex3 ) ) ) ;
    }




    /**
     * Reads the first 32-byte record, where the write commands below place the OEM and
     * registration codes, and logs the unframed command.
     */
    static private NSData cmdReadFlashPageOEMandRegistrationCodes()
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 7 ) ;

        theCmd.appendByte( readFlashMemoryRecord() ) ;
        theCmd.appendInt( 0 ) ;     // starts at offset 0x0
        theCmd.appendShort( (short)32 ) ; // Length

        NSLog.NSLog( "theCmd: " + theCmd.toString() ) ;

        return( theCmd ) ;
    }



    public static NSData msgReadFlashPageOEMandRegistrationCodes()
    {
        return( packageCommandFrom( cmdReadFlashPageOEMandRegistrationCodes() ) ) ;
    }




    /**
     * Write header with address 0 and length 32, followed by a 32-byte block that holds the OEM
     * code at bytes 0..15 and the registration code at bytes 16..31. Both strings must be
     * non-null, because length() is called on them.
     */
    static private NSData cmdWriteFlashPageCodesWithOEMAndRegistrationCodes(
        String oemCode, String registrationCode )
    {
        int     i, toCopy ;
        NSRange theRange = new NSRange() ;

        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 17+16+4 ) ;

        theCmd.appendByte( writeToFlashMemoryPage() ) ;
        theCmd.appendByte( (byte)0 ) ;      // MSB
        theCmd.appendByte( (byte)0 ) ;  // LSB
        theCmd.appendByte( (byte)0 ) ;      // MSB
        theCmd.appendByte( (byte)32 ) ;     // LSB

        NSMutableData theOEMandRegistrationCodes = NSMutableData.dataWithCapacity( 32 ) ;

        // Pre-zeroing means a short code leaves the rest of its 16-byte slot as zeros; a
        // 5-character OEM code leaves bytes 5..15 at zero.
        for( i=0 ; i<32 ; i++ )
        {
            theOEMandRegistrationCodes.appendByte( (byte)0 ) ;
        }

        // Codes longer than 16 characters are cut so they cannot spill into the neighbouring slot.
        if( oemCode.length() > 16 )
        {
            oemCode = oemCode.substring( 0, 16 ) ;
        }
        toCopy = oemCode.length() ;
        theRange.location = 0 ;
        if( toCopy > 0 )
        {
            // Bytes come from getBytes with the platform default charset and replace toCopy
            // positions starting at offset 0.
            NSData  theNSDataStr = NSData.dataWithBytes(oemCode.getBytes()) ;
            theRange.length = theNSDataStr.length() ;
            theOEMandRegistrationCodes.replaceSubdata( NSRange.NSMakeRange(0,toCopy),
                theNSDataStr.subdataWithRange(theRange) ) ;
        }

        if( registrationCode.length() > 16 )
        {
            registrationCode = registrationCode.substring( 0, 16 ) ;
        }
        toCopy = registrationCode.length() ;
        if( toCopy > 0 )
        {
            NSData  theNSDataStr = NSData.dataWithBytes(registrationCode.getBytes()) ;
            theRange.length = theNSDataStr.length() ;
            // The registration code goes at offset 16; theRange.location is still 0 from the OEM
            // step, so the whole encoded string is taken.
            theOEMandRegistrationCodes.replaceSubdata( NSRange.NSMakeRange(16,toCopy),
                theNSDataStr.subdataWithRange(theRange) ) ;
        }

        theCmd.appendData( theOEMandRegistrationCodes ) ;

        return( theCmd ) ;
    }



    public static NSData msgWriteFlashPageCodesWithOEMAndRegistrationCodes(
        String oemCode, String registrationCode )
    {
        return( packageCommandFrom( cmdWriteFlashPageCodesWithOEMAndRegistrationCodes(
            oemCode, registrationCode ) ) ) ;
    }




    /**
     * A single-byte request with no arguments.
     */
    private static NSData cmdReadOEMandRegistrationCodes()
    {
        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 1 ) ;
        NSData          theData ;

        theCmd.appendByte( readOEMandRegistrationCodes() ) ;
        theData = theCmd ;

        return( theData ) ;
    }



    public static NSData msgReadOEMandRegistrationCodes()
    {
        NSData  theCmd = cmdReadOEMandRegistrationCodes() ;
        NSData  thePkgedCmd = packageCommandFrom( theCmd ) ;

        return( thePkgedCmd ) ;
    }




    /**
     * Builds the same 32-byte block as the flash page write, but preceded only by its own message
     * ID, with no address or length bytes.
     */
    static private NSData cmdWriteCodesWithOEMAndRegistrationCodes(
        String oemCode, String registrationCode )
    {
        int     i, toCopy ;
        NSRange theRange = new NSRange() ;

        NSMutableData   theCmd = NSMutableData.dataWithCapacity( 1+16+16 ) ;

        theCmd.appendByte( writeOEMandRegistrationCodes() ) ;

        NSMutableData theOEMandRegistrationCodes = NSMutableData.dataWithCapacity( 32 ) ;

        for( i=0 ; i<32 ; i++ )
        {
            theOEMandRegistrationCodes.appendByte( (byte)0 ) ;
        }

        if( oemCode.length() > 16 )
        {
            oemCode = oemCode.substring( 0, 16 ) ;
        }
        toCopy = oemCode.length() ;
        theRange.location = 0 ;
        if( toCopy > 0 )
        {
            NSData  theNSDataStr = NSData.dataWithBytes( oemCode.getBytes()) ;
            theRange.length = theNSDataStr.length() ;
            theOEMandRegistrationCodes.replaceSubdata( NSRange.NSMakeRange(0,toCopy),
                theNSDataStr.subdataWithRange(theRange) ) ;
        }

        if( registrationCode.length() > 16 )
        {
            registrationCode = registrationCode.substring( 0, 16 ) ;
        }
        toCopy = registrationCode.length() ;
        if( toCopy > 0 )
        {
            NSData  theNSDataStr = NSData.dataWithBytes(registrationCode.getBytes()) ;
            theRange.length = theNSDataStr.length() ;
            theOEMandRegistrationCodes.replaceSubdata( NSRange.NSMakeRange(16,toCopy),
                theNSDataStr.subdataWithRange(theRange) ) ;
        }

        theCmd.appendData( theOEMandRegistrationCodes ) ;

        return( theCmd ) ;
    }




    public static NSData msgWriteCodesWithOEMAndRegistrationCodes(
        String oemCode, String registrationCode )
    {
        return( packageCommandFrom( cmdWriteCodesWithOEMAndRegistrationCodes(
            oemCode, registrationCode ) ) ) ;
    }




    /////////////////////////////////////////////////////////////////////////
    //
    // Generate & Accumulate Data
    //
    /////////////////////////////////////////////////////////////////////////

    public void addToAccumulatingBuffer( NSData receivedData )
    {
        // Chunks are appended as received; no framing or length check is made here.
        accumulatedData.appendData( receivedData ) ;
    }



    public void clearAccumulatingBuffer()
    {
        // Empties the existing buffer in place instead of replacing it as initBuffer does.
        accumulatedData.setLength( 0 ) ;
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Data Retrieval
    //
    /////////////////////////////////////////////////////////////////////////


    boolean checkForSimpleAck( NSData receivedData )
    {
        // Treats any nonzero byte at offset 2 of the reply as success.
        byte        theSuccess = receivedData.getByte( 2 ) ;
        return( theSuccess != 0 ) ;
    }



    int checkForSimpleAckWhiteCal( NSData receivedData )
    {
        // Returns the raw byte at offset 2; because byte is signed, values of 0x80 and above come
        // back negative.
        return( receivedData.getByte( 2 ) ) ;
    }


    /**
     * Parses only when byte 0 is the status ID. Byte 1 sets isGood, which is true for any nonzero
     * value, byte 2 goes to resetCause and byte 3 to numMeasurements, and counts above 127 read as
     * negative. Any other first byte leaves the fields unchanged.
     */
    void getStatusInfoFrom( NSData receivedData )
    {
        if( receivedData != null )
        {
            NSRange theRange = new NSRange() ;
            theRange.length = 1 ;

            theRange.location = 0 ;

            if( receivedData.getByte( theRange.location ) == statusByte() )
            {
                byte        theByte ;

                theRange.location++ ;
                theByte = receivedData.getByte( theRange.location ) ;
                if( theByte == 0 )
                {
                    isGood = false ;
                }
                else
                {
                    isGood = true ;
                }
                theRange.location++ ;
                resetCause = receivedData.getByte( theRange.location ) ;
                theRange.location++ ;
                numMeasurements = receivedData.getByte( theRange.location ) ;
            }
        }
    }


    /**
     * Overwrites L, a and b with values computed from spectralData, replacing any taken from a Lab
     * reply by getLabDataFromBuffer.
     */
    void getLabFromSpectral()
    {

        SpectralToLab.GetLab_D6510(spectralData, labdata) ;

        LMeasFloat = labdata.L ;
        aMeasFloat = labdata.a ;
        bMeasFloat = labdata.b ;
    }


    /**
     * L, a and b are read as 4-byte floats at offsets 6, 10 and 14, and the flag at 18 decides
     * validity. The fields are updated even when the flag is not 1.
     */
    boolean getLabDataFromBuffer( NSData LabData )
    {
        boolean isValid = false ;

        if( LabData != null )
        {
            NSRange theRange = new NSRange() ;
            int     theLength = 4 ;

            theRange.location = 2 ;     // Start byte, label
            theRange.length = 4 ;
            // The int at offset 2 is read and its value discarded.
            LabData.getInt( theRange.location ) ;

            theRange.location = 6 ;
            theRange.length = theLength ;
            LMeasFloat = LabData.getFloat( theRange.location ) ;

            theRange.location = 10 ;
            aMeasFloat = LabData.getFloat( theRange.location ) ;

            theRange.location = 14 ;
            bMeasFloat = LabData.getFloat( theRange.location ) ;

            theRange.location = 18 ;
            theRange.length = 1 ;
            if( LabData.getByte( theRange.location ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    /**
     * The 31 floats sit 4 bytes apart from offset 6, so the last one is at 6+30*4 = 126 and the
     * flag is at 130. spectralData is overwritten even when the flag is not 1.
     */
    boolean getSpectralDataFromBuffer( NSData spectralD50 )
    {
        int     i ;
        boolean isValid = false ;

        if( spectralD50 != null )
        {
            NSRange theRange = new NSRange() ;
            theRange.location = 6 ;
            theRange.length = 4 ;
            for( i=0 ; i<31 ; i++ )
            {
                spectralData[i] = spectralD50.getFloat( theRange.location ) ;
                theRange.location += 4 ;
            }
            theRange.length = 1 ;
            // After the loop, theRange.location has reached 130, just past the last float.
            if( spectralD50.getByte( theRange.location ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    public void clearSpectralData()
    {
        int i ;
        for( i=0 ; i<31 ; i++ )
        {
            spectralData[i] = 0.0f ;
        }
    }


    /**
     * Returns the internal array itself, so writes by the caller change this sensor's data.
     */
    public float[] getSpectralData()
    {
        return( spectralData ) ;
    }



    /**
     * The firmware ID comes from bytes 1..11 and the device ID from bytes 12..21. Validity depends
     * only on the reply being non-null.
     */
    boolean getFirmwareIDFromBuffer( NSData firmwareIDD50 )
    {
        boolean isValid = false ;

        if( firmwareIDD50 != null )
        {
            NSRange theRange = new NSRange() ;
            isValid = true ;
            theRange.location = 1 ;
            theRange.length = 11 ;

            firmwareID = getStringFromData( firmwareIDD50, theRange ) ;

            theRange.location = 12 ;
            theRange.length = 10 ;
            deviceID = getStringFromData( firmwareIDD50, theRange ) ;
            // Any device ID that does not end in "3", including an empty one, sets isMontBlanc to
            // true.
            if ( deviceID.endsWith("3") )
            {
                isMontBlanc = false ;
            }
            else
            {
                isMontBlanc = true ;
            }
        }

        return( isValid ) ;
    }



    boolean getMeasurementCountDataFromBuffer( NSData measurementCountD50 )
    {
        boolean isValid = false ;

        if( measurementCountD50 != null )
        {
            // Count is an int at offset 2, and the validity flag is at offset 6.
            measurementCount = measurementCountD50.getInt( 2 ) ;
            if( measurementCountD50.getByte( 6 ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    boolean getLastCalTimeFromBuffer( NSData lastCalTimeD50 )
    {
        boolean isValid = false ;

        if( lastCalTimeD50 != null )
        {
            // The timestamp int is at offset 2, but the validity flag is at offset 42.
            lastCalDateTime = lastCalTimeD50.getInt( 2 ) ;
            if( lastCalTimeD50.getByte( 42 ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }


    boolean getKDSearchIndicesFromBuffer( NSData kdSearchIndicesD50 )
    {
        boolean isValid = false ;

        if( kdSearchIndicesD50 != null )
        {
            NSLog.NSLog( "getKDSearchIndicesFromBuffer: "+kdSearchIndicesD50.toString() ) ;
            // Each index is a short, so a value above 32767 becomes negative when widened to int.
            // Writing the static fields changes the indices for every instance.
            kdSearchIndex1 = kdSearchIndicesD50.getShort( 2 ) ;
            kdSearchIndex2 = kdSearchIndicesD50.getShort( 4 ) ;
            kdSearchIndex3 = kdSearchIndicesD50.getShort( 6 ) ;

            if( kdSearchIndicesD50.getByte( 8 ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }


    /**
     * Name at bytes 2..12, floats L, a and b at offsets 13, 17 and 21, fandeck name index at 30,
     * and validity flag at 34.
     */
    boolean getKDSearchResultsFromBufferForRecord( int which, NSData kdSearchRecordD50 )
    {
        boolean isValid = false ;

        if( kdSearchRecordD50 != null )
        {
            NSRange theRange = new NSRange() ;

            theRange.location = 2 ;
            theRange.length = 11 ;
            kdSearchName = getStringFromData( kdSearchRecordD50, theRange ) ;

            theRange.location = 13 ;
            theRange.length = PrimitiveSizes.sizeof( (float)2.0 ) ;
            LkdSearchFloat = kdSearchRecordD50.getFloat(theRange.location) ;

            theRange.location = 17 ;
            akdSearchFloat = kdSearchRecordD50.getFloat(theRange.location) ;

            theRange.location = 21 ;
            bkdSearchFloat = kdSearchRecordD50.getFloat(theRange.location) ;

            theRange.location = 30 ;
            theRange.length = 1 ;
            kdFDNameIndex = kdSearchRecordD50.getByte( theRange.location ) ;

            theRange.location = 34 ;
            theRange.length = 1 ;
            if( kdSearchRecordD50.getByte( theRange.location ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    /**
     * Reads the record count as a short at offset 12 and returns 0 for null data.
     */
    public int getNumFandeckRecordsFromData( NSMutableData readRecordData )
    {
        short       shortReturn ;

        if( readRecordData != null )
        {
            NSRange theRange = new NSRange() ;

            theRange.location = 12 ;
            theRange.length = 2 ;
            shortReturn = readRecordData.getShort( theRange.location ) ;
        }
        else
        {
            shortReturn = 0 ;
        }

        return( shortReturn ) ;
    }



    /**
     * Counterpart of getNumFandeckRecordsFromData: overwrites the same two bytes at offset 12 in
     * place.
     */
    void setNumFandeckRecordsInData( int numFandeckRecords, NSMutableData readRecordData )
    {
        if( readRecordData != null )
        {
            NSRange theRange = new NSRange() ;

            theRange.location = 12 ;
            theRange.length = 2 ;

            NSMutableData   nsdNumFanDeckRecords = NSMutableData.data() ;
            nsdNumFanDeckRecords.appendShort( (short)numFandeckRecords ) ;
            readRecordData.replaceSubdata( theRange, nsdNumFanDeckRecords ) ;
        }
    }



    public boolean getPrimaryHeaderDataFromBuffer( NSData primaryHeaderD50 )
    {
        boolean isValid = false ;

        if( primaryHeaderD50 != null )
        {
            NSRange theRange = new NSRange() ;

            theRange.location = 12 ;
            theRange.length = 1 ;
            // A count of 0 or above CRNMaxFandecks is rejected, and all fandeck info is reset.
            fdCount = primaryHeaderD50.getByte( theRange.location ) ;

            if( fdCount > CRNMaxFandecks || fdCount == 0 )
            {
                resetFandeckInfo() ;
            }
            else
            {
                int     fandeckIndex ;

                theRange.location = 2 ;
                theRange.length = 10 ;
                fdCreationDate = getStringFromData( primaryHeaderD50, theRange ) ;

                theRange.location = 13 ;
                theRange.length = 1 ;
                fdHeaderSize = primaryHeaderD50.getByte( theRange.location ) ;

                // Page count follows header bytes: up to 256 bytes is 1 page, 257..512 is 2, and
                // more is 3. A header size of 53 gives 28+53*4 = 240 bytes (1 page) for 4 fandecks
                // and 28+53*10 = 558 bytes (3 pages) for 10.
                int     headerBytes = 28+(fdHeaderSize * fdCount) ;

                fdHeaderPages = 1 ;
                if( headerBytes > 256 )
                {
                    fdHeaderPages++ ;
                }
                if( headerBytes > 512 )
                {
                    fdHeaderPages++ ;
                }

                theRange.location = 14 ;
                theRange.length = 2 ;
                fdRecords = primaryHeaderD50.getShort( theRange.location ) ;

                theRange.location = 16 ;
                theRange.length = 1 ;
                fdRecordSize = primaryHeaderD50.getByte( theRange.location ) ;
                theRange.location = 17 ;

                theRange.length = 10 ;
                fdIlluminant = getStringFromData( primaryHeaderD50, theRange ) ;

                theRange.location = 27 ;
                theRange.length = 2 ;
                fdFileVersion = primaryHeaderD50.getShort( theRange.location ) ;

                // Lists are emptied before refilling, so entries from an earlier header do not
                // remain.
                resetFandeckArrays() ;

                short   theNumFandecks = (short)fdCount ;

                // Entries are read only when the header fits one page or the buffer already holds
                // at least 512 bytes; otherwise the lists stay empty.
                if( fdHeaderPages <= 1 || primaryHeaderD50.length() >= 512 )
                {
                    for( fandeckIndex=0 ; fandeckIndex<theNumFandecks ; fandeckIndex++ )
                    {
                        // Entries use a fixed stride of 53 bytes (name 10, GUID 40, version 2, 1
                        // spare), not fdHeaderSize: name at 30+53k, GUID at 40+53k, version short
                        // at 80+53k.
                        theRange.location = 30+fandeckIndex*(10+40+2+1) ;
                        theRange.length = 10 ;
                        fdNames.addObject( getStringFromData( primaryHeaderD50, theRange ) ) ;

                        theRange.location = 40+fandeckIndex*(10+40+2+1) ;
                        theRange.length = 40 ;
                        fdGUIDs.addObject( getStringFromData( primaryHeaderD50, theRange ) ) ;

                        theRange.location = 80+fandeckIndex*(10+40+2+1) ;
                        theRange.length = 2 ;
                        fdVersions.addObject( (int)primaryHeaderD50.getShort( theRange.location ) ) ;
                    }
                }
            }

            // Validity comes from the last byte of the reply, whether the header was accepted or
            // reset.
            theRange.location = primaryHeaderD50.length()-1 ;
            theRange.length = 1 ;
            if( primaryHeaderD50.getByte( theRange.location ) == 1 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    public boolean getOEMandRegistrationCodesFromBuffer( NSData OEMandRegistrationCodes )
    {
        boolean isValid = false ;

        if( OEMandRegistrationCodes != null )
        {
            NSRange theRange = new NSRange() ;
            boolean isVC12 = false ;
            boolean gotOEM = false ;

            theRange.location = 2 ;     // Startup byte + packet type
            theRange.length = 1 ;
            // A 0xFF at offset 2 means no OEM code. On a device with isMontBlanc set, a 0 or 1
            // there is a prefix byte, 1 marking VC12, and the OEM code is read from bytes 3..17.
            // Otherwise the code fills bytes 2..17.
            byte    theOEM = OEMandRegistrationCodes.getByte( theRange.location ) ;
            if( theOEM == (byte)0xFF )
            {
                oemCode = "" ;
            }
            else if( isMontBlanc && (theOEM == ((byte)0x00) || theOEM == ((byte)0x01)) )
            {
                gotOEM = true ;

                if( theOEM == ((byte)0x01) )
                {
                    isVC12 = true ;
                }
                theRange.location++ ;
                if( OEMandRegistrationCodes.getByte( theRange.location ) == (byte)0xFF )
                {
                    oemCode = "" ;
                }
                else
                {
                    // theRange.location is now 3, so the 15 bytes read are 3..17, ending where the
                    // 16-byte case ends.
                    theRange.length = 15 ;
                    oemCode = getStringFromData( OEMandRegistrationCodes, theRange ) ;
                }
            }
            else
            {
                theRange.length = 16 ;
                oemCode = getStringFromData( OEMandRegistrationCodes, theRange ) ;
            }

            theRange.location = 18 ;
            theRange.length = 1 ;

            // A 0xFF at offset 18 means no registration code; otherwise bytes 18..33 are read.
            if( OEMandRegistrationCodes.getByte( theRange.location ) == (byte)0xFF )
            {
                registrationCode = "" ;
            }
            else
            {
                theRange.length = 16 ;
                registrationCode = getStringFromData( OEMandRegistrationCodes, theRange ) ;
            }

            theRange.location = 34 ;
            theRange.length = 1 ;
            theOEM = OEMandRegistrationCodes.getByte( theRange.location ) ;

            // With a prefix byte, validity is whether that prefix was 1; otherwise it is the flag
            // at offset 34.
            if( gotOEM )
            {
                isValid = isVC12 ;
            }
            else if( theOEM == 0x01 )
            {
                isValid = true ;
            }
        }

        return( isValid ) ;
    }



    /**
     * Result codes returned by dataBytesFrom.
     */
    public enum CrnErrCodes
    {
        noError,
        errIllegalStartByte,
        errIllegalEndByte,
        errBadChecksum
    } ;



    public static byte startByte()
    {
        return( CP_STX ) ;
    }



    public static byte endByte()
    {
        return( CP_ETX ) ;
    }



    public static byte statusByte()
    {
        return( CP_STATUSDATA ) ;
    }



    public static byte clrByte()
    {
        return( CP_DATACLR ) ;
    }


    public static byte ackByte()
    {
        return( CP_ACKDATA ) ;
    }


    public static byte ackFirmwareByte()
    {
        return( CP_ACKFIRMWAREDATA ) ;
    }


    public static byte measByte()
    {
        return( CP_MEASDATA ) ;
    }


    public static byte buttonByte()
    {
        return( CP_MEASBUT ) ;
    }


    public static byte takeRawMeasurementByte()
    {
        return( CP_MSGID_DT_RAWMSR_W_TIMESTAMP ) ;
    }


    public static byte readFlashMemoryByte()
    {
        return( CP_MSGID_DT_READ_BYTES ) ;
    }


    public static byte readFlashMemoryRecord()
    {
        return( CP_MSGID_DT_READ_BYTES_RECORDS ) ;
    }


    public static byte writeToFlashMemoryPage()
    {
        return( CP_MSGID_DT_WRITE_BYTES ) ;
    }


    public static byte readOEMandRegistrationCodes()
    {
        return( CP_MSGID_UT_READ_OEM_AND_REG_CODES ) ;
    }


    public static byte writeOEMandRegistrationCodes()
    {
        return( CP_MSGID_UT_WRITE_OEM_AND_REG_CODES ) ;
    }


    public static byte takeLabMeasurementByte()
    {
        return( CP_TAKEMEASCMD ) ;
    }


    /**
     * While USE_SWITCHABLE_ILLUMINANT is false, this returns the raw-measurement-with-timestamp ID
     * used by cmdWhiteCalibration.
     */
    public static byte whiteCalByte()
    {
        if ( USE_SWITCHABLE_ILLUMINANT )
        {
            return( CP_MSGID_DT_READMEAS_W_TIMESTAMP ) ;
        }
        else
        {
            return( CP_MSGID_DT_RAWMSR_W_TIMESTAMP ) ;
        }
    }


    public static byte fieldWhiteByte()
    {
        return( FIELD_WT_CAL ) ;
    }


    public static byte lastCalDateTimeByte()
    {
        if ( USE_SWITCHABLE_ILLUMINANT )
        {
            return( CP_MSGID_DT_READMEAS_W_TIMESTAMP ) ;
        }
        else
        {
            return( CP_MSGID_DT_READMEAS_W_TIMESTAMP ) ;
        }
    }


    public static byte kdSearchByte()
    {
        return( CP_MSGID_DT_KDSEARCH ) ;
    }



    public static byte spectralDataByte()
    {
        return( CP_MSGID_DT_READSPECTRALMEAS ) ;
    }


    public static byte labDataByte()
    {
        return( CP_MSGID_DT_READMEAS ) ;
    }


    /**
     * Shares its ID with measurementCountByte; the sub-byte that follows tells the two requests
     * apart.
     */
    public static byte firmwareIDByte()
    {
        return( CP_MSGID_DT_DATA_REQ ) ;
    }


    public static byte idRequestSubcommand()
    {
        return( CP_MSGDF_DT_DATREQ_ID ) ;
    }


    /**
     * Same value as the ID sub-byte CP_MSGDF_DT_DATREQ_ID.
     */
    public static byte firmwareRequestSubcommand()
    {
        return( (byte)0x01 ) ;
    }


    public static byte measurementCountByte()
    {
        return( CP_MSGID_DT_DATA_REQ ) ;
    }


    /**
     * Sub-byte sent after the take measurement command in cmdTakeCaranMeasurement.
     */
    public static byte configRequestSubcommand()
    {
        return( CP_MSGDF_DT_DATREQ_CFG ) ;
    }
}
