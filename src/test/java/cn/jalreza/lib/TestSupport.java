/*
 * Helpers for the Robolectric tests. They start the main JMMViewActivity, wait until work on the
 * GL thread or the main looper has run, write JPEG photos with an optional EXIF orientation, and
 * play the part of a Bluetooth laser meter. The meter helpers are used in order: meter creates the
 * named device, advertise shows it to running LE scans, acceptConnection completes the app's
 * latest GATT connection, and notifyReading then pushes readings over that connection.
 */
package cn.jalreza.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app, waits for its threads, makes photos and plays the laser meter. */
public class TestSupport {

    public static JMMViewActivity startApp() {
        // setup() drives the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(JMMViewActivity.class).setup().get();
    }

    /** Waits until what was queued on the view's GL thread so far has run. */
    public static void waitGL(JMMView view) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The five-second limit turns a stalled GL thread into a test failure rather than a hang.
        if (!done.await(5, TimeUnit.SECONDS)) {
            fail("GL thread did not run");
        }
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 500 rounds with a 10 ms sleep in each, about five seconds plus
        // idling time. The sleep lets background threads post their results, and the next idle()
        // runs those results before the condition is checked again.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /**
     * Writes a solid green w-by-h JPEG at quality 90 and creates parent folders first. An
     * orientation of 0 writes no EXIF tag at all; any other value is saved as the orientation tag.
     */
    public static File writeJpeg(File file, int w, int h, int exifOrientation) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    public static BluetoothDevice meter(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the name is set through their shadows, because
        // BluetoothDevice offers no public setter for its name.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The running scan sees the device. */
    public static void advertise(BluetoothDevice device) {
        // Every registered LE scan callback gets the device with RSSI -50 and an empty scan
        // record; with no callback registered, nothing is delivered.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, -50, new byte[0]);
        }
    }

    /** The device accepts the last connection asked of it, offering a JMM meter's service; returns its data line. */
    public static BluetoothGattCharacteristic acceptConnection(BluetoothDevice device) {
        // The FFB0 service, its FFB1 write line, its FFB2 notify line and the 2902 descriptor
        // match the UUIDs MeterTest expects for a JMM meter. They are added, and notification
        // allowed, before notifyConnection, so they are in place once the app sees the connection.
        BluetoothGatt gatt = lastGatt(device);
        BluetoothGattService service = new BluetoothGattService(uuid("FFB0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFB1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid("FFB2"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return data;
    }

    public static BluetoothGatt lastGatt(BluetoothDevice device) {
        // The newest GATT is the connection the app asked for most recently. With none, the list
        // is empty and get(-1) throws IndexOutOfBoundsException.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    public static void notifyReading(BluetoothDevice device, BluetoothGattCharacteristic line, String reading) {
        BluetoothGatt gatt = lastGatt(device);
        // Calls the app's GATT callback directly, as if the meter had notified the data line with
        // the reading's bytes in the default charset.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, line, reading.getBytes());
    }

    public static UUID uuid(String shortId) {
        // Expands a 16-bit id on the Bluetooth base UUID: FFB0 becomes
        // 0000FFB0-0000-1000-8000-00805f9b34fb. Parsing ignores hex case, so uuid("fff0") equals
        // uuid("FFF0").
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
