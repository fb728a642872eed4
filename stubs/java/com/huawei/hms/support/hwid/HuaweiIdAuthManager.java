// Stand-in for HuaweiIdAuthManager (com.huawei.hms.support.hwid): plain; sign-in is unavailable and reports failure.
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {

    public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService();
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        // Fails for every intent here; the real method parses the sign-in result from it.
        return Task.failed(new Exception("Huawei ID sign-in is not available"));
    }
}
