// Stand-in for HiAnalyticsInstance (com.huawei.hms.analytics): plain; events are dropped.
package com.huawei.hms.analytics;

import android.os.Bundle;

public class HiAnalyticsInstance {
    /**
     * Dropped here; the real instance reports the event.
     */
    public void onEvent(String name, Bundle params) {
    }
}
