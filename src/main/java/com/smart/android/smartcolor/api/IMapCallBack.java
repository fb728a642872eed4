/*
 * Callback pair: a map, possibly null, on success, or an error message on failure.
 */
package com.smart.android.smartcolor.api;

import java.util.Map;

/** Result of a job that yields a map (or null). */
public interface IMapCallBack {
    void success(Map map);

    void failure(String error);
}
