// Stand-in for APMS (com.huawei.agconnect.apms): plain; performance data is not collected.
package com.huawei.agconnect.apms;

public class APMS {

    private static final APMS INSTANCE = new APMS();

    public static APMS getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here; the real APMS turns performance data collection on or off.
     */
    public void enableCollection(boolean enable) {
    }
}
