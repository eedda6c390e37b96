package com.pelnenix.android.activities;

import android.os.Bundle;

/**
 * An abstract extension of {@link PelnenixBaseActivity} that also
 * registers/unregisters to {@link de.greenrobot.event.EventBus}.
 */
public abstract class PelnenixEventBusActivity extends PelnenixBaseActivity {

    /**
     * Registered from creation until destruction, so events are received even while the activity
     * is stopped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration follows super.onCreate, so the activity is set up before any event can
        // arrive.
        bus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus().unregister(this);
    }
}
