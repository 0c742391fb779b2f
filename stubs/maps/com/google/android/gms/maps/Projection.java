// Stand-in for Google Maps (not served here): a flat projection onto a WIDTH x HEIGHT screen.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    static final int WIDTH = 1080, HEIGHT = 1920;
    static final double PIXELS_PER_DEGREE = 256 / 360.0;
    private final LatLng target;
    private final double scale;

    Projection(CameraUpdate camera) {
        target = camera.target;
        scale = PIXELS_PER_DEGREE * Math.pow(2, camera.zoom);
    }

    /**
     * Maps degrees linearly, whereas Google Maps' Mercator projection stretches latitude toward
     * the poles.
     */
    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(WIDTH / 2 + (location.longitude - target.longitude) * scale),
                (int) Math.round(HEIGHT / 2 - (location.latitude - target.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - HEIGHT / 2) / scale, target.longitude + (point.x - WIDTH / 2) / scale);
    }
}
