/*
 * Byte container backed by the protected _bytes array, which subclasses replace through setBytes.
 * setBytes stores a copy of its input, or an empty array for null. bytes() and bytes(from, length)
 * hand out new arrays, while bytesNoCopy returns the internal one. The numeric getters decode
 * little-endian values at a byte offset, and toString renders the contents as uppercase hex.
 */
package com.smart.android.smartcolor.canran;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements Objective-C NSData
 */
@SuppressWarnings("CharsetObjectCanBeUsed")
class NSData {
    protected byte[] _bytes;

    protected byte[] bytesNoCopy() {
        return _bytes;
    }

    /**
     * The constructor passes null, so _bytes starts as an empty array rather than null.
     */
    protected void setBytes(@Nullable byte[] bytes) {

        if (bytes != null) {
            // same size
            this._bytes = new byte[bytes.length];
            // putt it in
            System.arraycopy(bytes, 0, _bytes, 0, bytes.length);
        }
        else {
            _bytes = new byte[0];
        }

    }
    NSData() {
        setBytes(null);
    }

    @NonNull
    public static NSData data() {
        return dataWithBytes(null);
    }

    @NonNull
    @SuppressWarnings("WeakerAccess")
    public static NSData dataWithBytes(@Nullable byte[] bytes) {
        NSData result = new NSData();
        result.setBytes(bytes);
        return result;
    }

    @NonNull
    public static NSData dataWithData(@NonNull NSData d) {
        return dataWithBytes(d.bytes());
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF keeps
     * negative bytes in the 0 to 255 table range, e.g. (byte) 0xA0 gives "A0".
     */
    public String toString() {
        char[] hexChars = new char[_bytes.length * 2];
        for ( int j = 0; j < _bytes.length; j++ ) {
            int v = _bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @NonNull
    public byte[] bytes() {
        return bytes(0, _bytes.length);
    }

    @NonNull
    public byte[] bytes(int from, int length) {
        byte[] rv = new byte[length];

        for (int i = 0; i< length; ++i) {
            rv[i] = _bytes[from];
            ++from;
        }
        return rv;
    }

    @NonNull
    public NSData subdataWithRange(@NonNull NSRange range) {
        byte[] bytes = bytes(range.location, range.length);
        return dataWithBytes(bytes);
    }

    public byte getByte(int at) {
        return _bytes[at];
    }

    /**
     * The byte at at is the least significant one, so 0x34 followed by 0x12 yields 0x1234.
     */
    public short getShort(int at) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[at]);
        bb.put(_bytes[at + 1]);
        return bb.getShort(0);
    }
    public int getInt(int at) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[at]);
        bb.put(_bytes[at + 1]);
        bb.put(_bytes[at + 2]);
        bb.put(_bytes[at + 3]);
        return bb.getInt(0);
    }

    /**
     * Reads the same little-endian layout that NSMutableData.appendFloat writes.
     */
    public float getFloat(int at) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[at]);
        bb.put(_bytes[at + 1]);
        bb.put(_bytes[at + 2]);
        bb.put(_bytes[at + 3]);
        return bb.getFloat(0);
    }

    public int length() {
        return _bytes.length;
    }
}
