/*
 * Stand-in for the engine helper org.cocos2dx.lib.Cocos2dxHelper, with only the members that
 * MJSdk calls. It keeps the activity so that the engine stand-in finds its writable folder.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetManager;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void SetContext(Activity activity, AssetManager assetManager) {
        sActivity = activity;
    }

    /** The activity's files folder, where the engine keeps what it writes. */
    public static String getWritablePath() {
        return sActivity.getFilesDir().getPath() + "/";
    }
}
