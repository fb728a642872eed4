// Stand-in for HuaweiIdAuthService (com.huawei.hms.support.hwid.service): plain; there is no sign-in screen, so no intent.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public class HuaweiIdAuthService {
    public Intent getSignInIntent() {
        // Null here; the real service returns the sign-in intent.
        return null;
    }
}
