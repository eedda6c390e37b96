// Stand-in for Google Play services maps VisibleRegion (not served): the part of the earth the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /** Null while the map view has no size. */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
