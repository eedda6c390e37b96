/*
 * Connects to a Zephyr HxM heart-rate strap over classic Bluetooth through the Zephyr library and
 * passes each heart-rate value on through sendHeartRateMessage. connect sets up the adapter and
 * packet listener before handing over to the base connection. run then repeats every 5 seconds: if
 * nothing has been received for more than 5 seconds it rebuilds the client and reports the
 * connection as lost. When the library reports a connection, the listener attaches a protocol
 * parser whose packets deliver the heart rate.
 */
package com.pelnenix.android.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Set;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class ZephyrBluetoothConnection extends BluetoothConnection {
    private static final String TAG = ZephyrBluetoothConnection.class.getSimpleName();

    /**
     * Fallback address, used when no bonded device has a name starting with "HXM".
     */
    private static final String DEFAULT_HXM_MAC_ADDRESS = "00:07:80:9D:8A:E8";

    private BluetoothAdapter mBlueToothAdapter;
    private BTClient mBlueToothClient;
    private ZephyrHXMListener mZephyrListener;

    @Override
    public void connect(Context context, Handler heartRateHandler,
                                  OnConnectionLostListener listener) {
        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created before super.connect, because the polling it starts can call startScan, which
        // registers this listener.
        mZephyrListener = new ZephyrHXMListener(heartRateHandler);
        super.connect(context, heartRateHandler, listener);
    }

    @Override
    public void disconnect() {
        super.disconnect();

        try {
            if (mBlueToothClient != null) {
                mBlueToothClient.removeConnectedEventListener(mZephyrListener);
                mBlueToothClient.Close();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void run() {
        super.run();

        long diffTime = System.currentTimeMillis() - mLastReceiveTime;

        // If no message is received for 5 seconds, try to reconnect
        if (diffTime > 5000L) {
                startScan();
                mConnectionListener.onConnectionLost();
        }

        mConnectionPoller.postDelayed(this, 5000L);
    }

    private void startScan() {
        // Without an enabled adapter nothing is rebuilt, but run still reports the connection as
        // lost.
        if (mBlueToothAdapter == null || !mBlueToothAdapter.isEnabled()) {
            return;
        }

        // Scan for paired devices
        Set<BluetoothDevice> pairedDevices = mBlueToothAdapter.getBondedDevices();
        String macAddress = DEFAULT_HXM_MAC_ADDRESS;

        // The first bonded device whose name starts with "HXM" is used.
        for (BluetoothDevice bt : pairedDevices) {
            String name = bt.getName();
            if (name != null && name.startsWith("HXM")) {
                macAddress = bt.getAddress();
                break;
            }
        }

        // Create new Bluetooth client even when already exists
        if (mBlueToothClient != null) {
            // Detaches the shared listener so the old client no longer delivers events to it.
            mBlueToothClient.removeConnectedEventListener(mZephyrListener);
            if (mBlueToothClient.IsConnected()) {
                mBlueToothClient.Close();
            }
            mBlueToothClient = null;
        }

        mBlueToothClient = new BTClient(mBlueToothAdapter, macAddress);
        mBlueToothClient.addConnectedEventListener(mZephyrListener);

        // The client is started only if it reports a connection right after it is built.
        if (mBlueToothClient.IsConnected()) {
            mBlueToothClient.start();
        }
    }

    private class ZephyrHXMListener extends ConnectListenerImpl implements ZephyrPacketListener {
        private static final int HR_SPD_DIST_PACKET = 0x26;
        private ConnectListenerImpl.HRSpeedDistPacketInfo packet = new ConnectListenerImpl.HRSpeedDistPacketInfo();

        public ZephyrHXMListener(Handler handler) {
            super(handler, null);
        }

        @Override
        public void Connected(ConnectedEvent<BTClient> eventArgs) {
            super.Connected(eventArgs);
            ZephyrProtocol p = new ZephyrProtocol(eventArgs.getSource().getComms());
            // A new parser is attached on each Connected event, feeding packets into
            // ReceivedPacket.
            p.addZephyrPacketEventListener(this);
        }

        @Override
        public void ReceivedPacket(ZephyrPacketEvent packetEvent) {
            ZephyrPacketArgs msg = packetEvent.getPacket();
            // Read packet
            if (msg.getMsgID() == HR_SPD_DIST_PACKET) {
                byte[] DataArray = msg.getBytes();

                int hr = packet.GetHeartRate(DataArray);

                // The reading arrives as a signed byte, so values from -128 to -1 are moved up by
                // 256 into 128 to 255; for example -106 becomes 150.
                if (hr < 0 && hr >= -128) {
                    hr += 256;
                }

                sendHeartRateMessage(hr);
            }
        }
    }

}
