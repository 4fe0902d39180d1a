/*
 * Hosts the engine's OpenGL ES 2 surface, drawn by a Cocos2dxRenderer, and passes laser meter
 * events on to the engine. checkBLPermission either asks for the Bluetooth permissions, or
 * registers this view as MeasureDevice's listener and then reads from or starts the meter. The
 * meter answers through setStatus and setMeasureVal. Each of these builds an MJSdk message object,
 * turns it into JSON with Gson on the calling thread, and queues the Execute call on the GL
 * thread, so this class enters the engine only from that thread.
 */
package cn.jalreza.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.jalreza.bluetooth.MeasureDevice;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * The engine's GL view. It also takes the laser meter's status and readings to the engine, on the
 * GL thread.
 */
public class JMMView extends GLSurfaceView implements MeasureDevice.BluetoothStateListener {

    private final Activity mActivity;
    /**
     * One Gson instance is shared by every message this view sends.
     */
    private final Gson gson = new Gson();

    public JMMView(Activity activity) {
        super(activity);
        mActivity = activity;
        // The client version must be set before setRenderer; GLSurfaceView throws if it is set
        // afterwards.
        setEGLContextClientVersion(2);
        setRenderer(new Cocos2dxRenderer());
    }

    /**
     * Runs r on the renderer thread after any events already queued, and returns at once.
     */
    public void runOnGLThread(Runnable r) {
        queueEvent(r);
    }

    /**
     * Asks for the permissions to scan and connect where they are missing (answered with code 21
     * when measuring, else 20); with them, reads from a connected meter or starts the meter.
     */
    public void checkBLPermission(boolean bMeasure) {
        // From Android 12 (S), scanning and connecting each need their own runtime permission;
        // earlier versions need fine location to get scan results.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // One missing permission is enough to request the whole set again. The answer goes to
            // the activity's onRequestPermissionsResult, not here, so the meter is not touched on
            // this path.
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, permissions, bMeasure ? 21 : 20);
                return;
            }
        }
        MeasureDevice device = MeasureDevice.getInstance();
        // The listener is set before any call to the meter, so the status and readings that follow
        // reach this view.
        device.setBluetoothListener(this);
        // A read needs a connected meter. Otherwise the meter utility is started, even when
        // bMeasure is true and nothing is connected.
        if (bMeasure && device.isConnected()) {
            device.ReadMeasurement();
        } else {
            device.startMeasUtility();
        }
    }

    private void sendToEngine(Object message) {
        // Serialized now, on the calling thread; only the finished string is captured, so later
        // changes to message do not change what is sent.
        final String req = gson.toJson(message);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MJSdk.getInstance().Execute(req);
            }
        });
    }

    @Override
    public void setStatus(MeasureDevice.BluetoothState state) {
        // BluetoothStatus is an inner class, so it needs an enclosing MJSdk; the shared instance
        // provides it.
        MJSdk.BluetoothStatus status = MJSdk.getInstance().new BluetoothStatus();
        status.errorCode = state.errorCode;
        status.errorMessage = state.errorMessage;
        sendToEngine(status);
        // An errorCode of 0 means success. Only then is the device size read and sent, as a second
        // message queued after the status.
        if (state.errorCode == 0) {
            MJSdk.BluetoothMeasDeviceSize size = MJSdk.getInstance().new BluetoothMeasDeviceSize();
            size.val = MeasureDevice.getInstance().getDeviceSize();
            sendToEngine(size);
        }
    }

    @Override
    public void setMeasureVal(int mVal) {
        MJSdk.BluetoothMeasVal val = MJSdk.getInstance().new BluetoothMeasVal();
        // mVal is passed on unchanged. In the test, a 12.347 m reading arrives here as 12350, so
        // any scaling happens before this call.
        val.val = mVal;
        sendToEngine(val);
    }
}
