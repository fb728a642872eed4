// Stand-in for AGConnectInstance (com.huawei.agconnect): plain; initialize() makes the instance.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {

    private static AGConnectInstance instance;

    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new AGConnectInstance();
    }
}
