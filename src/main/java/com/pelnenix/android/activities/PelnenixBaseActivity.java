/*
 * Base for the app's activities: it opens a logging session in onStart and ends it in onStop,
 * finishes the screen on the toolbar home button, and gives access to the App and the default
 * EventBus.
 */
package com.pelnenix.android.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelnenix.android.App;
import com.pelnenix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * An abstract and base class for Pelnenix activity, which also provides
 * convenience methods.
 */
public abstract class PelnenixBaseActivity extends AppCompatActivity {

    public static final String TAG = PelnenixActivity.class.getSimpleName();

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.onEndSession(this);
    }

    public void logOnCreate(String screenName) {
        HashMap<String, String> extras = null;
        // Extras stay null unless the screen was opened with an "openFrom" extra, as
        // PelnenixActivity's menu does; that key is then the only one logged.
        if (getIntent().getStringExtra("openFrom") != null) {
            extras = new HashMap<String, String>();
            extras.put("openFrom", getIntent().getStringExtra("openFrom"));
        }
        LogUtils.onEvent(this, screenName, extras);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Subclasses that handle home themselves must return before calling this, or the
            // screen finishes.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public App getApp() {
        return (App) getApplication();
    }

    /**
     * Convenience method to get EventBus instance.
     */
    public EventBus bus() {
        return EventBus.getDefault();
    }
}
