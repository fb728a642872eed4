// Stand-in for BaiduMap (com.baidu.mapapi.map): draws no map; each marker is a label (title, place) set off from the centre as on a Mercator map; a tap on it reports the marker.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.List;
import java.util.Locale;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private MapStatus status = new MapStatus.Builder().build();
    private OnMarkerClickListener markerListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    /**
     * Ignored here; the real map shows the device's location layer when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        for (int i = 0; i < view.getChildCount(); i++) place(view.getChildAt(i));
    }

    public void addOverlay(OverlayOptions options) {
        // Overlays other than markers are dropped here, and a marker's icon is never drawn; the
        // real map draws both.
        if (!(options instanceof MarkerOptions)) return;
        MarkerOptions o = (MarkerOptions) options;
        TextView label = new TextView(view.getContext());
        label.setText(String.format(Locale.ROOT, "%s %.5f,%.5f", o.title == null ? "" : o.title, o.position.latitude, o.position.longitude).trim());
        label.setTag(o.position);
        Marker marker = new Marker(o.extraInfo);
        label.setOnClickListener(v -> {
            if (markerListener != null) markerListener.onMarkerClick(marker);
        });
        view.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        place(label);
    }

    public void addOverlays(List<OverlayOptions> options) {
        for (OverlayOptions o : options) addOverlay(o);
    }

    public void clear() {
        view.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Pixels from the centre: 256·2^zoom per 360° of longitude, latitude on the Mercator scale. */
    private void place(View label) {
        LatLng p = (LatLng) label.getTag();
        if (status.target == null) return;
        double scale = 256 * Math.pow(2, status.zoom) / 360;
        label.setTranslationX((float) ((p.longitude - status.target.longitude) * scale));
        label.setTranslationY((float) ((mercator(status.target.latitude) - mercator(p.latitude)) * scale));
    }

    private static double mercator(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }
}
