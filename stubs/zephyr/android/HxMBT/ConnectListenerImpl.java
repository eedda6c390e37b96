// Stand-in for the Zephyr HxM connect listener (not served): told when a client connects; the stand-in reports
// packets through ZephyrPacketListener, so the handler and the second argument are not used.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl {

    public ConnectListenerImpl(Handler handler, Object unused) {
    }

    public void Connected(ConnectedEvent<BTClient> event) {
    }

    /**
     * Reads a heart-rate/speed/distance packet (message id 0x26).
     */
    public static class HRSpeedDistPacketInfo {

        public static final int HEART_RATE_INDEX = 0;

        public HRSpeedDistPacketInfo() {
        }

        /** The heart-rate byte as a signed value (-128..127); the caller maps negatives to 128..255. */
        public int GetHeartRate(byte[] bytes) {
            return bytes[HEART_RATE_INDEX];
        }
    }
}
