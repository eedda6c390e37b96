// Stand-in for Google Play services maps MarkerOptions (not served): holds the title of a marker; the map draws
// no markers, so position, anchor and icon are taken and not kept.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private String mTitle;

    public MarkerOptions() {
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public String getTitle() {
        return mTitle;
    }
}
