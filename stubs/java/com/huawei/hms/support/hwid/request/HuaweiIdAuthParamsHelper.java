// Stand-in for HuaweiIdAuthParamsHelper (com.huawei.hms.support.hwid.request): plain builder of sign-in parameters.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParamsHelper {

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
    }

    /**
     * Sets nothing here; the real helper requests an ID token.
     */
    public HuaweiIdAuthParamsHelper setIdToken() {
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams();
    }
}
