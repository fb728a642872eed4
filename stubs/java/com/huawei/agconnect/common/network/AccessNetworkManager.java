// Stand-in for AccessNetworkManager (com.huawei.agconnect.common.network): plain; the SDK stand-ins use no network.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {

    private static final AccessNetworkManager INSTANCE = new AccessNetworkManager();

    public static AccessNetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here; in the real SDK this allows or blocks network access.
     */
    public void setAccessNetwork(boolean access) {
    }
}
