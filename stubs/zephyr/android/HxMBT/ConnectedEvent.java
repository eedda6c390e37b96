// Stand-in for the Zephyr HxM connected event (not served): names the client that connected.
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {

    private final T mSource;

    ConnectedEvent(T source) {
        mSource = source;
    }

    public T getSource() {
        return mSource;
    }
}
