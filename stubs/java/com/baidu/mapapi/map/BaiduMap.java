// Stand-in for BaiduMap (com.baidu.mapapi.map): plain; takes the map state and overlays and draws nothing.
package com.baidu.mapapi.map;

import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapStatus(MapStatusUpdate update) {
    }

    public void addOverlay(OverlayOptions options) {
    }

    public void addOverlays(List<OverlayOptions> options) {
    }

    public void clear() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }
}
