// Stand-in for Marker (com.baidu.mapapi.map): a marker on the map with its extra data.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Marker {

    private final Bundle extraInfo;

    Marker(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
