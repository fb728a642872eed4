/*
 * Holds the fixed field lengths and record classes for a binary color-library layout. Each storage
 * class serializes itself with getBytes, appending its fields in declaration order into an
 * NSMutableData with multi-byte numbers in little-endian order. Each one also reports its expected
 * byte count through a static sizeof. FandeckColorLocal and FandeckLocal are in-memory holders
 * whose toZero resets their values.
 */
package com.lannolor;

import java.util.Arrays;

class StorageStructures {

    final static byte LIBRARY_NAME_LENGTH   = 10;
    final static byte UNIQUE_ID_LENGTH      = 40;

    final static byte CREATION_DATE_LENGTH = 10;
    final static byte ILLUMINANT_NAME_LENGTH = 10;
    /**
     * Three DEVICE_PAGE_SIZE units, 768 bytes.
     */
    final static short AGGREGATED_HEADER_SIZE = 256 * 3;
    final static short DEVICE_PAGE_SIZE = 256;

    final static byte COLORNAME_LENGTH = 11;

    public static class storageKDTreeRecord {
        byte[] name = new byte[StorageStructures.COLORNAME_LENGTH];

        /// Location in color space
        float[] point = new float[3];

        /// Cached left subtree index
        short leftIndex;

        /// Cached right subtree index
        short rightIndex;

        /// Cached tree dim
        byte dim;

        /// Fandeck id
        byte fandeckId;

        short reserved;

        /// checksum
        byte checksum;

        /// Memcpy me
        void setAsCopyOf(storageKDTreeRecord that) {
            Utils.memcpy(this.name, that.name, StorageStructures.COLORNAME_LENGTH);
            this.point[0] = that.point[0];
            this.point[1] = that.point[1];
            this.point[2] = that.point[2];
            this.leftIndex = that.leftIndex;
            this.rightIndex = that.rightIndex;
            this.dim = that.dim;
            this.fandeckId = that.fandeckId;
            this.reserved = that.reserved;
            this.checksum = that.checksum;
        }

        /**
         * Serialized size is 11 + 3*4 + 2 + 2 + 1 + 1 + 2 + 1 = 32 bytes, provided name still has
         * its default 11 bytes.
         */
        public byte[] getBytes() {
            NSMutableData outputData = NSMutableData.data();
            outputData.appendBytes(name);
            outputData.appendFloat(point[0]);
            outputData.appendFloat(point[1]);
            outputData.appendFloat(point[2]);
            outputData.appendShort(leftIndex);
            outputData.appendShort(rightIndex);
            outputData.appendByte(dim);
            outputData.appendByte(fandeckId);
            outputData.appendShort(reserved);
            outputData.appendByte(checksum);
            return outputData.bytes();
        }

        /**
         * Groups the same 32 bytes: name, three floats, two shorts, dim plus fandeckId, reserved,
         * and checksum.
         */
        public static int sizeof() {
            return 11 + 12 + 4 + 2 + 2 + 1;
        }
    }

    static final byte CFG_CHKSUM_XOR    = (byte) -91;
    public static class storageFandeckdHeader {
        byte internalId;
        byte[] libraryName = new byte[StorageStructures.LIBRARY_NAME_LENGTH];
        byte[] uniqueID = new byte[StorageStructures.UNIQUE_ID_LENGTH];
        short fandeckversion;

        /**
         * 1 + 10 + 40 + 2 = 53 bytes, matching sizeof when both arrays keep their default lengths.
         */
        public byte[] getBytes() {
            NSMutableData outputData = NSMutableData.data();
            outputData.appendByte(internalId);
            outputData.appendBytes(libraryName);
            outputData.appendBytes(uniqueID);
            outputData.appendShort(fandeckversion);

            return outputData.bytes();
        }

        public static int sizeof() {

            return 1 + LIBRARY_NAME_LENGTH + UNIQUE_ID_LENGTH + 2;
        }
    }


    public static class storageAggregateHeaderHeader {
        byte[] creationDate = new byte[StorageStructures.CREATION_DATE_LENGTH];
        byte numberOfFandecks;
        byte fandeckHeaderSize;
        short numberOfRecords;
        byte recordSize;
        byte[] illuminant = new byte[StorageStructures.ILLUMINANT_NAME_LENGTH];
        short fileversion;

        /**
         * 10 + 1 + 1 + 2 + 1 + 10 + 2 = 27 bytes, matching sizeof.
         */
        public byte[] getBytes() {
            NSMutableData outpuData = NSMutableData.data();
            outpuData.appendBytes(creationDate);
            outpuData.appendByte(numberOfFandecks);
            outpuData.appendByte(fandeckHeaderSize);
            outpuData.appendShort(numberOfRecords);
            outpuData.appendByte(recordSize);
            outpuData.appendBytes(illuminant);
            outpuData.appendShort(fileversion);
            return outpuData.bytes();
        }

        public static int sizeof() {
            return CREATION_DATE_LENGTH + 1 + 1 + 2 + 1 + ILLUMINANT_NAME_LENGTH + 2;
        }
    }
    public static class FandeckColorLocal {
        byte[] name = new byte[StorageStructures.COLORNAME_LENGTH];
        float L;
        float a;
        float b;

        /**
         * Zero-fills the existing name array instead of replacing it.
         */
        public void toZero() {
            Arrays.fill(name, (byte) 0);
            L = a = b = 0;
        }
    }

    public static class FandeckLocal {
        byte[] libName = new byte[StorageStructures.LIBRARY_NAME_LENGTH];
        byte[] GUID = new byte[StorageStructures.UNIQUE_ID_LENGTH];
        short version;
        short numColors;
        FandeckColorLocal[] fandeckColors;

        /**
         * The color array reference is set to null rather than cleared entry by entry, so it must
         * be allocated again before any colors are stored.
         */
        public void toZero() {
            Arrays.fill(libName, (byte) 0);
            Arrays.fill(GUID, (byte) 0);
            version = 0;
            numColors = 0;
            fandeckColors = null;
        }
    }
}
