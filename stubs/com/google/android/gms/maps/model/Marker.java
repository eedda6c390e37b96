// Stand-in for Google Play services maps Marker (not served): a marker the map keeps.
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }
}
