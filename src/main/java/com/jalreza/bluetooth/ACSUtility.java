/*
 * Runs a single Bluetooth LE connection to a supported laser meter through a fixed sequence.
 * enumAllPorts scans for a set time and reports each supported address once. openPort drops any
 * earlier link and connects; it then discovers services, finds the CMD line and the line to listen
 * on, and enables notifications by writing the client configuration descriptor. The port is
 * reported open only when that write succeeds. mOpeningPort and mOpenedPort record how far the
 * sequence has got, and closeGatt resets all connection state in one step. closeACSUtility stops
 * the scan, drops the link and unregisters the adapter state receiver.
 */
package com.jalreza.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Serial link to a laser meter over Bluetooth LE: finds the supported meters, opens one by
 * MeasureDevice's service and lines, writes commands to its CMD line and hands on what it
 * notifies.
 */
@SuppressLint("MissingPermission")
public class ACSUtility {
    private static final String TAG = "ACSUtility";

    private final Context context;
    private final IACSUtilityCallback callback;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper, so the ready call and the end of a scan run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Addresses seen in the current scan. Set.add returns false for an address already there,
     * which filters out repeated advertisements.
     */
    private final Set<String> mFoundAddresses = new HashSet<String>();

    /**
     * Null whenever no connection is being made or held. GATT callbacks from any other gatt object
     * are compared with it and ignored.
     */
    private BluetoothGatt mGatt;
    /**
     * The target of writePort. It is set during service discovery and cleared by closeGatt.
     */
    private BluetoothGattCharacteristic mCmdLine;
    /**
     * The port being connected. It is set from openPort until the descriptor write succeeds or the
     * open fails.
     */
    private blePort mOpeningPort;
    /**
     * The port whose notifications are on. It is set only after a successful descriptor write.
     */
    private blePort mOpenedPort;

    public interface IACSUtilityCallback {
        void utilReadyForUse();

        void heartbeatDebug();

        void didPackageSended(boolean succeed);

        void didPackageReceived(blePort port, byte[] packageReceived);

        void didFoundPort(blePort newPort);

        void didFinishedEnumPorts();

        void didOpenPort(blePort port, Boolean bSuccess);

        void didClosePort(blePort port);

        void firstHeadData(byte[] val);

        void deviceState(String state);
    }

    /**
     * Wraps a device found by a scan or picked by the caller; when the port is opened, the
     * device's name sets the meter type.
     */
    public class blePort {
        public BluetoothDevice _device;

        public blePort(BluetoothDevice device) {
            _device = device;
        }
    }

