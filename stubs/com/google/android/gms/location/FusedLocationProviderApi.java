// Stand-in for Google Play services FusedLocationProviderApi (not served): passes on the fixes of the system
// LocationManager's GPS provider to the listener, on the given looper. In mock mode a client's listeners get
// only the fixes given to setMockLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<>();
    private final Set<GoogleApiClient> mMockClients = new HashSet<>();

    FusedLocationProviderApi() {
    }

    /**
     * Takes a client that is not connected without complaint, whereas Play services throws
     * IllegalStateException in that case.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(client, listener, looper);
        mForwarders.put(listener, forwarder);
        // Asks the GPS provider alone, with no minimum distance, so priority and fastest interval
        // play no part here, while the real fused provider mixes several sources.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                forwarder, looper);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    public synchronized void setMockMode(GoogleApiClient client, boolean isMockMode) {
        if (isMockMode) {
            mMockClients.add(client);
        } else {
            mMockClients.remove(client);
        }
    }

    public void setMockLocation(GoogleApiClient client, Location location) {
        List<Forwarder> forwarders = new ArrayList<>();
        synchronized (this) {
            if (!mMockClients.contains(client)) {
                return;
            }
            for (Forwarder forwarder : mForwarders.values()) {
                if (forwarder.mClient == client) {
                    forwarders.add(forwarder);
                }
            }
        }
        for (Forwarder forwarder : forwarders) {
            forwarder.deliver(location);
        }
    }

    private synchronized boolean isMockMode(GoogleApiClient client) {
        return mMockClients.contains(client);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private class Forwarder implements android.location.LocationListener {

        private final GoogleApiClient mClient;
        private final LocationListener mListener;
        private final Handler mHandler;

        Forwarder(GoogleApiClient client, LocationListener listener, Looper looper) {
            mClient = client;
            mListener = listener;
            mHandler = new Handler(looper);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!isMockMode(mClient)) {
                mListener.onLocationChanged(location);
            }
        }

        void deliver(final Location location) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLocationChanged(location);
                }
            });
        }
    }
}
