package com.jalreza.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class SystemIntentUtils {

    /**
     * Takes a photo into PhotoManager.outputUri; the answer comes with request code 1.
     */
    public static void toCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoManager.outputUri);
        activity.startActivityForResult(intent, PhotoManager.REQUEST_CAMERA);
    }
}
