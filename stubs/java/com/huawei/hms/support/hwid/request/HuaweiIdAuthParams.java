// Stand-in for HuaweiIdAuthParams (com.huawei.hms.support.hwid.request): plain sign-in parameters.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams();
}
