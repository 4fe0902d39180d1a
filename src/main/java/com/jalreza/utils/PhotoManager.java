/*
 * Offers a choice between camera and album, then resolves the chosen photo to a file path. For the
 * camera, it sets a file under the type's folder into outputUri before starting, and reads the
 * path back from that URI when request code 1 returns; for the album, it looks up the picked
 * image's path. The activity must pass its onActivityResult here, and the path goes to the
 * PhotoReturnInterface if one is set. The path state is static, so all instances share it.
 */
package com.jalreza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalreza.bean.PhotoType;

import java.io.File;
import java.util.Locale;

/**
 * Gets a new photo from the camera (request code 1) or the album (request code 2) and hands its
 * file path on.
 */
public class PhotoManager {
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_ALBUM = 2;

    /** The folder and file that the camera writes to; set before the camera starts. */
    public static String tempCachePath;
    /**
     * Static so that SystemIntentUtils can pass it to the camera; onActivityResult reads it back.
     */
    public static Uri outputUri;

    private PhotoReturnInterface photoReturn;

    public interface PhotoReturnInterface {
        void onNewPhotoReturn(String path);
    }

    public void setPhotoReturn(PhotoReturnInterface photoReturn) {
        this.photoReturn = photoReturn;
    }

    public static String generateDirName(PhotoType type) {
        // For example, HOUSE gives the external storage path plus /jmm/house/; Locale.US keeps the
        // lowercasing the same whatever the device language.
        return Environment.getExternalStorageDirectory().getPath() + "/jmm/" + type.name().toLowerCase(Locale.US) + "/";
    }

    public static String generateFileName(PhotoType type) {
        // The millisecond time keeps names apart, as in house_ followed by the time and .jpg; two
        // calls in the same millisecond give the same name.
        return type.name().toLowerCase(Locale.US) + "_" + System.currentTimeMillis() + ".jpg";
    }

    /** The file name in the folder dir, which is made where it is missing. */
    public static String getFilePath(String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name).getPath();
    }

    public void buildCameraDialog(final Activity activity, final PhotoType type, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera and item 1 the album, in the order of the array
                        // above.
                        if (which == 0) {
                            // The folder and URI are set before the camera starts, because
                            // toCamera passes outputUri on as the output file.
                            tempCachePath = generateDirName(type);
                            outputUri = Uri.fromFile(new File(getFilePath(tempCachePath, generateFileName(type))));
                            SystemIntentUtils.toCamera(activity);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            activity.startActivityForResult(intent, REQUEST_ALBUM);
                        }
                    }
                })
                .setCancelable(cancelable)
                .show();
    }

    public void onActivityResult(PhotoType type, int requestCode, int resultCode, Intent data, Activity activity) {
        // With any other request code, or when no path is found, nothing is reported.
        String path = null;
        if (requestCode == REQUEST_CAMERA) {
            // Reads the static URI that was set before the camera started.
            path = outputUri.getPath();
        } else if (requestCode == REQUEST_ALBUM) {
            path = getImagePath(activity, data.getData());
        }
        if (path != null && photoReturn != null) {
            photoReturn.onNewPhotoReturn(path);
        }
    }

    /** The file behind a picked image: MediaStore's DATA column, or the path of a file URI. */
    private static String getImagePath(Activity activity, Uri uri) {
        // Asks the provider for the DATA column of the picked URI.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                null, null, null);
        if (cursor == null) {
            // When the provider gives no answer, the URI's own path is used.
            return uri.getPath();
        }
        try {
            // An empty cursor gives null, so nothing is reported.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
