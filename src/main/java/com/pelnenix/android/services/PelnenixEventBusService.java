package com.pelnenix.android.services;

import android.app.Service;

import de.greenrobot.event.EventBus;

/**
 * An abstract {@link Service} that registers/unregisters to {@link EventBus}, the service
 * counterpart of PelnenixEventBusActivity.
 */
public abstract class PelnenixEventBusService extends Service {

    /**
     * Registered from creation until destruction.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus().unregister(this);
    }

    public EventBus bus() {
        return EventBus.getDefault();
    }
}
