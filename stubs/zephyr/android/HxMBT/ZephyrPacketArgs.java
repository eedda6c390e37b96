// Stand-in for the Zephyr HxM packet (not served): a message id and its data bytes.
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {

    private final int mMsgId;
    private final byte[] mBytes;

    ZephyrPacketArgs(int msgId, byte[] bytes) {
        mMsgId = msgId;
        mBytes = bytes;
    }

    public int getMsgID() {
        return mMsgId;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
