package com.pelnenix.android.interfaces;

import android.content.Context;
import android.os.Handler;

import com.pelnenix.android.helpers.BluetoothConnection;

/**
 * A heart rate monitor link: heart rate messages go to the callback handler, a lost link to the
 * listener.
 */
public interface IBluetoothConnection {

    void connect(Context context, Handler callback, BluetoothConnection.OnConnectionLostListener listener);

    void disconnect();
}
