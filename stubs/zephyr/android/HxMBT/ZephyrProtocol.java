// Stand-in for the Zephyr HxM packet protocol (not served): adds packet listeners to a client's link.
package zephyr.android.HxMBT;

public class ZephyrProtocol {

    private final BTComms mComms;

    public ZephyrProtocol(BTComms comms) {
        mComms = comms;
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        mComms.addListener(listener);
    }
}
