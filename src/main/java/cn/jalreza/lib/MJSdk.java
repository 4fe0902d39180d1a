/*
 * Holds a single MJSdk instance that forwards JSON request strings to the native jalreza library
 * and passes native events on to registered listeners. The static block loads the library when the
 * class is first initialised. InitEnv then prepares the Cocos2dx helper, the measuring device and
 * a data path under the app's files directory, and hands the instance to native code.
 */
package cn.jalreza.lib;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.jalreza.bluetooth.MeasureDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Singleton front for the native "jalreza" library. Requests and replies are JSON strings passed
 * through nativeExecute.
 */
public class MJSdk {

    private static final String TAG = "JNI_LOG";
    private static final boolean bDebugMode = false;

    /**
     * Set by InitEnv and reported by IsInited; no code here resets it.
     */
    private static boolean bInited = false;
    private List<MessageListener> mRegListeners = new ArrayList<MessageListener>();

    private static String sDataPath;

    /**
     * The single write lock guards both lazy creation of the instance and the listener list; no
     * read lock is taken in this class, so all these accesses exclude one another.
     */
    private static final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private static final Lock writeLock = rwl.writeLock();

    static {
        System.loadLibrary("jalreza");
    }
    private static MJSdk pSdk = null;
    private MJSdk()
    {
    }
    public static MJSdk getInstance()
    {
        writeLock.lock();
        if(pSdk == null)
        {
            pSdk = new MJSdk();
        }
        writeLock.unlock();
        return pSdk;
    }

    public static void InitEnv(Activity activity)
    {
        Log.e(TAG, "Init Env.");
        bInited = true;
        AssetManager assetManager = activity.getAssets();

        Cocos2dxHelper.init(activity);
        Cocos2dxHelper.SetContext(activity, assetManager);

        MeasureDevice.getInstance().setActivity(activity);
        sDataPath = activity.getFilesDir().getPath() + "/jmm/";
        // Passes pSdk as it stands, so getInstance must run before InitEnv for native code to get
        // an instance rather than null.
        nativeInitJNIEnv(pSdk);
    }

    public boolean IsInited()
    {
        return bInited;
    }

    private native static void nativeInitJNIEnv(MJSdk jni);
    private native static String nativeExecute(String req);

    /**
     * The calling thread blocks until the native call returns its reply string.
     */
    public String Execute(String req)
    {
        return nativeExecute(req);
    }

    public interface MessageListener
    {
        public void onSdkEvent(String sData);
    };
    public void regMessageListener(MessageListener listener)
    {
        writeLock.lock();
        mRegListeners.add(listener);
        writeLock.unlock();
    }
    public void unregMessageListener(MessageListener listener)
    {
        writeLock.lock();
        mRegListeners.remove(listener);
        writeLock.unlock();
    }
    /**
     * Each listener runs in registration order on the calling thread while the write lock is held,
     * so registering or unregistering from another thread waits until every listener has returned.
     */
    public void callMessageListener(String message)
    {

        Log.d("jni", "sdk messag:" + message);
        writeLock.lock();
        for(MessageListener l : mRegListeners)
        {
            l.onSdkEvent(message);
        }
        writeLock.unlock();
    }

    /**
     * Each of these inner classes pairs a fixed ns and cmd with public payload fields, the same
     * ns/cmd pair that the JSON requests carry.
     */
    public class BluetoothStatus
    {
        private String ns = "ble";
        private String cmd = "status";
        public int errorCode;
        public String errorMessage;
    }

    public class BluetoothMeasVal
    {
        private String ns = "ble";
        private String cmd = "measval";
        public float  val;
    }

    public class BluetoothMeasDeviceSize
    {
        private String ns = "ble";
        private String cmd = "meas_device_size";
        public int  val;
    }
}