    /**
     * utilReadyForUse is posted, never called from here: the caller keeps this object only after
     * the constructor returns.
     */
    public ACSUtility(Context context, IACSUtilityCallback cb) {
        this.context = context;
        callback = cb;
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Adapter on and off changes are watched from the start, so turning Bluetooth on later
        // still triggers utilReadyForUse.
        context.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // A null adapter means the device has no Bluetooth; readiness then comes only if the
        // receiver later sees STATE_ON.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mHandler.post(mReady);
        }
    }

    /**
     * Kept in a field so that closeACSUtility can remove a ready call that is still pending.
     */
    private final Runnable mReady = new Runnable() {
        @Override
        public void run() {
            callback.utilReadyForUse();
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // ERROR is the default when the extra is missing. It matches neither branch, so such
            // broadcasts are ignored, like the turning-on and turning-off states.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                mHandler.post(mReady);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // Off is reported only as state text; nothing here closes the GATT link.
                callback.deviceState("蓝牙关闭");
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Support is decided by name, so devices that advertise no name are skipped.
            String name = device.getName();
            if (name != null && MeasureDevice.getInstance().checkSupportDevice(name)
                    && mFoundAddresses.add(device.getAddress())) {
                callback.didFoundPort(new blePort(device));
            }
        }
    };

    private final Runnable mFinishEnum = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped before the owner is told that it ended.
            mBluetoothAdapter.stopLeScan(mScanCallback);
            callback.didFinishedEnumPorts();
        }
    };

    /** Scans for the given time, reporting each supported meter once. */
    public void enumAllPorts(float seconds) {
        // Each scan starts with an empty set, so a meter seen in an earlier scan is reported
        // again.
        mFoundAddresses.clear();
        mBluetoothAdapter.startLeScan(mScanCallback);
        // Seconds are converted to milliseconds and truncated: 2.5 s gives 2500 ms, and 0.0005 s
        // gives 0.
        mHandler.postDelayed(mFinishEnum, (long) (seconds * 1000));
    }

    /** Sets the meter type by the port's name and connects; didOpenPort tells the outcome. */
    public void openPort(blePort port) {
        // A null port fails at once, on the caller's thread, and null is passed back.
        if (port == null) {
            callback.didOpenPort(port, false);
            return;
        }
        // Any earlier connection is dropped first; its later callbacks are ignored because mGatt
        // no longer matches it.
        closeGatt();
        mOpeningPort = port;
        // The name must be set before connecting, because service discovery reads the UUIDs and
        // the device type from MeasureDevice.
        MeasureDevice.getInstance().setDeviceName(port._device.getName());
        // autoConnect is false, so the device is connected directly now; the outcome arrives in
        // mGattCallback.
        mGatt = port._device.connectGatt(context, false, mGattCallback);
    }

    /** Writes to the open port's CMD line; false when no port is open. */
    public boolean writePort(byte[] value) {
        // A non-null mOpenedPort also means mCmdLine is set: both are set during one open and
        // cleared together by closeGatt.
        if (mGatt == null || mOpenedPort == null) {
            return false;
        }
        mCmdLine.setValue(value);
        // true only means the write was queued; the result of the write arrives in
        // didPackageSended.
        return mGatt.writeCharacteristic(mCmdLine);
    }

    public void closeACSUtility() {
        // Removes pending ready and scan-end posts so that neither runs after closing.
        mHandler.removeCallbacks(mReady);
        mHandler.removeCallbacks(mFinishEnum);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
        closeGatt();
        // Unregistering a second time throws IllegalArgumentException, so a repeated close only
        // logs.
        try {
            context.unregisterReceiver(mStateReceiver);
        } catch (IllegalArgumentException e) {
            ACSUtilityService.LogCat.e(TAG, "receiver already gone");
        }
    }

    private void closeGatt() {
        // Fields are cleared before disconnecting, so any later callback from this gatt fails the
        // gatt != mGatt check.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mOpeningPort = null;
        mOpenedPort = null;
        mCmdLine = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * State is reset before the owner is told, so the owner may call openPort again from inside
     * didOpenPort.
     */
    private void failOpen(blePort port) {
        closeGatt();
        callback.didOpenPort(port, false);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Ignores events from a connection that has been replaced or closed.
            if (gatt != mGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered as soon as the device connects; onServicesDiscovered
                // continues the open.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before notifications are on counts as a failed open; a drop after that
                // counts as a close.
                blePort port = mOpenedPort;
                if (port == null) {
                    // mOpeningPort is read before failOpen clears it, so the failure reports the
                    // right port.
                    failOpen(mOpeningPort);
                    return;
                }
                // State is reset before reporting, so the owner sees no open port during
                // didClosePort.
                closeGatt();
                callback.deviceState("断开连接");
                callback.didClosePort(port);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The open fails if the service, the CMD line, the line to listen on or its descriptor
            // is missing, or if a step cannot be started.
            MeasureDevice device = MeasureDevice.getInstance();
            BluetoothGattService service = gatt.getService(device.getDeviceUUID());
            mCmdLine = service == null ? null : service.getCharacteristic(device.getCMDLineUUID());
            if (mCmdLine == null) {
                failOpen(mOpeningPort);
                return;
            }
            // Monolith has no data line: it notifies on its CMD line.
            BluetoothGattCharacteristic dataLine = device.getDeviceType() == MeasureDevice.MEASURE_DEVICE_MONOLITH
                    ? mCmdLine : service.getCharacteristic(device.getDATALineUUID());
            // CCC is the client configuration descriptor; writing the enable value to it makes the
            // meter send notifications.
            BluetoothGattDescriptor ccc = dataLine == null ? null : dataLine.getDescriptor(device.getCCCUUID());
            // setCharacteristicNotification only turns on local delivery; the descriptor write
            // below is what tells the meter.
            if (ccc == null || !gatt.setCharacteristicNotification(dataLine, true)) {
                failOpen(mOpeningPort);
                return;
            }
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // false means the write could not be queued. Otherwise onDescriptorWrite finishes the
            // open.
            if (!gatt.writeDescriptor(ccc)) {
                failOpen(mOpeningPort);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a descriptor write made during an open counts; writes that arrive after a
            // failure are ignored.
            if (mOpeningPort == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failOpen(mOpeningPort);
                return;
            }
            // Promotes the port: from here on writePort works and notifications are passed on.
            mOpenedPort = mOpeningPort;
            mOpeningPort = null;
            callback.didOpenPort(mOpenedPort, true);
            callback.deviceState("成功连接");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reports each CMD line write; a status of GATT_SUCCESS gives true.
            callback.didPackageSended(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older Android versions call this two-argument form. It forwards to the form that
            // takes the value, so both share one handler.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications that arrive before the open completes are dropped.
            if (mOpenedPort != null) {
                callback.didPackageReceived(mOpenedPort, value);
            }
        }
    };
}
