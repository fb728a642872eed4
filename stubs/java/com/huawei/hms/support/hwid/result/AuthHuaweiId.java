// Stand-in for AuthHuaweiId (com.huawei.hms.support.hwid.result): a signed-in account; sign-in always fails, so none is made.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {

    private String unionId;

    public String getUnionId() {
        return unionId;
    }
}
