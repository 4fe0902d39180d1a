/*
 * Drives JMMImgNoteActivity through its two entry paths: creating a note on a new camera photo,
 * and opening a photo already saved through MJSdk by its photoId. Photos are put in the SDK's
 * store with the new_photo_mark_save command. The camera is answered by writing a JPEG to the path
 * the activity asked for. Waiting uses idleUntil on the background image's drawable. Two of the
 * tests close the note with the left navigation button and read its result intent.
 */
package com.jalreza.imagenote;

import static cn.jalreza.lib.TestSupport.idleUntil;
import static cn.jalreza.lib.TestSupport.startApp;
import static cn.jalreza.lib.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import cn.jalreza.lib.JMMViewActivity;
import cn.jalreza.lib.MJSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ImgNoteTest {
    /**
     * One distance note of 1200mm. su/sv and eu/ev are the start and end as fractions of the
     * photo's width and height, here a line from (0.1, 0.2) to (0.6, 0.2).
     */
    static final String LINE = "[{\"type\":\"distance\",\"value\":\"1200mm\",\"su\":0.1,\"sv\":0.2,\"eu\":0.6,\"ev\":0.2}]";

    static JMMImgNoteActivity start(Activity app, boolean create, String params) {
        // create_imgnote chooses between a new photo note and opening a saved one; params goes in
        // as a JSON string.
        Intent intent = new Intent(app, JMMImgNoteActivity.class).putExtra("create_imgnote", create).putExtra("params", params);
        return Robolectric.buildActivity(JMMImgNoteActivity.class, intent).setup().get();
    }

    /** A photo in the engine's store with these notes; returns its id. */
    static String storedPhoto(Activity app, String notes) throws Exception {
        File photo = writeJpeg(new File(app.getFilesDir(), "stored.jpg"), 400, 300, 0);
        String reply = MJSdk.getInstance().Execute(new JSONObject().put("ns", "image").put("cmd", "new_photo_mark_save")
                .put("tempImageUrl", photo.getPath()).put("markInfo", new JSONObject().put("notes", notes)).toString());
        // The SDK answers with a JSON string whose result object holds the photoId of the stored
        // copy.
        return new JSONObject(reply).getJSONObject("result").getString("photoId");
    }

    static JMMImgNoteActivity openNote(Activity app, String photoId, String notes) throws Exception {
        // create is false, and markInfo carries the photoId and the notes to show on it.
        JSONObject params = new JSONObject().put("markInfo", new JSONObject().put("photoId", photoId).put("notes", notes));
        return start(app, false, params.toString());
    }

    static void waitForPhoto(final JMMImgNoteActivity note) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any drawable passes, including one left from an earlier photo; takePhoto adds
                // its own check for a changed drawable.
                return note.mjsdk_imgnote_view.GetBgImageView().getDrawable() != null;
            }
        });
    }

    /** Answers the camera that the note started with a photo of this size and EXIF orientation. */
    static File takePhoto(JMMImgNoteActivity note, int w, int h, int orientation) throws Exception {
        // The note must have started the camera with request code 1. The JPEG is written to the
        // EXTRA_OUTPUT path before the OK result is delivered, because the activity reads the
        // photo from there.
        ShadowActivity.IntentForResult camera = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = writeJpeg(new File(out.getPath()), w, h, orientation);
        shadowOf(note).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The processed photo is expected beside the capture, with _1 before .jpg. Both that file
        // and a drawable other than the one shown before must appear, so a retake is not mistaken
        // for the old photo.
        final File saved = new File(photo.getPath().replace(".jpg", "_1.jpg"));
        final Object before = note.mjsdk_imgnote_view.GetBgImageView().getDrawable();
        waitForPhoto(note);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.exists() && note.mjsdk_imgnote_view.GetBgImageView().getDrawable() != before;
            }
        });
        return saved;
    }

    @Test
    public void newPhotoNote() throws Exception {
        JMMViewActivity app = startApp();
        JMMImgNoteActivity denied = start(app, true, "{}");
        // When the camera permission is refused under request code 11, no dialog may appear, and
        // the left button then cancels.
        denied.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
        denied.mjsdk_nav_left.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JMMImgNoteActivity note = start(app, true, "{\"normalInfo\":{\"name\":\"room\"}}");
        // With permissions granted, the first item of the dialog the note opens leads to the
        // camera, as takePhoto checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        File saved = takePhoto(note, 2400, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        // The 2400x1200 photo tagged ROTATE_90 is saved upright: turned to 1200x2400, then scaled
        // to two thirds, 800x1600.
        Bitmap upright = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(800, upright.getWidth());
        assertEquals(1600, upright.getHeight());

        note.mjsdk_nav_left.performClick();
        Intent result = shadowOf(note).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        // A new note returns IMG_NEW with the saved photo's path, no marks as "[]", and the params
        // it was started with.
        assertEquals(JMMImgNoteActivity.IMG_NEW, result.getIntExtra("mode", -1));
        assertEquals(saved.getPath(), result.getStringExtra("tmpPath"));
        assertEquals("[]", result.getStringExtra("notes"));
        assertEquals("room", new JSONObject(result.getStringExtra("params")).getJSONObject("normalInfo").getString("name"));
    }

    @Test
    public void openSavedNote() throws Exception {
        JMMViewActivity app = startApp();
        String id = storedPhoto(app, LINE);
        JMMImgNoteActivity fetched = openNote(app, id, LINE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The first open downloads the photo under a progress dialog, and the dialog is dismissed
        // once the photo shows.
        assertEquals("下载照片...", shadowOf((ProgressDialog) progress).getMessage());
        waitForPhoto(fetched);
        assertFalse(progress.isShowing());
        assertTrue(fetched.mjsdk_imgnote_view.ExportNote().contains("1200mm"));

        JMMImgNoteActivity cached = openNote(app, id, LINE);
        // Opening the same id again shows no new dialog: the latest dialog is still the first one.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        waitForPhoto(cached);
        assertTrue(cached.mjsdk_imgnote_view.ExportNote().contains("1200mm"));

        // An id the store does not hold ends in the failed-download toast instead of a photo.
        openNote(app, "404", "");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "照片下载失败！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void retakeDropsTheNotes() throws Exception {
        JMMViewActivity app = startApp();
        String id = storedPhoto(app, LINE);
        JMMImgNoteActivity note = openNote(app, id, LINE);
        waitForPhoto(note);
        // The right button retakes the photo. The new photo drops the old marks, so the result is
        // IMG_REEDIT with "[]" and the same photoId.
        note.mjsdk_nav_right.performClick();
        takePhoto(note, 300, 200, 0);
        note.mjsdk_nav_left.performClick();
        Intent result = shadowOf(note).getResultIntent();
        assertEquals(JMMImgNoteActivity.IMG_REEDIT, result.getIntExtra("mode", -1));
        assertEquals("[]", result.getStringExtra("notes"));
        assertEquals(id, result.getStringExtra("photoId"));
    }
}
