// Stand-in for the Zephyr HxM packet listener (not served): receives the packets of a connected client.
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {

    void ReceivedPacket(ZephyrPacketEvent event);
}
