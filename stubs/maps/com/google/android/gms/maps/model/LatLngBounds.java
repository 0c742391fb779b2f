// Stand-in for Google Maps (not served here): the smallest box holding the points included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest, northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    @Override
    public String toString() {
        return southwest + " - " + northeast;
    }

    public static final class Builder {

        private LatLngBounds bounds;

        public Builder include(LatLng point) {
            // Takes a plain min and max, whereas Google Maps grows the box across the 180th
            // meridian when that is narrower.
            bounds = bounds == null ? new LatLngBounds(point, point) : new LatLngBounds(
                    new LatLng(Math.min(bounds.southwest.latitude, point.latitude), Math.min(bounds.southwest.longitude, point.longitude)),
                    new LatLng(Math.max(bounds.northeast.latitude, point.latitude), Math.max(bounds.northeast.longitude, point.longitude)));
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null) {
                throw new IllegalStateException("no included points");
            }
            return bounds;
        }
    }
}
