/*
 * Sets the launcher icon's badge number by calling a launcher content provider with the app's
 * package, its launch activity class and the count.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Sets the number on the app's launcher icon through the Huawei launcher's badge provider.
public class BadgeUtils {
    public static void setCount(int count, Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Without a launch activity there is no class name to send, so nothing is sent.
            if (launch == null || launch.getComponent() == null) return;
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", launch.getComponent().getClassName());
            bundle.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, bundle);
        } catch (Exception e) {
            Utility.mylog("setCount: " + e.getMessage());
        }
    }
}
