// Stand-in for Google Play services maps BitmapDescriptor (not served): a marker image; the map draws no markers,
// so the image itself is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
