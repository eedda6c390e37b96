// Stand-in for the Zephyr HxM link of a client (not served): passes the client's packets to the packet listeners.
package zephyr.android.HxMBT;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTComms {

    private final List<ZephyrPacketListener> mListeners = new CopyOnWriteArrayList<>();

    BTComms() {
    }

    void addListener(ZephyrPacketListener listener) {
        mListeners.add(listener);
    }

    void receive(ZephyrPacketArgs packet) {
        for (ZephyrPacketListener listener : mListeners) {
            listener.ReceivedPacket(new ZephyrPacketEvent(packet));
        }
    }
}
