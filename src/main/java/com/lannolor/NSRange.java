/*
 * Mutable location and length pair, zero by default; NSMakeRange fills one in, and the data
 * classes read its fields directly.
 */
package com.lannolor;

/**
 * TODO implement
 */
@SuppressWarnings("WeakerAccess")
class NSRange {
    public int location = 0;
    public int length = 0;

    public NSRange() {
    }

    public static NSRange NSMakeRange(int location, int length) {
        NSRange ret = new NSRange();
        ret.location = location;
        ret.length = length;
        return ret;
    }
}
