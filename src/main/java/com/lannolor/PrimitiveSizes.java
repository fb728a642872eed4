/*
 * C-style sizeof for primitives, taken as each wrapper's bit SIZE divided by eight; the argument's
 * value is never read.
 */
package com.lannolor;

class PrimitiveSizes {

    public static int sizeof(double x) {
        return Double.SIZE / 8;
    }

    public static int sizeof(float x) {
        return Float.SIZE / 8;
    }

    public static int sizeof(short x) {
        return Short.SIZE / 8;
    }

    public static int sizeof(byte x) {
        return Byte.SIZE / 8;
    }
}
