// Stand-in for OpenExternalMapAppUtils (com.cretin.www.externalmaputilslibrary): hands the destination to an installed map app by a geo: link.
package com.cretin.www.externalmaputilslibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class OpenExternalMapAppUtils {

    public static void openMapNavi(Activity activity, String longitude, String latitude, String name, String address, String appName) {
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(name == null ? "" : name) + ")");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可用的地图应用", Toast.LENGTH_SHORT).show();
        }
    }
}
