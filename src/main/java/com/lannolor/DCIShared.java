/*
 * Holds one process-wide instance that keeps the application context, and offers static helpers
 * that run work on the main thread, either now or after a delay.
 */
package com.lannolor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Library-wide state (the application context) and main-thread helpers.
 */
class DCIShared {
    private static final DCIShared sharedInstance = new DCIShared();

    private Context applicationContext;

    static DCIShared shared() {
        return sharedInstance;
    }

    void setApplicationContext(Context context) {
        applicationContext = context;
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    // Runs at once when already on the main thread, otherwise posts to it.
    static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    static void performAfterDelay(Runnable runnable, float seconds) {
        // Seconds become whole milliseconds by truncation, so 0.0015 s gives 1 ms and anything
        // under 1 ms runs with no delay.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, (long) (seconds * 1000));
    }
}
