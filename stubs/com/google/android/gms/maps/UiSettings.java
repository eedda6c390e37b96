// Stand-in for Google Play services maps UiSettings (not served): the map draws no controls, so there is
// no my-location button to show.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
