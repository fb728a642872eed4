// Stand-in for APMS's BitmapFactoryInstrumentation (com.huawei.agconnect.apms.instrument): decodes through BitmapFactory.
package com.huawei.agconnect.apms.instrument;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapFactoryInstrumentation {
    public static Bitmap decodeStream(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }
}
