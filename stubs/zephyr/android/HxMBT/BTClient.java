// Stand-in for the Zephyr HxM Bluetooth client (not served): "connects" to the device at the given address and
// passes on the packets a run gives it.
//
// Feeding a packet: BTClient.receivePacket(msgId, bytes) hands it to every client that was started and not closed,
// i.e. to the ZephyrPacketListeners added through its ZephyrProtocol, on the calling thread. A heart-rate packet
// has msgId 0x26 and the heart rate (0..255, one byte) at index 0 of bytes
// (ConnectListenerImpl.HRSpeedDistPacketInfo.HEART_RATE_INDEX), e.g. receivePacket(0x26, new byte[] {(byte) 150}).
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClient {

    private static final List<BTClient> sStarted = new CopyOnWriteArrayList<>();

    private final List<ConnectListenerImpl> mListeners = new CopyOnWriteArrayList<>();
    private final BTComms mComms = new BTComms();
    private volatile boolean mConnected;

    /**
     * Connected when the adapter knows a remote device under this address (a valid Bluetooth address).
     */
    public BTClient(BluetoothAdapter adapter, String address) {
        try {
            adapter.getRemoteDevice(address);
            mConnected = true;
        } catch (IllegalArgumentException e) {
            // Not a Bluetooth address: stays unconnected.
        }
    }

    public static void receivePacket(int msgId, byte[] bytes) {
        for (BTClient client : sStarted) {
            client.mComms.receive(new ZephyrPacketArgs(msgId, bytes));
        }
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        mListeners.add(listener);
    }

    public void removeConnectedEventListener(ConnectListenerImpl listener) {
        mListeners.remove(listener);
    }

    public boolean IsConnected() {
        return mConnected;
    }

    public BTComms getComms() {
        return mComms;
    }

    /**
     * Tells the listeners of the connection; from then on the client takes packets.
     */
    public void start() {
        if (!mConnected) {
            return;
        }
        sStarted.add(this);
        for (ConnectListenerImpl listener : mListeners) {
            listener.Connected(new ConnectedEvent<BTClient>(this));
        }
    }

    public void Close() {
        mConnected = false;
        sStarted.remove(this);
    }
}
