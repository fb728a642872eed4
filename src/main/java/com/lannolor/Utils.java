/*
 * C-style array helpers: memcpy copies from index 0, capped at the source length; memset fills the
 * whole array; and allocateArray builds a typed array filled with default-constructed instances.
 */
package com.lannolor;

import java.lang.reflect.Array;
import java.util.Arrays;

@SuppressWarnings("ALL")
class Utils {

    public static void memcpy(byte[] dest, byte[] source, int size) {

        System.arraycopy(source, 0, dest, 0, (size > source.length ? source.length : size));
    }

    public static void memset(byte[] b, byte value) {
        Arrays.fill(b, value);
    }

    /**
     * If any instantiation fails, the stack trace is printed and the array is returned early, with
     * the remaining slots left null.
     */
    public static <T extends Object> T[] allocateArray(Class<T> selection, int length) {
        final T[] ar = (T[]) Array.newInstance(selection, length);
        for (int i=0; i<length; i++) {
            try {
                ar[i] = selection.newInstance();
            } catch (final Exception e) {
                e.printStackTrace();
                return ar;
            }
        }
        return ar;
    }
}
