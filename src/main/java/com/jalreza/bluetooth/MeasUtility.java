/*
 * Drives one BLE measuring session through ACSUtility as a three-stage state machine kept in
 * mStep: stage 0 enumerates ports, stage 1 opens the selected port, and stage 2 writes the
 * device's read command. The constructor asks for Bluetooth to be enabled, then builds ACSUtility
 * with userCallback, whose utilReadyForUse makes the first GetDistance call. The later stages
 * advance from the enumeration and open-port callbacks, not from GetDistance. Packets and state
 * strings go to the caller's MeasCallback, and a failed write drops mStep back to 0 so the next
 * GetDistance starts over.
 */
package com.jalreza.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MeasUtility {
    private ACSUtility util;

    private String mSendData;

    /**
     * Stage 0 means no port is open yet, 1 means enumeration has picked a port, and 2 means the
     * port is open and read commands can be written directly.
     */
    private int mStep = 0;
    private int mTotalPort = 0;
    private Activity activity;
    BluetoothAdapter mBluetoothAdapter;
    public static final int REQUEST_ENUM_PORTS = 0xA;
    public static final int REQUEST_ENABLE_BT = 0xB;
    private static final String TAG = "MeasUtility";
    private Context context;
    private MeasCallback measCallback;




    public MeasUtility(Context context, Activity act, MeasCallback cb) {
        this.context = context;
        ACSUtilityService.LogCat.e(TAG, "init MeasUtility");
        activity = act;
        measCallback = cb;
        ACSUtilityService.LogCat.e(TAG, "new ACSUtility");
        // Runs before ACSUtility is created, so the enable prompt is already up; its answer
        // returns through onActivityResult with REQUEST_ENABLE_BT.
        ActivityBluetoothServer();
        util = new ACSUtility(context.getApplicationContext(), userCallback);
        measCallback.GetState("连接设备");
    }




    /**
     * Does only the work of the current stage. Stage 2 is entered in didOpenPort, which sends the
     * first read itself, so only later calls write a command straight away.
     */
    public void GetDistance() {

        if (mStep == 0) {
            util.enumAllPorts(20.0f);
        } else if (mStep == 1) {
            util.openPort(mSelectedPort);
        } else if (mStep == 2) {
            int dt = MeasureDevice.getInstance().getDeviceType();
            reqDeviceMeasDist(dt);
        }
    }

    /**
     * Chooses the command by MeasureDevice's active type. An unset type of -1 sends nothing and
     * leaves mStep unchanged.
     */
    private void reqDeviceMeasDist(int device) {
        switch (device) {
            case MeasureDevice.MEASURE_DEVICE_JMM:
                sendData("dt");
                break;
            case MeasureDevice.MEASURE_DEVICE_MONOLITH:
                sendData("CT\rCV\r");
                break;
            case MeasureDevice.MEASURE_DEVICE_SNDWAY:
                sendData("ATK001#");
                break;
            case MeasureDevice.MEASURE_DEVICE_THINRAD:
                reqThinRadMeasDist();
                break;
            default:
                break;
        }
    }

    // ThinRad 命令协议
    private void reqThinRadMeasDist() {
        byte[] hd = new byte[2];
        hd[0] = 0x6B;
        hd[1] = (byte) 0xF8;
        sendHexData(hd);
    }

    public void CloseMeasDevice() {
        if (util != null) {
            util.closeACSUtility();
        }

    }

    public interface MeasCallback {
        public void GetResult(byte[] result);

        public void GetState(String state);
    }

    /**
     * String.getBytes() encodes the command in the platform default charset. A false result from
     * writePort resets to stage 0, so the next GetDistance enumerates again and reopens.
     */
    private void sendData(String data) {
        boolean flag = util.writePort(data.getBytes());
        if (!flag) {
            mStep = 0;
        }
    }

    private void sendHexData(byte[] data) {
        boolean flag = util.writePort(data);
        if (!flag) {
            mStep = 0;
        }
    }

    /**
     * Prompts only when there is no adapter or it is off. The constructor goes on to create
     * ACSUtility whatever the user answers.
     */
    @SuppressLint("NewApi")
    public void ActivityBluetoothServer() {

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, MeasUtility.REQUEST_ENABLE_BT);
        }
    }

    /**
     * If Bluetooth is still off or absent after the prompt, the hosting activity is finished.
     */
    @SuppressLint("NewApi")
    public void BluetoothServerCallback() {

        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            activity.finish();
        }
    }

    /**
     * The hosting activity must forward its results here. For REQUEST_ENUM_PORTS with RESULT_OK,
     * the device in the extras becomes mSelectedPort, which a stage-1 GetDistance then opens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ENUM_PORTS && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.getParcelable("android.bluetooth.device.extra.DEVICE");
            mSelectedPort = util.new blePort(device);
        } else if (requestCode == REQUEST_ENABLE_BT) {
            //用户不打开蓝牙，是否退出本界面
            BluetoothServerCallback();
        }
    }


    private boolean isPortOpen = false;
    private ACSUtility.blePort mCurrentPort;
    private ACSUtility.blePort mSelectedPort;
    private byte[] mReceivedData;

    private ACSUtility.IACSUtilityCallback userCallback = new ACSUtility.IACSUtilityCallback() {

        @Override
        public void utilReadyForUse() {
            GetDistance();
        }

        @Override
        public void heartbeatDebug() {

        }

        @Override
        public void didPackageSended(boolean succeed) {
        }

        @Override
        public void didPackageReceived(ACSUtility.blePort port, byte[] packageReceived) {
            // The UI-thread callback receives its own array rather than the one ACSUtility passed
            // in.
            mReceivedData = new byte[packageReceived.length];
            System.arraycopy(packageReceived, 0, mReceivedData, 0, packageReceived.length);
            ACSUtilityService.LogCat.d(TAG, "recv:" + mReceivedData);
            final byte[] received = mReceivedData;
            Runnable update = new Runnable() {
                public void run() {
                    measCallback.GetResult(received);
                }
            };
            // GetResult is posted to the activity's UI thread, each with its own packet.
            activity.runOnUiThread(update);
        }

        @Override
        public void didFoundPort(ACSUtility.blePort newPort) {
            ACSUtilityService.LogCat.d(TAG, "didFoundPort,mTotalPort=" + mTotalPort);
            // The count goes up before the test. The first port found gives 1 and is selected; a
            // second gives 2 and is ignored.
            mTotalPort++;
            if (mTotalPort > 1) {
                return;
            } else {
                mSelectedPort = newPort;
            }
        }

        @Override
        public void didFinishedEnumPorts() {
            ACSUtilityService.LogCat.d(TAG, "didFinishedEnumPorts");
            // If a port was found, moves to stage 1, opens it at once and clears the count for the
            // next enumeration. If none was found, reports "连接超时", which makes MeasureDevice close
            // the session.
            if (mTotalPort > 0) {
                mStep = 1;
                util.openPort(mSelectedPort);
                mTotalPort = 0;

            } else {
                measCallback.GetState("连接超时");
            }

        }

        @Override
        public void didOpenPort(ACSUtility.blePort port, Boolean bSuccess) {
            ACSUtilityService.LogCat.d(TAG, "The port is open ? " + bSuccess);
            // A successful open moves to stage 2 and sends the first read, so one GetDistance from
            // stage 0 ends in a measurement request. A failed open leaves mStep at 1, and the next
            // GetDistance retries the same port.
            if (bSuccess) {
                mStep = 2;
                isPortOpen = true;
                mCurrentPort = port;
                int dt = MeasureDevice.getInstance().getDeviceType();
                reqDeviceMeasDist(dt);
            }
        }

        @Override
        public void didClosePort(ACSUtility.blePort port) {
            isPortOpen = false;
            mCurrentPort = null;
        }

        @Override
        public void firstHeadData(byte[] val) {
            // Skips the copy and the UI-thread post that ordinary packets get.
            measCallback.GetResult(val);
        }

        @Override
        public void deviceState(String state) {
            // MeasureDevice acts only on "成功连接", "断开连接", "蓝牙关闭" and "连接超时".
            measCallback.GetState(state);
        }
    };

}
