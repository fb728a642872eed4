/*
 * Byte container whose factories copy the input, with null giving empty data. Reads return fresh
 * copies or decode little-endian numbers, and toString renders uppercase hex.
 */
package com.lannolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * class NSData
 * mimics iOS NSData in a limited way
 * internally based on simple byte array
 */

class NSData {
    protected byte _bytes[];

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the internal array itself, so writes to it change this object.
     */
    protected byte[] bytesNoCopy() {
        return _bytes;
    }
    protected void setBytes(byte bb[]) {

        if (bb != null) {
            _bytes = new byte[bb.length];

            System.arraycopy(bb, 0, _bytes, 0, bb.length);
        } else {
            _bytes = new byte[0];
        }
    }

    NSData() {
        setBytes(null);
    }

    public static NSData data() {
        NSData aData = dataWithBytes(null);
        return aData;
    }

    public static NSData dataWithBytes(byte[] bytes) {
        NSData aData = new NSData();
        aData.setBytes(bytes);
        return aData;
    }
    public static NSData dataWithData(NSData that) {
        return NSData.dataWithBytes( that.bytes() );
    }

    public String toString()
    {
        // Two hex digits per byte, high nibble first: bytes 0x0A and 0xFF render as 0AFF.
        char[] hexChars = new char[_bytes.length * 2]; int v;
        for ( int j = 0; j< _bytes.length; j++ )
        {
            v = _bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String( hexChars );
    }

    public byte[] bytes() {
        return bytes(0, _bytes.length);
    }

    /**
     * Copies len bytes starting at start; a range past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] bytes(int start, int len) {
        byte[] read = new byte[len];
        for (int i = 0; i < len; i++) {
            read[i] = _bytes[start++];
        }
        return read;
    }

    public NSData subdataWithRange(NSRange range) {
        return NSData.dataWithBytes(bytes(range.location,range.length));
    }

    /**
     * Returns the signed byte, so 0xFF reads as -1.
     */
    public byte getByte(int offset) {
        return _bytes[offset];
    }

    /** reads little-endian (intel-style) bytes */
    public short getShort(int offset) {
        // Byte 0x34 at offset and 0x12 after it read as 0x1234.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[offset]);
        bb.put(_bytes[offset+1]);
        return bb.getShort(0);
    }

    /** reads little-endian (intel-style) bytes */
    public int getInt(int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[offset]);
        bb.put(_bytes[offset+1]);
        bb.put(_bytes[offset+2]);
        bb.put(_bytes[offset+3]);
        return bb.getInt(0);
    }

    /** reads little-endian (intel-style) bytes */
    public float getFloat(int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[offset]);
        bb.put(_bytes[offset+1]);
        bb.put(_bytes[offset+2]);
        bb.put(_bytes[offset+3]);
        return bb.getFloat(0);
    }

    public int length() {
        return _bytes.length;
    }
}
