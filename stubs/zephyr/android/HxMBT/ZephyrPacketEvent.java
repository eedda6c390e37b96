// Stand-in for the Zephyr HxM packet event (not served): carries one received packet.
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {

    private final ZephyrPacketArgs mPacket;

    ZephyrPacketEvent(ZephyrPacketArgs packet) {
        mPacket = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return mPacket;
    }
}
