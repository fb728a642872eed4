// Stand-in for AGConnectAppLinking (com.huawei.agconnect.applinking): the deep link is the data URI the activity was started with.
package com.huawei.agconnect.applinking;

import android.app.Activity;
import android.net.Uri;

import com.huawei.hmf.tasks.Task;

public class AGConnectAppLinking {

    private static final AGConnectAppLinking INSTANCE = new AGConnectAppLinking();

    public static AGConnectAppLinking getInstance() {
        return INSTANCE;
    }

    public Task<ResolvedLinkData> getAppLinking(Activity activity) {
        // The intent's data URI is used as the deep link; the real SDK resolves the link through
        // its service.
        Uri data = activity.getIntent() == null ? null : activity.getIntent().getData();
        return Task.succeeded(data == null ? null : new ResolvedLinkData(data));
    }
}
