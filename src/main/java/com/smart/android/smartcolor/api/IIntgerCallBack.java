/*
 * Callback pair: an int on success, or an error message on failure.
 */
package com.smart.android.smartcolor.api;

/** Result of a job that yields an int. */
public interface IIntgerCallBack {
    void success(int value);

    void failure(String error);
}
