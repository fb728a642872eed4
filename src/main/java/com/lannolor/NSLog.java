/*
 * Sends a message to the Android debug log under the tag NSLog.
 */
package com.lannolor;

import android.util.Log;

/**
 * Stands in for the Objective-C NSLog call: writes to the Android log.
 */
class NSLog {
    static void NSLog(String message) {
        Log.d("NSLog", message);
    }
}
