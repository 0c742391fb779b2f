// Stand-in for Google Maps (not served here): a marker that logs where it is put.
package com.google.android.gms.maps.model;

import android.util.Log;

public final class Marker {

    private final String id;
    private LatLng position;
    private boolean visible = true;

    public Marker(String id, LatLng position) {
        this.id = id;
        this.position = position;
        Log.i("GoogleMap", "marker " + id + " added at " + position);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        Log.i("GoogleMap", "marker " + id + " moved to " + position);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
