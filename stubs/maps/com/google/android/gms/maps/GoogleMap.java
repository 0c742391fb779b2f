// Stand-in for Google Maps (not served here): draws nothing, keeps its camera and logs each move.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private CameraUpdate camera = new CameraUpdate(new LatLng(0, 0), 2, null, 0);
    private OnMapLoadedCallback onMapLoadedCallback;
    private int markers;

    public void moveCamera(CameraUpdate update) {
        camera = update;
        Log.i("GoogleMap", "camera " + update);
    }

    /**
     * animateCamera jumps at once in this stub, whereas Google Maps animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    void loaded() {
        if (onMapLoadedCallback != null) {
            onMapLoadedCallback.onMapLoaded();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + markers++, options.getPosition());
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
