/*
 * Robolectric tests that drive the app end to end against EngineStub and the TestSupport helpers.
 * They cover starting the engine view, JSON requests and events through MJSdk, photo note results,
 * permission answers, and the meter path from scan to readings in the engine. Every test starts
 * the app with startApp. Where work is queued on the GL thread, the test calls waitGL before
 * checking what the stub recorded. closeMeter runs after each test and clears the meter's
 * activity.
 */
package cn.jalreza.lib;

import static cn.jalreza.lib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.jalreza.engine.EngineStub;

import com.jalreza.bluetooth.MeasUtility;
import com.jalreza.bluetooth.MeasureDevice;
import com.jalreza.imagenote.JMMImgNoteActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Android 12 pair that checkBLPermission asks for; used as the permission list in the
     * faked answers.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    @After
    public void closeMeter() {
        // MeasureDevice is one shared instance, so it is reset after each test.
        MeasureDevice.getInstance().setActivity(null);
    }

    @Test
    public void startShowsTheEngineView() throws Exception {
        JMMViewActivity activity = startApp();
        // The activity's content must be the engine view itself.
        assertSame(activity.m_JMMView, shadowOf(activity).getContentView());
        // The stub must hold the same MJSdk instance that getInstance returns; JMMViewActivity
        // creates it before InitEnv.
        assertSame(MJSdk.getInstance(), EngineStub.getSdk());
        waitGL(activity.m_JMMView);
    }

    @Test
    public void engineAnswersRequests() throws Exception {
        JMMViewActivity activity = startApp();
        // A small JPEG written to the app's files folder.
        File photo = writeJpeg(new File(activity.getFilesDir(), "p.jpg"), 40, 30, 0);
        // notes is sent as a JSON string inside markInfo: the empty array is quoted.
        JSONObject saved = new JSONObject(MJSdk.getInstance().Execute("{\"ns\":\"image\",\"cmd\":\"new_photo_mark_save\","
                + "\"tempImageUrl\":\"" + photo.getPath() + "\",\"markInfo\":{\"notes\":\"[]\"}}"));
        // An errorCode of 0 is success; the stored file must be the same length as the source.
        assertEquals(0, saved.getInt("errorCode"));
        String id = saved.getJSONObject("result").getString("photoId");
        assertEquals(photo.length(), EngineStub.storeFile(id).length());
        JSONObject unknown = new JSONObject(MJSdk.getInstance().Execute("{\"ns\":\"image\",\"cmd\":\"nothing\"}"));
        // An unknown cmd in the image namespace answers with errorCode 1.
        assertEquals(1, unknown.getInt("errorCode"));
    }

    @Test
    public void listenersHearEngineEvents() throws Exception {
        startApp();
        final List<String> heard = new ArrayList<String>();
        final List<String> gone = new ArrayList<String>();
        MJSdk.MessageListener listener = new MJSdk.MessageListener() {
            @Override
            public void onSdkEvent(String sData) {
                heard.add(sData);
            }
        };
        MJSdk.MessageListener removed = new MJSdk.MessageListener() {
            @Override
            public void onSdkEvent(String sData) {
                gone.add(sData);
            }
        };
        MJSdk.getInstance().regMessageListener(listener);
        MJSdk.getInstance().regMessageListener(removed);
        // Registered and then removed before any event, so this listener must hear nothing.
        MJSdk.getInstance().unregMessageListener(removed);
        // The photoId names no photo; the engine answers with an event, which the test waits for
        // below.
        MJSdk.getInstance().Execute("{\"ns\":\"image\",\"cmd\":\"load_mark_photo_file\",\"photoId\":\"none\"}");
        // The event does not arrive during Execute, so the test idles until the listener has heard
        // something.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty();
            }
        });
        // Removed so that it does not stay registered into later tests.
        MJSdk.getInstance().unregMessageListener(listener);
        assertEquals("file_is_error", new JSONObject(heard.get(0)).getString("cmd"));
        assertTrue(gone.isEmpty());
    }

    @Test
    public void photoNoteResultsReachTheEngine() throws Exception {
        JMMViewActivity activity = startApp();
        Intent note = new Intent(activity, JMMImgNoteActivity.class);
        // Request code 10 is the one the engine's scene uses to open the photo note.
        activity.startActivityForResult(note, 10);
        File photo = writeJpeg(new File(activity.getFilesDir(), "p.jpg"), 40, 30, 0);
        String params = "{\"normalInfo\":{\"name\":\"room\"}}";

        String before = EngineStub.lastPhotoId();
        // A cancelled result must save nothing: the last photo id stays the same.
        shadowOf(activity).receiveResult(note, Activity.RESULT_CANCELED, new Intent().putExtra("mode", 0));
        waitGL(activity.m_JMMView);
        assertEquals(before, EngineStub.lastPhotoId());

        // mode 0 saves a new photo from tmpPath with its notes, and the design's name comes from
        // normalInfo in params.
        shadowOf(activity).receiveResult(note, Activity.RESULT_OK, new Intent().putExtra("mode", 0)
                .putExtra("notes", "[1]").putExtra("params", params).putExtra("tmpPath", photo.getPath()));
        waitGL(activity.m_JMMView);
        String id = EngineStub.lastPhotoId();
        assertEquals("[1]", EngineStub.getNotes(id));
        assertEquals("room", EngineStub.getDesign(id).getString("name"));
        assertTrue(EngineStub.storeFile(id).exists());

        // mode 1 replaces the notes of an existing photoId without a new file.
        shadowOf(activity).receiveResult(note, Activity.RESULT_OK, new Intent().putExtra("mode", 1)
                .putExtra("notes", "[2]").putExtra("params", params).putExtra("photoId", id));
        waitGL(activity.m_JMMView);
        assertEquals("[2]", EngineStub.getNotes(id));

        // mode 2 replaces a photo. The old id loses its notes and file, and a new id holds the
        // notes, with the design's id set to that new id.
        shadowOf(activity).receiveResult(note, Activity.RESULT_OK, new Intent().putExtra("mode", 2)
                .putExtra("notes", "[3]").putExtra("params", params).putExtra("photoId", id).putExtra("tmpPath", photo.getPath()));
        waitGL(activity.m_JMMView);
        String newId = EngineStub.lastPhotoId();
        assertNull(EngineStub.getNotes(id));
        assertFalse(EngineStub.storeFile(id).exists());
        assertEquals("[3]", EngineStub.getNotes(newId));
        assertEquals(newId, EngineStub.getDesign(newId).getString("id"));
    }

    @Test
    public void permissionAnswers() {
        JMMViewActivity activity = startApp();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Answering 21 with a grant must lead to a new request under 21, because the shadow
        // application still holds no Bluetooth permissions.
        activity.onRequestPermissionsResult(21, BLE, granted);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second activity, so that its last request is not mixed up with the first activity's.
        JMMViewActivity second = startApp();
        second.onRequestPermissionsResult(20, BLE, granted);
        assertEquals(20, shadowOf(second).getLastRequestedPermission().requestCode);

        // A refusal under another code, 31, must show the toast asking for the permissions.
        activity.onRequestPermissionsResult(31, BLE, new int[]{PackageManager.PERMISSION_DENIED});
        // Toasts go through the main looper, so it is idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("权限不够，请在设置中打开蓝牙和存储权限！", ShadowToast.getTextOfLatestToast());

        // Bluetooth is off: the meter, once started, asks to turn it on.
        activity.onRequestPermissionsResult(31, BLE, granted);
        shadowOf(Looper.getMainLooper()).idle();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    }

    @Test
    public void meterReachesTheEngine() throws Exception {
        JMMViewActivity activity = startApp();
        // Without the permissions, the check requests them under 20, the code used when not
        // measuring.
        activity.m_JMMView.checkBLPermission(false);
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        // From here the permission check passes, so the next call starts the meter.
        shadowOf(activity.getApplication()).grantPermissions(BLE);
        // The name must pass MeasureDevice's support check for the scan to report the device.
        BluetoothDevice device = meter("00:11:22:33:44:55", "JMM3-0042");
        activity.m_JMMView.checkBLPermission(false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        advertise(device);
        // Moves the main looper clock on by 20 s, so delayed posts such as the scan end run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        BluetoothGattCharacteristic data = acceptConnection(device);
        notifyReading(device, data, "D=12.347m");
        shadowOf(Looper.getMainLooper()).idle();
        waitGL(activity.m_JMMView);
        // The status carries errorCode 0, so the device size is sent as well.
        assertEquals(0, EngineStub.getBle("status").getInt("errorCode"));
        // A reading of 12.347 m arrives as 12350, and the device size sent after the status is
        // 100.
        assertEquals(12350, EngineStub.getBle("measval").getInt("val"));
        assertEquals(100, EngineStub.getBle("meas_device_size").getInt("val"));
    }

    @Test
    public void pickedDeviceIsOpened() throws Exception {
        JMMViewActivity activity = startApp();
        final List<String> results = new ArrayList<String>();
        MeasUtility.MeasCallback recorder = new MeasUtility.MeasCallback() {
            @Override
            public void GetResult(byte[] result) {
                results.add(new String(result));
            }

            @Override
            public void GetState(String state) {
            }
        };
        // Refusing to turn Bluetooth on must finish the activity.
        new MeasUtility(activity, activity, recorder).onActivityResult(MeasUtility.REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is now finishing.
        JMMViewActivity other = startApp();
        BluetoothDevice found = meter("00:11:22:33:44:55", "JMM3-0042");
        BluetoothDevice picked = meter("00:11:22:33:44:66", "JMM3-0066");
        MeasUtility link = new MeasUtility(other, other, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        advertise(found);
        // The device picked from the list is opened, while the device only advertised in the scan
        // must get no connection.
        link.onActivityResult(MeasUtility.REQUEST_ENUM_PORTS, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, picked));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Exactly one GATT client is made, for the picked device.
        assertEquals(1, shadowOf(picked).getBluetoothGatts().size());
        assertTrue(shadowOf(found).getBluetoothGatts().isEmpty());

        // Two readings from the Bluetooth thread before the UI thread runs: each arrives once.
        final BluetoothGattCharacteristic data = acceptConnection(picked);
        // Both notifications come from a thread other than the UI thread, before the main looper
        // runs, to show that none is lost or repeated when handed across.
        Thread ble = new Thread(new Runnable() {
            @Override
            public void run() {
                notifyReading(picked, data, "D=1.000m");
                notifyReading(picked, data, "D=2.000m");
            }
        });
        ble.start();
        ble.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Order and count must match: one result for each reading.
        assertEquals(Arrays.asList("D=1.000m", "D=2.000m"), results);
        // Closes the link so that it does not stay open into the next test.
        link.CloseMeasDevice();
    }
}
