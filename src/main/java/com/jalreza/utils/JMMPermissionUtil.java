/*
 * Asks for camera and external storage write access under request code 11 and reports a single yes
 * or no to the JMMPermissionResult. reqCameraPermission answers at once when both are already
 * held. Otherwise the activity must forward its onRequestPermissionsResult here, and answers with
 * other request codes are ignored.
 */
package com.jalreza.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the camera and storage permissions and answers whether all are held.
 */
public class JMMPermissionUtil {
    public static final int REQUEST_CAMERA_PERMISSION = 11;
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;
    private final JMMPermissionResult result;

    public interface JMMPermissionResult {
        void onPermissionResult(boolean permit);
    }

    public JMMPermissionUtil(Activity activity, JMMPermissionResult result) {
        this.activity = activity;
        this.result = result;
    }

    public void reqCameraPermission() {
        for (String permission : CAMERA_PERMISSIONS) {
            // One missing permission is enough to request both again; the answer then arrives
            // through onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_CAMERA_PERMISSION);
                return;
            }
        }
        result.onPermissionResult(true);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty result, as from a cancelled request, counts as refused. Otherwise every entry
        // must be granted: {granted, denied} gives false.
        boolean permit = grantResults.length > 0;
        for (int grant : grantResults) {
            permit &= grant == PackageManager.PERMISSION_GRANTED;
        }
        result.onPermissionResult(permit);
    }
}
