/*
 * Shows centered toasts from any thread by posting the work to the main looper with a 50 ms delay.
 * Each toast is built with ToastCompat.makeText on the application instance.
 */
package com.smart.android.smartcolor.modules;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.smart.android.smartcolor.MyApp;

public class ToastUtility {
    /**
     * True only on the thread that owns the main looper. showLong and showShort post to that
     * looper whatever this returns.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void showLong(final String msg) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast toast = ToastCompat.makeText(MyApp.getInstance(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }, 50);

    }

    public static void showShort(final String msg) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast toast = ToastCompat.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }, 50);
    }


}
