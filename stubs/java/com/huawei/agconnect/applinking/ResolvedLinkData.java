// Stand-in for ResolvedLinkData (com.huawei.agconnect.applinking): a resolved deep link.
package com.huawei.agconnect.applinking;

import android.net.Uri;

public class ResolvedLinkData {

    private final Uri deepLink;

    ResolvedLinkData(Uri deepLink) {
        this.deepLink = deepLink;
    }

    public Uri getDeepLink() {
        return deepLink;
    }
}
