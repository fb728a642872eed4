// Stand-in for AGConnectConfig (com.huawei.agconnect.remoteconfig): plain; there is no remote config server, so fetch() fails.
package com.huawei.agconnect.remoteconfig;

import com.huawei.hmf.tasks.Task;

public class AGConnectConfig {

    private static final AGConnectConfig INSTANCE = new AGConnectConfig();

    public static AGConnectConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the XML defaults, which the real SDK loads for getValueAsString.
     */
    public void applyDefault(int xmlResId) {
    }

    public Task<ConfigValues> fetch(long intervalSeconds) {
        return Task.failed(new Exception("no remote config service"));
    }

    public void apply(ConfigValues values) {
    }

    public String getValueAsString(String key) {
        return "";
    }
}
