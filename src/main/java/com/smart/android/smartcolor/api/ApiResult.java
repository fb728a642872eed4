/*
 * Plain holder that ApiUtils fills for each request and hands to the callbacks.
 */
package com.smart.android.smartcolor.api;

/** Server reply: Errno 0 = ok, Errmsg the reason, Data the JSON text of the reply's Data. */
public class ApiResult {
    public int Errno;
    public String Errmsg;
    public String Data;
}
