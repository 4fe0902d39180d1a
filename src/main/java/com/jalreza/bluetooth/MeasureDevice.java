/*
 * Process-wide singleton that tracks which supported meter is active and turns its replies into
 * distances. setDeviceName maps an advertised name to a type index, which mMeasSize and the three
 * UUID arrays use in parallel. setActivity creates a Handler on the activity's main looper.
 * startMeasUtility, ReadMeasurement and closeMeasUtility only post messages to that Handler, so
 * MeasUtility is created, read and closed on that thread, and these calls do nothing before
 * setActivity. Replies come back through userCallback, are parsed by device type into an integer
 * distance and a state code, and are pushed to the registered BluetoothStateListener.
 */
package com.jalreza.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class MeasureDevice {
    private final int BLUETOOTH_START = 1;
    private final int BLUETOOTH_READ = 2;
    private final int BLUETOOTH_CLOSE = 3;

    /**
     * Each type value is also an index into mMeasSize, Service_UUID, Service_CMD_UUID and
     * Service_DATA_UUID, so a new type needs an entry at the same position in all four.
     */
    public static final int MEASURE_DEVICE_JMM = 0;
    public static final int MEASURE_DEVICE_MONOLITH = 1;
    public static final int MEASURE_DEVICE_SNDWAY = 2;
    public static final int MEASURE_DEVICE_THINRAD = 3;
    /**
     * These are matched as substrings of the advertised name. Their positions matter:
     * setDeviceName maps entries 0 and 1 to JMM, 2 to MONOLITH, 3 to SNDWAY, and 4 and 5 to
     * THINRAD.
     */
    public static final String[] sSupportDevice = {"JMM3", "Laser Distance Meter", "Monolith", "LDM STUDIO", "MJ-50", "T40+"};
    public static final int[] mMeasSize = {100, 100, 100, 107};
    private final String[] Service_UUID = {"0000FFB0-0000-1000-8000-00805f9b34fb",
            "0000fff0-0000-1000-8000-00805f9b34fb",
            "0000FFB0-0000-1000-8000-00805f9b34fb",
            "0000cbbb-0000-1000-8000-00805f9b34fb"};

    private final String[] Service_CMD_UUID = {"0000FFB1-0000-1000-8000-00805f9b34fb",
            "0000fff1-0000-1000-8000-00805f9b34fb",
            "0000FFB1-0000-1000-8000-00805f9b34fb",
            "0000cbb1-0000-1000-8000-00805f9b34fb"};

    private final String[] Service_DATA_UUID = {"0000FFB2-0000-1000-8000-00805f9b34fb",
            "", "0000FFB2-0000-1000-8000-00805f9b34fb",
            "0000cbb1-0000-1000-8000-00805f9b34fb"};
    private final String Service_CCC_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private String sActiveDeviceName;
    private int mActiveDeviceType = -1;
    private final String MEASURE_SETTING = "MEASURE_SETTING";

    private static MeasureDevice mDevice;
    private MeasUtility mMeasUtility;
    private Activity mActivity;
    private boolean haveConnect;

    private MeasureDevice() {
    }

    public static MeasureDevice getInstance() {
        if (mDevice == null) {
            mDevice = new MeasureDevice();
        }
        return mDevice;
    }

    /**
     * Returns true when any supported name occurs anywhere in the argument, so "Monolith 2"
     * matches "Monolith".
     */
    public boolean checkSupportDevice(String device) {
        for (String name : sSupportDevice) {
            if (device.indexOf(name) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tests run in order, so a name containing both "JMM3" and "Monolith" becomes JMM. An
     * unmatched name still replaces sActiveDeviceName but keeps the previous type.
     */
    public void setDeviceName(String name) {
        sActiveDeviceName = name;
        if (name.indexOf(sSupportDevice[0]) >= 0 ||
                (name.indexOf(sSupportDevice[1]) >= 0)) {
            mActiveDeviceType = MEASURE_DEVICE_JMM;
            sActiveDeviceName = name;
        } else if (name.indexOf(sSupportDevice[2]) >= 0) {
            mActiveDeviceType = MEASURE_DEVICE_MONOLITH;
            sActiveDeviceName = name;
        } else if (name.indexOf(sSupportDevice[3]) >= 0) {
            mActiveDeviceType = MEASURE_DEVICE_SNDWAY;
            sActiveDeviceName = name;
        } else if (name.indexOf(sSupportDevice[5]) >= 0 ||
                (name.indexOf(sSupportDevice[4]) >= 0)) {
            mActiveDeviceType = MEASURE_DEVICE_THINRAD;
            sActiveDeviceName = name;
        }
    }

    /**
     * For example, THINRAD gives 107, and the value is 100 while no type is set.
     */
    public int getDeviceSize() {
        int val = 100;
        switch (mActiveDeviceType) {
            case MEASURE_DEVICE_JMM:
            case MEASURE_DEVICE_MONOLITH:
            case MEASURE_DEVICE_SNDWAY:
            case MEASURE_DEVICE_THINRAD:
                val = mMeasSize[mActiveDeviceType];
                break;
            default:
                break;
        }
        return val;
    }

    public int getDeviceType() {
        return mActiveDeviceType;
    }

    /**
     * A type must be set first, because at the default -1 the array lookup throws; the two getters
     * below follow the same rule.
     */
    public UUID getDeviceUUID() {
        return UUID.fromString(Service_UUID[mActiveDeviceType]);
    }

    public UUID getCMDLineUUID() {
        return UUID.fromString(Service_CMD_UUID[mActiveDeviceType]);
    }

    public UUID getDATALineUUID() {
        return UUID.fromString(Service_DATA_UUID[mActiveDeviceType]);
    }

    public UUID getCCCUUID() {
        return UUID.fromString(Service_CCC_UUID);
    }

    /**
     * Passing null closes any MeasUtility at once rather than through the handler, and the old
     * handler is kept.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            mHandler = new MainHandler(mActivity.getMainLooper());
        } else {
            imCloseBluetoothDevice();
        }
    }

    public boolean isConnected() {
        return haveConnect;
    }

    public void setBluetoothListener(BluetoothStateListener l) {
        mBluetoothListener = l;
    }

    public class BluetoothState {
        public int errorCode;    // 表示的错误代码
        public String errorMessage;    // 表示的错误信息

    }

    /**
     * One instance is changed and handed to the listener on every state change, so a listener that
     * keeps a reference later sees newer codes.
     */
    BluetoothState bluetoothState = new BluetoothState();

    private BluetoothStateListener mBluetoothListener;

    private Gson gson = new Gson();

    private MainHandler mHandler;

    /**
     * On the main looper this becomes BLUETOOTH_START, which replaces any existing MeasUtility.
     */
    public void startMeasUtility() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(BLUETOOTH_START);
        }

    }

    public void closeMeasUtility() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(BLUETOOTH_CLOSE);
        }
    }

    public void ReadMeasurement() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(BLUETOOTH_READ);
        }
    }

    private SharedPreferences preferences;

    public MeasUtility.MeasCallback userCallback = new MeasUtility.MeasCallback() {

        // Parsing depends on mActiveDeviceType. JMM reads the MEASURE_SETTING preference, which
        // defaults to true, and picks the tens-rounded value when it is true or the exact
        // thousandths value otherwise. MONOLITH takes the first digit run, and SNDWAY and THINRAD
        // parse the raw bytes. A SNDWAY "ATK010#" reply, or an unset type, still reaches the
        // listener as 0.
        @Override
        public void GetResult(byte[] result) {
            int distance = 0;
            String strResult = null;
            try {
                strResult = new String(result, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (strResult == null) {
                return;
            }else if(mActiveDeviceType==MEASURE_DEVICE_JMM){
                preferences = mActivity.getSharedPreferences(MEASURE_SETTING, Context.MODE_PRIVATE);
                if (preferences.getBoolean(MEASURE_SETTING, true)) {
                    distance = MeasureStringUtils.getIntNumber(strResult);
                } else {
                    distance = MeasureStringUtils.getNumber(strResult);
                }
            } else if (mActiveDeviceType == MEASURE_DEVICE_MONOLITH) {
                distance = MeasureStringUtils.getMonolithData(strResult);

            } else if (mActiveDeviceType == MEASURE_DEVICE_SNDWAY) {
                if (!strResult.equals("ATK010#")) {
                    distance = MeasureStringUtils.getSDWayData(result);
                }
            } else if (mActiveDeviceType == MEASURE_DEVICE_THINRAD) {
                distance = MeasureStringUtils.getThinRadData(result);
            }
            if(mBluetoothListener!=null){
                mBluetoothListener.setMeasureVal(distance);
            }
        }

        // Only four strings change anything. "成功连接" gives code 0, "断开连接" or "蓝牙关闭" gives code 2,
        // and "连接超时" gives code 1. The last three also queue a close, and any other string is only
        // logged.
        @Override
        public void GetState(String state) {
            ACSUtilityService.LogCat.d("bluetooth", "GetState:" + state);
            if (state.equals("成功连接")) {
                if (!haveConnect) {
                    haveConnect = true;
                }
                bluetoothState.errorCode = 0;
                bluetoothState.errorMessage = "测距仪连接成功";
                setBluetoothStatus(bluetoothState);
            }

            if (state.equals("断开连接") || state.equals("蓝牙关闭")) {
                if (haveConnect) {
                    haveConnect = false;
                }
                bluetoothState.errorCode = 2;
                bluetoothState.errorMessage = "连接已断开";
                setBluetoothStatus(bluetoothState);
                // Because the close is posted to the main looper, MeasUtility is closed after the
                // current callback returns, and only if a handler exists.
                closeMeasUtility();
            }

            if (state.equals("连接超时")) {
                haveConnect = false;
                bluetoothState.errorCode = 1;
                bluetoothState.errorMessage = "未找到测距仪";
                setBluetoothStatus(bluetoothState);
                closeMeasUtility();
            }
        }
    };

    public interface BluetoothStateListener {
        public void setStatus(BluetoothState state);
        public void setMeasureVal(int mVal);
    }

    /**
     * Also clears haveConnect, so isConnected returns false after any close, even one that came
     * without a disconnect state.
     */
    private void imCloseBluetoothDevice() {
        if (mMeasUtility != null) {
            mMeasUtility.CloseMeasDevice();
            mMeasUtility = null;
        }
        haveConnect = false;
    }

    private void setBluetoothStatus(BluetoothState state) {
        if (mBluetoothListener != null) {
            mBluetoothListener.setStatus(state);
        }
    }

    private class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLUETOOTH_START:
                    ACSUtilityService.LogCat.e("bluetooth", "start bluetooth!");
                    // Closing the previous instance first keeps at most one ACSUtility session per
                    // MeasureDevice.
                    if (mMeasUtility != null) {
                        mMeasUtility.CloseMeasDevice();
                        mMeasUtility = null;
                    }

                    if (mActivity != null) {

                        // The constructor prompts for Bluetooth and creates ACSUtility, whose
                        // ready callback starts enumeration, so connecting needs no separate
                        // ReadMeasurement.
                        mMeasUtility = new MeasUtility(mActivity.getBaseContext(), mActivity, userCallback);

                    } else {
                        ACSUtilityService.LogCat.e("bluetooth", "activity is null!");
                    }
                    break;
                case BLUETOOTH_READ:
                    if (mMeasUtility != null) {
                        mMeasUtility.GetDistance();
                    }
                    break;
                case BLUETOOTH_CLOSE:
                    imCloseBluetoothDevice();
                    break;
                default:
                    break;
            }
        }
    }

}
