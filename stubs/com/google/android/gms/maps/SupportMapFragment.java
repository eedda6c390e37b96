// Stand-in for Google Play services SupportMapFragment (not served): a support Fragment whose view is a plain
// background; it hands over a GoogleMap stand-in once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final int MAP_BACKGROUND = 0xffe5e3df;

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        mMap = new GoogleMap(view);
        deliverMap();
        return view;
    }

    /**
     * The map, or null while the fragment has no view yet.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * The callback runs on the main thread once the map exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        deliverMap();
    }

    private void deliverMap() {
        if (mMap == null || mCallbacks.isEmpty()) {
            return;
        }
        final GoogleMap map = mMap;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(mCallbacks);
        mCallbacks.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
