/*
 * Passes straight through to Toast.makeText; the caller still has to call show on the result.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.widget.Toast;

// Builds toasts for ToastUtility.
public class ToastCompat {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
