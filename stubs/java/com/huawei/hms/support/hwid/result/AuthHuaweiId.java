// Stand-in for AuthHuaweiId (com.huawei.hms.support.hwid.result): a signed-in account; sign-in always fails, so none is made.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {

    private String unionId, openId, displayName, avatarUriString, idToken;

    public String getUnionId() {
        return unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }

    public String getIdToken() {
        return idToken;
    }
}
