package com.jalreza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import cn.jalreza.lib.R;

import com.jalreza.imagenote.JMMImgNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Runs in a sandbox of its own (the camera shadow), so it never loads the engine library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpersTest.CameraShadow.class)
public class HelpersTest {

    /** A device whose camera can be taken away: Camera.open() then answers null, as Android does. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        static boolean present;

        @Implementation
        protected static Camera open() {
            return present ? open(0) : null;
        }
    }

    @Test
    public void cameraCheck() {
        CameraShadow.present = true;
        assertTrue(JMMImgNoteActivity.isCameraUseable());
        CameraShadow.present = false;
        assertFalse(JMMImgNoteActivity.isCameraUseable());
    }

    @Test
    public void textAndToasts() throws InterruptedException {
        assertEquals("safe", StringUtils.getString(null, "safe"));
        assertEquals("", StringUtils.getTrimString((String) null));
        Calendar midnight = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 0, 5, 0);
        assertEquals("2026-12-16 24:05", StringUtils.getFormatDate(midnight.getTime(), StringUtils.DATE_FORMAT_YMDKM));
        assertEquals("", StringUtils.getFormatDate(null, StringUtils.DATE_FORMAT_YMD));
        final Date day = midnight.getTime();
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 5000; i++) {
                    StringUtils.getFormatDate(day, StringUtils.DATE_FORMAT_MD);
                }
            }
        });
        other.start();
        for (int i = 0; i < 5000; i++) {
            assertEquals("2026-12-16", StringUtils.getFormatDate(day, StringUtils.DATE_FORMAT_YMD));
        }
        other.join();
        assertEquals(0.75, StringUtils.splitString2Double("12.75kg"), 1e-9);
        assertEquals(0.0, StringUtils.splitString2Double("12kg"), 1e-9);

        ToastUtil.init(RuntimeEnvironment.getApplication());
        ToastUtil.showMessage("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ToastUtil.showMessage(R.string.app_name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JMM", ShadowToast.getTextOfLatestToast());
    }
}
