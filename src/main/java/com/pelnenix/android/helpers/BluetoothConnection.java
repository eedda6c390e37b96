/*
 * Base class for heart rate monitor links. The factory picks a subclass by monitor name. connect
 * stores the callback handler and the connection-lost listener, then starts a background looper
 * thread that runs this object as the poller. Subclasses override run to compare the current time
 * with mLastReceiveTime, which sendHeartRateMessage refreshes on each reading before posting the
 * value as arg1. disconnect stops that poller thread, so it only has an effect after connect.
 */
package com.pelnenix.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.pelnenix.android.interfaces.IBluetoothConnection;
import com.pelnenix.android.services.TrackingService;

public class BluetoothConnection implements IBluetoothConnection, Runnable {
    /**
     * Sent through the same heart rate channel as a real value; HeartRateProvider forwards it
     * unchanged instead of a moving average.
     */
    public static final int NOT_CONNECTED = -1;
    /**
     * Milliseconds; SmartBluetoothConnection uses it both as the silence threshold and as the poll
     * delay.
     */
    protected static final int CONNECTION_CHECK_INTERVAL = 5000;
    private static final String TAG = BluetoothConnection.class.getSimpleName();
    protected OnConnectionLostListener mConnectionListener;
    protected Handler mHeartRateCallback;
    /**
     * Wall clock millis of the last reading; it stays 0 until the first one arrives, so the first
     * poll sees the link as silent.
     */
    protected long mLastReceiveTime;
    protected Handler mConnectionPoller;
    protected HandlerThread mConnectionPollerThread;

    /**
     * Return appropriate bluetooth connection
     *
     * @param hrm - heart rate monitor name
     * @return BluetoothConnection, or null for an unknown monitor
     */
    public static BluetoothConnection get(String hrm) {
        // The literal is the receiver, so a null name is allowed; any unknown name or null yields
        // null, which HeartRateProvider checks before connecting.
        if ("zephyr".equals(hrm)) {
            return new ZephyrBluetoothConnection();
        } else if ("smart".equals(hrm)) {
            return new SmartBluetoothConnection();
        }
        return null;
    }

    @Override
    public void connect(Context context, Handler callback, OnConnectionLostListener listener) {
        mHeartRateCallback = callback;
        mConnectionListener = listener;

        // Start connection poller
        mConnectionPollerThread = new HandlerThread("BluetoothConnectionPoller", Process.THREAD_PRIORITY_BACKGROUND);
        mConnectionPollerThread.start();
        // The Handler is bound to the new thread's looper, so run executes on that background
        // thread rather than on the caller's.
        mConnectionPoller = new Handler(mConnectionPollerThread.getLooper());
        mConnectionPoller.post(this);
    }

    @Override
    public void disconnect() {
        // The guard lets disconnect be called before connect; removeCallbacks drops any pending
        // run before the looper quits.
        if (mConnectionPoller != null) {
            mConnectionPoller.removeCallbacks(this);
            mConnectionPollerThread.quit();
        }
    }

    @Override
    public void run() {
    }

    /**
     * Only valid after connect, which sets mHeartRateCallback.
     */
    protected void sendHeartRateMessage(int heartRate) {
        // The receive time lets the poller judge whether the link is alive. The what code must
        // match the case in HeartRateProvider.IncomingHandler.
        mLastReceiveTime = System.currentTimeMillis();
        Message msg = mHeartRateCallback.obtainMessage(TrackingService.MSG_HEART_RATE_UPDATE);
        msg.arg1 = heartRate;
        mHeartRateCallback.sendMessage(msg);
    }

    public interface OnConnectionLostListener {
        public void onConnectionLost();
    }
}
