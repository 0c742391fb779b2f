// Stand-in for Google Maps (not served here): a marker's image, not drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
