package com.pelnenix.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelnenix.android.services.TrackingService;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides heart rate updates from heart rate sensors. Needs to be connected and disconnected,
 * uses same thread as caller for updates. Moving average is used for returning heart rate updates.
 * Size of history buffer is {@link com.pelnenix.android.helpers.HeartRateProvider#HEART_RATE_BUFFER_SIZE}
 */
public class HeartRateProvider implements BluetoothConnection.OnConnectionLostListener {
    private static final String TAG = HeartRateProvider.class.getSimpleName();

    /**
     * A rate is reported only once five valid readings are buffered. Until then
     * getCurrentHeartRate returns 0.
     */
    private static final int HEART_RATE_BUFFER_SIZE = 5;

    private HeartRateListener mHeartRateCallback;
    private BluetoothConnection.OnConnectionLostListener mConnectionCallback;
    private IncomingHandler mHandler;
    private Context mContext;
    private BluetoothConnection mBluetoothConnection;
    private List<Integer> mHeartRateBuffer;

    /**
     * @param context            - Context to be used by bluetooth adapter
     * @param callback           - Heart rate listener callback, gets called on same thread on which it is constructed
     * @param connectionCallback - Connection lost listener callback
     */
    public HeartRateProvider(Context context, HeartRateProvider.HeartRateListener callback, BluetoothConnection.OnConnectionLostListener connectionCallback) {
        mHeartRateCallback = callback;
        mContext = context;
        mConnectionCallback = connectionCallback;
        // Created on the constructing thread, so updates are delivered on that thread's looper,
        // and that thread needs a Looper.
        mHandler = new IncomingHandler();
        // Null for an unknown monitor name. connect and disconnect then do nothing.
        mBluetoothConnection = BluetoothConnection.get(PrefUtils.loadHeartRateMonitor(context));
    }

    /**
     * Connect to heart rate sensor, starts updates when available
     */
    public void connect() {
        if (mBluetoothConnection != null) {
            mBluetoothConnection.connect(mContext, mHandler, this);
        }
    }

    /**
     * Disconnect from heart rate sensor
     */
    public void disconnect() {
        if (mBluetoothConnection != null) {
            mBluetoothConnection.disconnect();
        }
    }

    /**
     * @param heartRate - New heart rate update
     */
    private void handleHeartRateUpdate(int heartRate) {
        if (mHeartRateBuffer == null) {
            mHeartRateBuffer = new ArrayList<Integer>();
        }

        // Add new heart rate update to moving average buffer
        if (Utils.isValidHeartRate(heartRate)) {
            // Remove old updates
            while (mHeartRateBuffer.size() >= HEART_RATE_BUFFER_SIZE) {
                mHeartRateBuffer.remove(0);
            }
            // Add new one
            mHeartRateBuffer.add(heartRate);
        } else {
            mHeartRateBuffer.clear();
        }

        // Return new value through callback
        if (heartRate == BluetoothConnection.NOT_CONNECTED) {
            mHeartRateCallback.onHeartRateUpdate(BluetoothConnection.NOT_CONNECTED);
        } else {
            mHeartRateCallback.onHeartRateUpdate(getCurrentHeartRate());
        }
    }

    /**
     * Returns current heart rate. Moving average is used to calculate it.
     *
     * @return - Current heart rate
     */
    public int getCurrentHeartRate() {
        int heartRate = 0;

        if (mHeartRateBuffer != null && mHeartRateBuffer.size() >= HEART_RATE_BUFFER_SIZE) {
            for (int hr : mHeartRateBuffer) {
                heartRate += hr;
            }
            // Rounded mean. For example 120, 122, 121, 125 and 124 sum to 612, and 612 / 5 = 122.4
            // gives 122.
            heartRate = (int) Math.round((double) heartRate / mHeartRateBuffer.size());
        }

        return heartRate;
    }

    @Override
    public void onConnectionLost() {
        // The connection listener hears first, then the heart rate listener gets NOT_CONNECTED.
        // This runs on the thread that reports the loss, not through mHandler.
        mConnectionCallback.onConnectionLost();
        handleHeartRateUpdate(BluetoothConnection.NOT_CONNECTED);
    }

    public interface HeartRateListener {
        public void onHeartRateUpdate(int hr);
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Heart rate update message
                case TrackingService.MSG_HEART_RATE_UPDATE:
                    handleHeartRateUpdate(msg.arg1);
                    break;
            }
        }
    }
}
