// Stand-in for AGConnectAppMessaging (com.huawei.agconnect.appmessaging): plain; no in-app message arrives.
package com.huawei.agconnect.appmessaging;

import com.huawei.agconnect.appmessaging.model.AppMessage;

public class AGConnectAppMessaging {

    public interface OnClickListener {
        void onMessageClick(AppMessage message, String action);
    }

    private static final AGConnectAppMessaging INSTANCE = new AGConnectAppMessaging();

    public static AGConnectAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setFetchMessageEnable(boolean enable) {
    }

    public void setDisplayEnable(boolean enable) {
    }

    public void trigger(String event) {
    }

    /**
     * The listener is dropped here; the real SDK calls it when a message is clicked.
     */
    public void addOnClickListener(OnClickListener listener) {
    }
}
