/*
 * Growable byte buffer over the inherited _bytes array. Every append goes through appendBytes,
 * which first grows the array with setLength and then writes the new bytes at the old end. The
 * numeric appends encode their value little-endian with ByteBuffer before appending it.
 * replaceSubdata and setData instead build a whole new array and store it through setBytes.
 */
package com.lannolor;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements Objective-C NSMutableData
 */

class NSMutableData extends NSData {

    public static NSMutableData data() {
        return new NSMutableData();
    }

    /**
     * The requested capacity is ignored and an empty buffer is returned.
     */
    public static NSMutableData dataWithCapacity(int length) {
        return data();
    }

    public NSData copy() {
        return NSData.dataWithData(this);
    }

    public void appendByte(byte value) {
        appendBytes(new byte[] { value });
    }
    public void appendData(NSData that) {
        appendBytes(that.bytes());
    }

    /**
     * Always allocates a fresh array: shrinking truncates, and growing keeps the old bytes and
     * zero-fills the rest, e.g. 3 bytes resized to 5 copies 3 and leaves the last 2 as zero.
     */
    public void setLength(int newLength) {
        byte[] newBytes = new byte[newLength];
        int copyLen;

        if (newLength > _bytes.length) {
            copyLen = _bytes.length;
        } else {
            copyLen = newLength;
        }

        System.arraycopy(_bytes, 0, newBytes, 0, copyLen);

        _bytes = newBytes;
    }

    public void setData(NSData data) {
        byte[] bytes = data.bytes();
        setBytes(bytes);
    }

    /**
     * Depends on setLength keeping the old contents; with 4 existing bytes and 2 appended, the
     * length becomes 6 and the new bytes land at indexes 4 and 5.
     */
    public void appendBytes(byte[] bytes) {
        int existingSize = this._bytes.length;
        setLength(existingSize + bytes.length);
        System.arraycopy(bytes, 0, this._bytes, existingSize, bytes.length);
    }

    public void dbgAppendLong(long x) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(x);
        byte[] bytes = bb.array();
        appendBytes(bytes);
    }
    /**
     * Little-endian, so appendInt(1) appends 01 00 00 00, the layout that NSData.getInt reads
     * back.
     */
    public void appendInt(int x) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(x);
        byte[] bytes = bb.array();
        appendBytes(bytes);
    }
    public void appendShort(short x) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(x);
        byte[] bytes = bb.array();
        appendBytes(bytes);
    }
    public void appendFloat(float v) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putFloat(v);
        byte[] bytes = bb.array();
        appendBytes(bytes);
    }

    /**
     * The range must lie within the current bytes. The new length is the old length minus
     * range.length plus newData.length(); e.g. 10 bytes, range (2,3) and 1 new byte give 2 + 5 + 1
     * = 8, with the tail copied from index 5 to index 3.
     */
    public void replaceSubdata(NSRange range, @NonNull NSData newData) {
        int start = range.location;
        int replaceLen = range.length;
        int sizeAfter = this._bytes.length - range.location - range.length;

        byte[] newBytes = new byte[start + sizeAfter + newData.length()];

        // copy lead
        for (int b = 0; b < start; ++b) {
            newBytes[b] = this._bytes[b];
        }

        // copy replacement data
        for (int nd = 0; nd < newData.length(); ++nd) {
            newBytes[nd + start] = newData.getByte(nd);
        }

        // copy tail
        for (int tb=0; tb < sizeAfter; ++tb) {
            newBytes[tb + start + newData.length()] = this._bytes[tb + start + replaceLen];
        }

        setBytes(newBytes);
    }
}
