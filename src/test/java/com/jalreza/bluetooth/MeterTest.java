/*
 * Checks how MeasureDevice turns each kind of meter's reply into a distance in millimetres, and
 * which type, size and UUIDs it picks from a device name. Replies go straight to the parser
 * through userCallback.GetResult, with no Bluetooth involved. The value comes back through the
 * listener that readingsPerMeter installs.
 */
package com.jalreza.bluetooth;

import static cn.jalreza.lib.TestSupport.startApp;
import static cn.jalreza.lib.TestSupport.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jalreza.lib.JMMViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /**
     * MeasureDevice is a singleton, so the device name and listener set in these tests live on the
     * one shared instance.
     */
    private final MeasureDevice device = MeasureDevice.getInstance();
    private int reading;

    /**
     * Sets the meter type by name, then parses the reply. reading starts at -1, so a reply that
     * never reaches the listener shows as -1. The value is only seen if the listener runs before
     * GetResult returns.
     */
    private int read(String meter, byte[] reply) {
        device.setDeviceName(meter);
        reading = -1;
        device.userCallback.GetResult(reply);
        return reading;
    }

    @Test
    public void readingsPerMeter() {
        JMMViewActivity app = startApp();
        device.setBluetoothListener(new MeasureDevice.BluetoothStateListener() {
            @Override
            public void setStatus(MeasureDevice.BluetoothState state) {
            }

            @Override
            public void setMeasureVal(int mVal) {
                reading = mVal;
            }
        });
        assertEquals(12350, read("JMM3-0042", "D=12.347m".getBytes()));
        assertEquals(12340, read("JMM3-0042", "D=12.343m".getBytes()));
        assertEquals(1005, read("JMM3-0042", "D=1.005m".getBytes()));
        // With MEASURE_SETTING unset, JMM replies of 12.347 m and 12.343 m gave 12350 and 12340,
        // while 1.005 m stayed 1005. Turned off here, 12.347 m gives 12347, and it stays off for
        // the remaining readings.
        app.getSharedPreferences("MEASURE_SETTING", Context.MODE_PRIVATE).edit().putBoolean("MEASURE_SETTING", false).commit();
        assertEquals(12347, read("JMM3-0042", "D=12.347m".getBytes()));
        assertEquals(123, read("Monolith 7", "D 00123".getBytes()));
        assertEquals(1235, read("LDM STUDIO", new byte[]{'A', 'T', 'K', 0, 0, 0x30, 0x3A}));
        assertEquals(0, read("LDM STUDIO", "ATK010#".getBytes()));
        assertEquals(1234, read("T40+", "1.234".getBytes()));
        assertEquals(1001, read("T40+", "1.001".getBytes()));
        device.setBluetoothListener(null);
    }

    @Test
    public void meterTable() {
        // checkSupportDevice accepts JMM3-0042 and a name with MJ-50 after other text, and rejects
        // Phone.
        assertTrue(device.checkSupportDevice("JMM3-0042"));
        assertTrue(device.checkSupportDevice("my MJ-50"));
        assertFalse(device.checkSupportDevice("Phone"));

        device.setDeviceName("Laser Distance Meter");
        assertEquals(MeasureDevice.MEASURE_DEVICE_JMM, device.getDeviceType());
        assertEquals(100, device.getDeviceSize());
        assertEquals(uuid("FFB0"), device.getDeviceUUID());
        assertEquals(uuid("FFB1"), device.getCMDLineUUID());
        assertEquals(uuid("FFB2"), device.getDATALineUUID());
        assertEquals(uuid("2902"), device.getCCCUUID());

        device.setDeviceName("Monolith");
        assertEquals(MeasureDevice.MEASURE_DEVICE_MONOLITH, device.getDeviceType());
        assertEquals(uuid("fff0"), device.getDeviceUUID());
        try {
            // The Monolith entry has no data line, so this call must throw
            // IllegalArgumentException; reaching the next line fails the test.
            device.getDATALineUUID();
            throw new AssertionError("Monolith has no data line");
        } catch (IllegalArgumentException expected) {
        }

        device.setDeviceName("LDM STUDIO");
        assertEquals(MeasureDevice.MEASURE_DEVICE_SNDWAY, device.getDeviceType());
        device.setDeviceName("MJ-50");
        assertEquals(MeasureDevice.MEASURE_DEVICE_THINRAD, device.getDeviceType());
        assertEquals(107, device.getDeviceSize());
        assertEquals(uuid("cbb1"), device.getDATALineUUID());
        // Phone, rejected by checkSupportDevice above, still yields the THINRAD type.
        device.setDeviceName("Phone");
        assertEquals(MeasureDevice.MEASURE_DEVICE_THINRAD, device.getDeviceType());
    }
}
