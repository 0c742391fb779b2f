// Stand-in for Google Maps (not served here): camera moves on Projection's screen.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Fits a fixed WIDTH x HEIGHT screen, whereas Google Maps uses the map view's size.
        double scale = Math.min((Projection.WIDTH - 2 * padding) / (bounds.northeast.longitude - bounds.southwest.longitude),
                (Projection.HEIGHT - 2 * padding) / (bounds.northeast.latitude - bounds.southwest.latitude));
        float zoom = (float) Math.min(21, Math.log(scale / Projection.PIXELS_PER_DEGREE) / Math.log(2));
        return new CameraUpdate(bounds.getCenter(), zoom, bounds, padding);
    }
}
