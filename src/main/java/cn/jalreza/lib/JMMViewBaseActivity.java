/*
 * Receives results from a started activity and from permission requests, and turns a finished
 * photo edit into JSON commands for the native SDK. onActivityResult takes the edit's mode, notes,
 * params, temp path and photo id from the returned Intent and hands them to executePhotoEdit on
 * the JMMView GL thread, so the MJSdk.Execute calls made by the edit run on that thread.
 * executePhotoEdit builds one request per step and sends it through MJSdk.Execute. When a step
 * creates a photo, it reads the new photoId from the reply and passes it to setPhotoId, which
 * writes that id into the caller's normalInfo.
 */
package cn.jalreza.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.jalreza.bluetooth.MeasureDevice;
import com.jalreza.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JMMViewBaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * View that owns the GL thread and the Bluetooth permission check; both callbacks dereference
     * it without a null check, so it has to be set before any result arrives.
     */
    protected JMMView m_JMMView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored for every request code, so the Intent extras are
        // only read when the result is RESULT_OK.
        if(resultCode != RESULT_OK)
        {
            return;
        }
        switch (requestCode) {
            case 10:
            {
                final int mode = data.getIntExtra("mode", 0);
                final String notes = data.getStringExtra("notes");
                final String params = data.getStringExtra("params");
                final String tmpPath = data.getStringExtra("tmpPath");
                final String sPhotoId = data.getStringExtra("photoId");
                // The extras are copied into final locals first so the Runnable can capture them;
                // the edit itself then runs later on the GL thread, not in this callback.
                m_JMMView.runOnGLThread(new Runnable(){
                    @Override
                    public void run() {
                        executePhotoEdit(mode, notes, params, tmpPath, sPhotoId);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 20:
                // The outcome depends only on the first grant result; an interrupted request has
                // none and counts as refused. Codes 20 and 21 differ only in the flag passed to
                // checkBLPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_JMMView.checkBLPermission(false);
                }
                break;
            case 21:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    m_JMMView.checkBLPermission(true);
                }
                break;
            // Code 31 starts the measuring utility on grant, and on refusal shows a toast about
            // the missing Bluetooth and storage permissions.
            case 31:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    MeasureDevice.getInstance().startMeasUtility();
                }else{
                    ToastUtil.showMessage("权限不够，请在设置中打开蓝牙和存储权限！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 saves the temp image as a new marked photo, mode 1 updates the mark of the photo with
     * photoId, and mode 2 deletes that mark and then saves the temp image as a new photo; any
     * other mode sends nothing.
     */
    private void executePhotoEdit(int mode, String notes, String params, String tmpPath, String photoId)
    {
        Log.e("imgnote", "executePhotoEdit");
        // Starts as the incoming id, which modes 1 and 2 address, and is replaced by the id the
        // SDK returns whenever a new photo is saved.
        String sPhotoId = photoId;
        JSONObject jParams = null;
        try {
            jParams = new JSONObject(params);
        } catch (JSONException e) {
        }
        if(mode == 0)
        {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("ns", "image");
                jobj.put("cmd", "new_photo_mark_save");
                jobj.put("tempImageUrl", tmpPath);
                // normalInfo is copied from params only when present, so the request omits the key
                // instead of carrying null.
                JSONObject normal = jParams.optJSONObject("normalInfo");
                if(normal != null)
                {
                    jobj.put("normalInfo", normal);
                }
                JSONObject jmark = new JSONObject();
                jmark.put("notes", notes);
                jobj.put("markInfo", jmark);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showMessage("增加照片失败");
                return;
            }
            String sreq = jobj.toString();
            Log.e("imgnote", "new_photo_mark_save req:" + sreq);
            String sret = MJSdk.getInstance().Execute(sreq);
            Log.e("imgnote", "new_photo_mark_save ret:" + sret);
            try {
                // The reply is read as an object whose result member holds photoId; a reply that
                // is not valid JSON returns early, so setPhotoId is skipped.
                JSONObject jret = new JSONObject(sret);
                JSONObject jresult = jret.optJSONObject("result");
                sPhotoId = jresult.optString("photoId");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The new id is written back through a separate change_mark_photo_id request.
            setPhotoId(jParams, sPhotoId);
        }else if(mode == 1)
        {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("ns", "image");
                jobj.put("cmd", "change_photo_mark_save");
                // The markInfo object from params is reused and its photoId and notes are
                // overwritten in place, so any other fields the caller supplied are sent along
                // unchanged.
                JSONObject jmark = jParams.optJSONObject("markInfo");
                if(jmark == null)
                {
                    jmark = new JSONObject();
                }
                jmark.put("photoId", sPhotoId);
                jmark.put("notes", notes);
                jobj.put("markInfo", jmark);

                // The reply to change_photo_mark_save is only logged, and no new id is produced,
                // so setPhotoId is not called in this mode.
                String sreq = jobj.toString();
                Log.e("imgnote", "change_photo_mark_save req:" + sreq);
                String sret = MJSdk.getInstance().Execute(sreq);
                Log.e("imgnote", "change_photo_mark_save ret:" + sret);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showMessage("增加照片失败");
                return;
            }
        }else if(mode == 2)
        {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("ns", "image");
                jobj.put("cmd", "delete_photo_mark");
                JSONObject jmark = jParams.optJSONObject("markInfo");
                if(jmark == null)
                {
                    jmark = new JSONObject();
                }
                jmark.put("photoId", sPhotoId);
                jobj.put("markInfo", jmark);

                // The delete reply is only logged; the new save below runs whatever the SDK
                // answered, as long as the delete request could be built.
                String sreq = jobj.toString();
                Log.e("imgnote", "delete_photo_mark req:" + sreq);
                String sret = MJSdk.getInstance().Execute(sreq);
                Log.e("imgnote", "delete_photo_mark ret:" + sret);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // After the delete, the edited temp image is saved as a new photo exactly as in mode
            // 0, so the photo ends up with the id from this second reply.
            jobj = new JSONObject();
            try {
                jobj.put("ns", "image");
                jobj.put("cmd", "new_photo_mark_save");
                jobj.put("tempImageUrl", tmpPath);
                JSONObject normal = jParams.optJSONObject("normalInfo");
                if(normal != null)
                {
                    jobj.put("normalInfo", normal);
                }
                JSONObject jmark = new JSONObject();
                jmark.put("notes", notes);
                jobj.put("markInfo", jmark);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showMessage("增加照片失败");
                return;
            }
            String sreq = jobj.toString();
            Log.e("imgnote", "new_photo_mark_save req:" + sreq);
            String sret = MJSdk.getInstance().Execute(sreq);
            Log.e("imgnote", "new_photo_mark_save ret:" + sret);
            try {
                JSONObject jret = new JSONObject(sret);
                JSONObject jresult = jret.optJSONObject("result");
                sPhotoId = jresult.optString("photoId");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            setPhotoId(jParams, sPhotoId);
        }
    }

    /**
     * Puts photoId into the caller's normalInfo as id and sends that object as data; because
     * normal is the same object held by jParams, jParams also carries the new id afterwards.
     */
    private void setPhotoId(JSONObject jParams, String photoId)
    {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("ns", "image");
            jobj.put("cmd", "change_mark_photo_id");
            JSONObject normal = jParams.optJSONObject("normalInfo");

            // Without normalInfo the request is still sent, carrying only ns and cmd.
            if (normal != null) {
                normal.put("id", photoId);
                jobj.put("data", normal);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            ToastUtil.showMessage("增加照片失败");
            return;
        }
        String sreq = jobj.toString();
        Log.e("imgnote", "change_mark_photo_id req:" + sreq);
        // The reply is discarded.
        MJSdk.getInstance().Execute(sreq);
    }
}
