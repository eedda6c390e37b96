/*
 * Bluetooth LE heart rate link built on the base poller. Each run checks for silence: if no
 * reading arrived within CONNECTION_CHECK_INTERVAL, it starts an LE scan filtered to the heart
 * rate service, reports the connection as lost and reposts itself. The first scan result opens an
 * auto-connecting GATT link. Once that link connects, services are discovered, measurement
 * notifications are enabled and the scan stops. Each notification is parsed and passed to
 * sendHeartRateMessage, which refreshes the receive time the poller checks. mScanning and
 * mBluetoothGatt are read and written both by run and by the Bluetooth callbacks.
 */
package com.pelnenix.android.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.pelnenix.android.utils.LogUtils;

import java.util.UUID;

/**
 * Bluetooth Smart (LE) heart rate monitor connection.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SmartBluetoothConnection extends BluetoothConnection implements BluetoothAdapter.LeScanCallback {
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the device to push measurements.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String TAG = SmartBluetoothConnection.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private boolean mScanning;

    private Context mContext;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.Logger.i(TAG, "Connected to GATT server. Attempting to start service discovery.");
                // The result of discovery arrives in onServicesDiscovered.
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.Logger.w(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.Logger.i(TAG, "onServicesDiscovered: " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = gatt
                        .getService(UUID_HEART_RATE_SERVICE)
                        .getCharacteristic(UUID_HEART_RATE_MEASUREMENT);

                if (characteristic != null) {
                    // Enabling notification locally only routes updates to
                    // onCharacteristicChanged; the descriptor write that follows is what asks the
                    // device to start sending them.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    // Stop scan after succesfull connection and data read
                    stopScan();
                }

            } else {
                LogUtils.Logger.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            parseHeartRate(characteristic);
        }
    };

    @Override
    public void connect(Context context, Handler callback, OnConnectionLostListener listener) {
        mContext = context;
        // The adapter is set before super.connect because the poller's first run may call
        // startScan right away.
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        super.connect(context, callback, listener);
    }

    @Override
    public void disconnect() {
        // Stopping the poller first removes any pending run, so a later poll cannot restart a scan
        // after this method stops it.
        super.disconnect();
        if (mScanning) {
            stopScan();
        }
        close();
    }

    @Override
    public void run() {
        super.run();
        // mLastReceiveTime is 0 before any reading, so the first run always exceeds the interval
        // and starts scanning; later, a last reading 6000 ms ago exceeds 5000 and triggers a
        // rescan.
        long sinceLastReceive = System.currentTimeMillis() - mLastReceiveTime;
        // No messages received from heart rate monitor within predefined timeframe
        if (sinceLastReceive > CONNECTION_CHECK_INTERVAL) {
            startScan();
            mConnectionListener.onConnectionLost();
        }
        // Reposting from inside run keeps polling every interval until disconnect removes the
        // callback.
        mConnectionPoller.postDelayed(this, CONNECTION_CHECK_INTERVAL);
    }

    private void startScan() {
        // With no adapter nothing happens; with Bluetooth disabled any running scan is stopped;
        // the next poll tries again either way.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            stopScan();
        } else {
            // mScanning stops repeated polls from starting a second scan. The old GATT link is
            // closed so that onLeScan, which connects only while mBluetoothGatt is null, can open
            // a fresh one.
            if (!mScanning) {
                // Close previous GATT profile
                close();

                mScanning = true;
                UUID[] services = {UUID_HEART_RATE_SERVICE};
                mBluetoothAdapter.startLeScan(services, this);
            }
        }
    }

    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only the first result after a scan starts connects; later results are just logged until
        // close clears the field.
        if (mBluetoothGatt == null) {
            mBluetoothGatt = device.connectGatt(mContext, true, mGattCallback);
        }
        LogUtils.Logger.i(TAG, "onLeScan:" + device.getName() + " address: " + device.getAddress());
    }

    private void parseHeartRate(BluetoothGattCharacteristic characteristic) {
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Flags are in the first byte of the measurement value
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            int format;
            // Bit 0 of the flags picks the 8 or 16 bit value format; the value starts at offset 1
            // either way, so flags 0x01 makes the rate be read from bytes 1 and 2, little-endian.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }

            int heartRate = characteristic.getIntValue(format, 1);
            sendHeartRateMessage(heartRate);
        }
    }

    /**
     * Nulling the field lets onLeScan connect again on the next scan.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
