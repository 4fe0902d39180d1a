/*
 * Runs an image-annotation screen. It either captures a new photo or opens an existing annotated
 * one, then shows it in a JMMPictureNoteViewGroup where line, text and move modes are toggled, and
 * returns the exported notes to the caller as the activity result. Work arrives from the photo
 * helper's callback, from a worker thread that decodes, rotates and saves the photo, from the
 * measuring-device singleton and from MJSdk file events; each posts a Message to mHandler, which
 * does the view and dialog updates. The static basePath is shared along this path: it starts as a
 * storage directory and is replaced by the path of the image that MSG_ADD_IMG loads and finish
 * reports. Listeners set on the singletons in onCreate are removed in finish, or in onDestroy when
 * finish was not called.
 */
package com.jalreza.imagenote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalreza.lib.MJSdk;

import com.jalreza.bean.PhotoType;
import com.jalreza.bluetooth.MeasureDevice;
import com.jalreza.utils.CommonUtil;
import com.jalreza.utils.EmptyUtils;
import com.jalreza.utils.JMMPermissionUtil;
import com.jalreza.utils.PhotoManager;
import com.jalreza.utils.StringUtils;
import com.jalreza.utils.SystemIntentUtils;
import com.jalreza.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller passes a "create_imgnote" flag and a "params" JSON string. The result carries notes,
 * tmpPath, mode, params and photoId, or RESULT_CANCELED when a new or re-edited photo was never
 * successfully added.
 */
public class JMMImgNoteActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Values of mMode. NEW means the screen was started to capture a photo, OPEN means it shows an
     * existing mark, and REEDIT means a new photo has replaced an opened one; finish reports the
     * value under "mode".
     */
    public static final int IMG_NEW = 0;
    public static final int IMG_OPEN = 1;
    public static final int IMG_REEDIT = 2;

    private static final int REQ_WRITE_EXTERNAL_STORAGE_PERMISSION = 10;

    /**
     * Kept so anonymous callbacks can pass the activity itself, as the permission callback does
     * for the camera dialog.
     */
    protected JMMImgNoteActivity pThis;

    protected ImageButton mjsdk_nav_left;

    protected ImageButton mjsdk_nav_right;

    protected ImageButton mjsdk_nav_right2;

    protected LinearLayout mjsdk_imgnote_bottom_pane;

    // 标注, 等多选项
    protected LinearLayout mjsdk_radiogroup;

    // 保存标注值的面板
    protected LinearLayout mjsdk_imgnote_value;

    protected RelativeLayout mjsdk_common_title_header;

    protected TextView mjsdk_head_title;

    protected TextView mjsdk_nav_right_txt;

    // 输入框提示文字
    protected TextView mjsdk_imgnote_hint;

    protected RelativeLayout mjsdk_img_container;

    // 裁剪大图的显示控件
    protected ImageView mjsdk_imgnote_region;
    
    // 裁剪窗显示的背影
    protected ImageView mjsdk_imgnote_animation_bg;
    
    // 测量仪连接情况显示的图标
    protected ImageView mjsdk_imgnote_animation;
    
    // 删除标注按扭
    protected ImageView mjsdk_imgnote_delete;
    
    // 标注完成按扭
    protected ImageView mjsdk_imgnote_done;
    
    // 标注模式图标按扭
    protected RadioButton mjsdk_imgnote_text;

    protected RadioButton mjsdk_imgnote_line;

    protected RadioButton mjsdk_imgnote_yidong;

    protected EditText mjsdk_imgnote_edt_value;

    /**
     * Draws the photo and its notes; its mode, selected note and note value are driven from the
     * bottom pane, the click listener and the handler.
     */
    protected JMMPictureNoteViewGroup mjsdk_imgnote_view;
    
    /**
     * Static, so it is shared by every instance of this activity. onCreate sets it to the external
     * storage path plus "/jmm/", and it is later replaced by the path of the saved or downloaded
     * image.
     */
    protected static String basePath;
    
    /**
     * Read from the "create_imgnote" extra with default true; chooses between the capture flow and
     * the open flow in onCreate.
     */
    protected boolean bCreated;    // 是否是新创建图片标注窗口

    /**
     * Set only in the open flow, from markInfo.photoId; finish returns "" when it is null.
     */
    protected String sPhotoId;

    /**
     * Stays null when the "params" extra does not parse; finish then returns an empty "params"
     * string.
     */
    protected JSONObject jParams;    // 当前图片标注的参数信息

    protected ProgressDialog progressDialog;

    protected int mMode;
    
    /**
     * Screen density, used to turn 70 into pixels for the magnifier region, e.g. a density of 3.0
     * gives 210.
     */
    protected float density;

    /**
     * Set in onDestroy so hideProgressDialog stops dismissing a dialog once the activity is
     * destroyed.
     */
    private boolean isDestroyed;

    /**
     * Background of the device icon; replaced each time wifiAnimation loads the animated drawable.
     */
    private AnimationDrawable animationDrawable;

    /**
     * True when tapping the device icon may start a connection. It is false while connecting or
     * connected, when a tap only shows a retry toast.
     */
    private boolean isOnClick = true;

    /**
     * Mode of the note last selected in the view: null when nothing is selected, otherwise a value
     * such as "distance" or "text".
     */
    private String smode;

    /**
     * True while a "distance" note is selected; the input then takes digits only and Done appends
     * "mm".
     */
    private boolean onlyNumber;

    private Uri mPhotoUri;

    /**
     * Written by addPhoto just before the worker thread starts, then read by HandlePhoto on that
     * thread.
     */
    private String sAddPhotoPath;

    /**
     * Set only after the photo is decoded and saved. While false, finish cancels the result in NEW
     * and REEDIT modes.
     */
    private boolean bAddPhotoOk = false;

    private Bitmap mPhotoBmp;

    /**
     * Notes of the opened mark, reapplied on every MSG_ADD_IMG; cleared when a new photo replaces
     * an opened mark.
     */
    private String sNote;

    private PhotoManager photoManager;
    /**
     * 权限适配管理
     */
    private JMMPermissionUtil jmmPermissionUtil;

    private ImgNoteBluetoothListener mBluetoothListener;

    /**
     * Non-null only when an opened photo was not cached and its download is awaited.
     */
    private FileLoadMsgListener mFileLoadListener;
    
    /**
     * Message codes handled by mHandler: device status and readings, a photo ready to show,
     * progress dialog show and hide, and toasts.
     */
    private final int EVENT_BLUETOOTH_SET_STATUS = 10;

    private final int EVENT_BLUETOOTH_SET_MEASUREMENT = 11;

    private final int EVENT_FILELOAD_OK = 20;

    private final int EVENT_FILELOAD_ERROR = 21;

    private final int MSG_ADD_IMG = 30;

    private final int EVENT_SHOW_PROGRESSDLG = 40;

    private final int EVENT_HIDE_PROGRESSDLG = 41;

    private final int EVENT_SHOW_MSG = 50;

    /**
     * View ids resolved by name in onCreate; the click listener and SwitchMode dispatch by
     * comparing against them.
     */
    private int ID_Mode_Line;

    private int ID_Mode_Text;
    
    private int ID_Mode_Move;
    
    private int ID_CLICK_DEL;
    
    private int ID_CLICK_DONE;
    
    private int ID_CLICK_BACK;
    
    private int ID_CLICK_EDIT;
    
    private int ID_CLICK_WIFI;
    
	/**
	 * Binds the views, wires the listeners, then takes one of two flows. New: request camera
	 * permission and, if it is granted, open the capture dialog; the chosen path comes back
	 * through onNewPhotoReturn to addPhoto. Open: apply the stored notes, then show the cached
	 * image if MJSdk already has it, otherwise register FileLoadMsgListener and show a progress
	 * dialog until a file event arrives.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtil.getIdByName(getApplicationContext(),"layout", "mjsdk_imgnote_activity"));

        pThis = this;
        ToastUtil.init(this);

        // Resolved once here; each later click is dispatched by comparing the view id against
        // these fields.
        ID_Mode_Line  = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_line");
        ID_Mode_Text  = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_text");
        ID_Mode_Move  = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_yidong");
        ID_CLICK_DEL  = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_delete");
        ID_CLICK_DONE = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_done");
        ID_CLICK_BACK = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_nav_left");
        ID_CLICK_EDIT = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_nav_right");
        ID_CLICK_WIFI = CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_animation");

        density = getResources().getDisplayMetrics().density;

        mjsdk_nav_left = (ImageButton) findViewById(ID_CLICK_BACK);

        mjsdk_nav_right = (ImageButton) findViewById(ID_CLICK_EDIT);
       
        mjsdk_nav_right2 = (ImageButton) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_nav_right2"));

        mjsdk_common_title_header = (RelativeLayout)findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_common_header"));

        mjsdk_head_title = (TextView) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_head_title"));
        
        mjsdk_imgnote_bottom_pane = (LinearLayout) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_bottom_pane"));

        mjsdk_radiogroup = (LinearLayout) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_radiogroup"));

        mjsdk_imgnote_value = (LinearLayout) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_value"));

        mjsdk_imgnote_hint = (TextView) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_hint"));

        mjsdk_img_container = (RelativeLayout) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_img_container"));

        mjsdk_imgnote_region = (ImageView) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_region"));

        mjsdk_imgnote_animation_bg = (ImageView) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_animation_bg"));

        mjsdk_imgnote_animation = (ImageView) findViewById(ID_CLICK_WIFI);

        mjsdk_imgnote_delete = (ImageView) findViewById(ID_CLICK_DEL);
       
        mjsdk_imgnote_done = (ImageView) findViewById(ID_CLICK_DONE);

        mjsdk_imgnote_text = (RadioButton) findViewById(ID_Mode_Text);

        mjsdk_imgnote_line = (RadioButton) findViewById(ID_Mode_Line);
        
        mjsdk_imgnote_yidong = (RadioButton) findViewById(ID_Mode_Move);

        mjsdk_imgnote_edt_value = (EditText) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_edt_value"));

        mjsdk_imgnote_view = (JMMPictureNoteViewGroup) findViewById(CommonUtil.getIdByName(getApplicationContext(),"id", "mjsdk_imgnote_view"));

        // The icon's initial background must be an AnimationDrawable, because the cast here and
        // the stop calls in wifiOn and wifiAnimationClose rely on it.
        animationDrawable = (AnimationDrawable) mjsdk_imgnote_animation.getBackground();

        mjsdk_imgnote_region.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mjsdk_imgnote_region.setVisibility(View.GONE);

        mjsdk_imgnote_view.SetEditEnable(true);

        // Magnifier region of 70 dp per side, e.g. 70 × 2.0 density gives 140 px.
        mjsdk_imgnote_view.SetRegionSize((int)(70.0f * density), (int)(70.0f * density));

        // 设置测量仪状态接口
        mBluetoothListener = new ImgNoteBluetoothListener();
        // Registered on the shared singleton; finish and onDestroy set it back to null.
        MeasureDevice.getInstance().setBluetoothListener(mBluetoothListener);

        // 设置标注监听接口
        mjsdk_imgnote_view.SetImgNoteListener(mImgNoteEventListener);

        // 注册事件响应
        mjsdk_nav_left.setOnClickListener(mClickListener);

        mjsdk_nav_right.setOnClickListener(mClickListener);

        mjsdk_imgnote_done.setOnClickListener(mClickListener);

        mjsdk_imgnote_delete.setOnClickListener(mClickListener);

        mjsdk_imgnote_animation.setOnClickListener(mClickListener);

        mjsdk_imgnote_line.setOnClickListener(mClickListener);

        mjsdk_imgnote_text.setOnClickListener(mClickListener);

        mjsdk_imgnote_yidong.setOnClickListener(mClickListener);

        basePath = Environment.getExternalStorageDirectory().getPath() + "/jmm/";
        
        bCreated = getIntent().getBooleanExtra("create_imgnote", true);

        String params = getIntent().getStringExtra("params");
        Log.e("imgnote", "params" + params);
        try {
			jParams = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        photoManager = new PhotoManager();
        // A photo returned by the capture or album flow goes to addPhoto, which processes it on a
        // worker thread.
        photoManager.setPhotoReturn(new PhotoManager.PhotoReturnInterface() {
            @Override
            public void onNewPhotoReturn(String path) {
            	addPhoto(path);
            }
        });
        if (bCreated) {
            // 新建标注图片，则先执行拍照操作
            mMode = IMG_NEW;

            jmmPermissionUtil = new JMMPermissionUtil(this, new JMMPermissionUtil.JMMPermissionResult() {
                @Override
                public void onPermissionResult(boolean permit) {
                    if (permit) {
                        photoManager.buildCameraDialog(pThis,PhotoType.HOUSE,false);
                    }
                }
            });
            // The callback above receives the permission outcome; when permission is refused, no
            // capture dialog opens.
            jmmPermissionUtil.reqCameraPermission();
        }
        else {
            // 打开（编辑）已有的图片标注，下载并显示照片
            mMode = IMG_OPEN;

            // markInfo supplies photoId and notes; the notes reach the view before its background
            // file is set.
            JSONObject jmark = jParams.optJSONObject("markInfo");
            sPhotoId = jmark.optString("photoId");
            sNote = jmark.optString("notes");
            if (sNote != null && !sNote.isEmpty()) {
                mjsdk_imgnote_view.SetNoteInfo(sNote);
            }
            
            // Synchronous MJSdk lookup. A non-empty path means the image is already on disk and is
            // shown at once.
            String sPath = loadPhotoMarkFile(sPhotoId);
            if (sPath != null && !sPath.isEmpty()) {
                mjsdk_imgnote_view.SetBGFile(sPath);
            }
            else {
                mFileLoadListener = new FileLoadMsgListener();

                // From here the image arrives asynchronously: file_is_ready sets basePath and
                // posts MSG_ADD_IMG.
                MJSdk.getInstance().regMessageListener(mFileLoadListener);

                Bundle b =new Bundle();
                b.putString("notify", "下载照片...");
                // Shown through the handler like every other progress dialog, with its text taken
                // from the "notify" key.
                Message msg = mHandler.obtainMessage();
                msg.what = EVENT_SHOW_PROGRESSDLG;
                msg.setData(b);
                mHandler.sendMessage(msg);            
            }
        }
        isDestroyed = false;

        // If the device is already connected, the connected icon is shown and new connect taps are
        // refused.
        if (MeasureDevice.getInstance().isConnected()){
            wifiOn();
        }
    }

    /**
     * Sets PhotoManager's static tempCachePath and outputUri for a HOUSE photo, then launches the
     * system camera. Run from the right nav button to replace the current photo.
     */
    private void startCamera() {
        PhotoManager.tempCachePath = PhotoManager.generateDirName(PhotoType.HOUSE);
        String outputUrl = PhotoManager.getFilePath(PhotoManager.tempCachePath, PhotoManager.generateFileName(PhotoType.HOUSE));
        PhotoManager.outputUri = Uri.fromFile(new File(outputUrl));
        SystemIntentUtils.toCamera(this);
    }
    
    /**
     * Tests the camera by opening it and writing its own parameters back. Any exception means it
     * is unusable, and the camera is released whenever it was opened.
     */
    public static boolean isCameraUseable(){        
        boolean canUse = true;  
        Camera camera = null;  
        try{  
            camera = Camera.open();  
            Camera.Parameters parameters = camera.getParameters();  
            camera.setParameters(parameters);  
        }catch(Exception e){
            canUse = false;  
        }  
        if(camera !=  null)  
            camera.release();      
        return canUse;
    } 
    
    @Override  
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        jmmPermissionUtil.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
    
    @Override  
    protected void onDestroy() {
    	super.onDestroy();
    	isDestroyed = true;
    	// Destroyed by the system without finish: the listeners are detached here instead.
    	if (!isFinishing()) {
    	    MeasureDevice.getInstance().setBluetoothListener(null);
    	    if (mFileLoadListener != null) {
    	        MJSdk.getInstance().unregMessageListener(mFileLoadListener);
    	    }
    	}
    }
    
	@Override
	public void finish() {
        // Listeners are detached here, or in onDestroy when the system ends the activity without
        // finish, so that the shared singletons keep no listener of a closed activity.
        MeasureDevice.getInstance().setBluetoothListener(null);

        if (mFileLoadListener != null) {
            MJSdk.getInstance().unregMessageListener(mFileLoadListener);
        }

		Intent intent = getIntent();
        // Cancelled when a photo was expected but none was processed: NEW with no photo, or REEDIT
        // after a later photo failed, because HandlePhoto clears the flag first. OPEN always
        // returns RESULT_OK with the current notes.
        if ((mMode == IMG_NEW || mMode == IMG_REEDIT) && !bAddPhotoOk) {
			setResult(RESULT_CANCELED, intent);
		}
		else {
            intent.putExtra("notes", mjsdk_imgnote_view.ExportNote());
            // tmpPath is basePath, which by now is the image file path when one was loaded or
            // saved, and otherwise still the "/jmm/" directory.
            intent.putExtra("tmpPath", basePath);
            intent.putExtra("mode", mMode);
            if (jParams != null) {
                intent.putExtra("params", jParams.toString());
            }
            else {
                intent.putExtra("params", "");
            }
            if (sPhotoId != null) {
                intent.putExtra("photoId", sPhotoId);
            }
            else {
                intent.putExtra("photoId", "");
            }
            Log.e("imgnote", "set imgnote activity result.");
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            photoManager.onActivityResult(PhotoType.HOUSE,requestCode,resultCode,data,this);
		}
    	else if (requestCode == PhotoManager.REQUEST_CAMERA || requestCode == PhotoManager.REQUEST_ALBUM || requestCode == 3) {
    		finish();
    	}
    }
	// 切换标注模式
    private void SwitchMode(int id) 
    {
        // The buttons map to the view modes DRAW_LINE, DRAW_TEXT and MOVE. Pressing the active
        // button again sets mode NONE and leaves all three unchecked. At most one button is
        // checked at a time.
        int mode = mjsdk_imgnote_view.GetMode();
        // Example: tapping the line button while in DRAW_TEXT sets DRAW_LINE, checks line and
        // unchecks text and move.
        if (id == ID_Mode_Line) {
            if (mode != JMMPictureNoteViewGroup.IMGNOTE_MODE_DRAW_LINE) {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_DRAW_LINE);
                mjsdk_imgnote_line.setChecked(true);
            }
            else {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_NONE);
                mjsdk_imgnote_line.setChecked(false);
            }

            mjsdk_imgnote_text.setChecked(false);
            mjsdk_imgnote_yidong.setChecked(false);
        }
        else if (id == ID_Mode_Text) {
            if (mode != JMMPictureNoteViewGroup.IMGNOTE_MODE_DRAW_TEXT) {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_DRAW_TEXT);
                mjsdk_imgnote_text.setChecked(true);
            }
            else {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_NONE);
                mjsdk_imgnote_text.setChecked(false);
            }
            mjsdk_imgnote_line.setChecked(false);
            mjsdk_imgnote_yidong.setChecked(false);
        }
        else if (id == ID_Mode_Move) {
            if (mode != JMMPictureNoteViewGroup.IMGNOTE_MODE_MOVE) {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_MOVE);
                mjsdk_imgnote_yidong.setChecked(true);
            }
            else {
                mjsdk_imgnote_view.SetMode(JMMPictureNoteViewGroup.IMGNOTE_MODE_NONE);
                mjsdk_imgnote_yidong.setChecked(false);
            }
            mjsdk_imgnote_line.setChecked(false);
            mjsdk_imgnote_text.setChecked(false);
        }
    }

    // 注释编辑后，刷新底部标注模式选择窗和输入框区域
    private void refreshBottomView(boolean bottom, boolean onlyNumber){
        // bottom=true shows the mode pane and hides the value pane and keyboard; false shows the
        // value pane filled from the selected note's value.
        if(bottom){
            // With no selection this switches to move mode. SwitchMode toggles, so if the view is
            // already in MOVE mode this call turns move mode off.
            if(smode==null){
                SwitchMode(ID_Mode_Move);
            }
            mjsdk_imgnote_bottom_pane.setVisibility(View.VISIBLE);
            mjsdk_imgnote_value.setVisibility(View.GONE);
            hideInputMethod(mjsdk_imgnote_edt_value);
        }else{
            if(onlyNumber){
                mjsdk_imgnote_edt_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                mjsdk_imgnote_hint.setVisibility(View.VISIBLE);
                // Only the leading digits are kept, e.g. "120mm" becomes "120"; Done adds "mm"
                // back.
                mjsdk_imgnote_edt_value.setText(splitNumberString(mjsdk_imgnote_view.GetNoteValue()));
            }
            else{
                mjsdk_imgnote_edt_value.setInputType(InputType.TYPE_CLASS_TEXT);
                mjsdk_imgnote_hint.setVisibility(View.GONE);
                mjsdk_imgnote_edt_value.setText(mjsdk_imgnote_view.GetNoteValue());
            }
            mjsdk_imgnote_bottom_pane.setVisibility(View.GONE);
            mjsdk_imgnote_value.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks a connection attempt in progress: icon taps are refused, and the animated drawable is
     * loaded fresh and started.
     */
    private void wifiAnimation(){
        isOnClick = false;
        mjsdk_imgnote_animation.setBackgroundResource(CommonUtil.getIdByName(getApplicationContext(),"drawable", "mjsdk_wifi_animation"));
        animationDrawable = (AnimationDrawable)mjsdk_imgnote_animation.getBackground();
        animationDrawable.start();
    }

    /**
     * Stops whichever animation is held and shows the connected icon; taps stay refused.
     */
    private void wifiOn(){
        isOnClick = false;
        animationDrawable.stop();
        mjsdk_imgnote_animation.setBackgroundResource(CommonUtil.getIdByName(getApplicationContext(),"drawable", "mjsdk_bluetooth_2"));
    }

    /**
     * Stops the animation, shows the disconnected icon and allows a new connect tap.
     */
    private void wifiAnimationClose(){
        isOnClick = true;
        animationDrawable.stop();
        mjsdk_imgnote_animation.setBackgroundResource(CommonUtil.getIdByName(getApplicationContext(),"drawable", "mjsdk_bluetooth_0"));
    }

	/**
	 * Called from the photo callback; the path is stored in a field for HandlePhoto, which runs on
	 * a new thread through addPhotoRunnable.
	 */
	private void addPhoto(String path) {
		Log.e("imgnote", "add photo:" + path);
        sAddPhotoPath = path;
		
		new Thread(addPhotoRunnable).start();
	}
	
	/**
	 * Runs on the worker thread. It reads the picture's rotation, decodes the file, scales it with
	 * imageZoom, rotates it when needed, saves it to a sibling file, points basePath at that file
	 * and posts MSG_ADD_IMG. On a decode failure or an IOException, bAddPhotoOk stays false.
	 */
	private void HandlePhoto() {
	    Log.e("imgnote", "handle photo ..." + sAddPhotoPath);
	    
		bAddPhotoOk = false;		
		
		int degree = CommonUtil.readPictureDegree(sAddPhotoPath);

		// Builds the sibling name, e.g. "/a/b/p.jpg" gives suffix "jpg" and path2 "/a/b/p_1.jpg".
		int suffix_p = sAddPhotoPath.lastIndexOf(".");
		String sSuffix = sAddPhotoPath.substring(suffix_p + 1);
		String path2 = sAddPhotoPath.substring(0, suffix_p);
		path2 += "_1.";
		path2 += sSuffix;
		
		try
		{
			Log.e("imgnote", "handle photo decode file:" + sAddPhotoPath);
			Bitmap bmp = BitmapFactory.decodeFile(sAddPhotoPath);
	        Log.e("imgnote", "handle photo 2");
			if (bmp == null)
			{
			    ToastUtil.showMessage("照片不存在");
				Log.e("imgnote", "decode file failed:" + sAddPhotoPath);
				hideProgressDialog();
				return;
			}
    		
			mPhotoBmp = null;
			
			Log.e("imgnote", "handle photo 3");

			Bitmap bmpzoom = CommonUtil.imageZoom(bmp);
	        Log.e("imgnote", "handle photo 4");

			Log.e("imgnote", "save photo to:" + path2);
			// Rotation happens only for a positive degree such as 90; 0 saves the zoomed bitmap as
			// it is.
			if (degree > 0){
			    Log.e("imgnote", "handle photo 5");
				Bitmap rota_bmp = CommonUtil.rotateBitmap(degree, bmpzoom);
	            Log.e("imgnote", "handle photo 6");
				mPhotoBmp = rota_bmp;
				
				CommonUtil.saveFile(basePath, rota_bmp, path2);
	            Log.e("imgnote", "handle photo 7");
			}
			else{
			    mPhotoBmp = bmpzoom;
			    Log.e("imgnote", "handle photo 8");
			    
				CommonUtil.saveFile(basePath, bmpzoom, path2); 
			}
			
			// From here basePath names the saved image, which MSG_ADD_IMG loads and finish returns
			// as tmpPath.
			basePath = path2;
			bAddPhotoOk = true;
			

			// A new photo over an opened mark drops that mark's notes and turns the result into
			// REEDIT.
			if (mMode == IMG_OPEN) {
			    sNote = "";
			    mMode = IMG_REEDIT;
			}

			Bundle b =new Bundle();

            Message msg = mHandler.obtainMessage();
			msg.what = MSG_ADD_IMG;
			msg.setData(b);
			mHandler.sendMessage(msg);
			
		}catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showMessage("增加照片失败");
		}
		
	}

	/**
	 * Asks MJSdk synchronously for the mark cache path of a photo. errorCode is read inside
	 * "result", and optInt gives 0 when the key is absent, so a missing code counts as success.
	 * Returns null on failure and "" when catchePath is absent.
	 */
	private String getPhotoMarkPath(String photo) {
        String path = null;

        JSONObject jobj = new JSONObject();
        try {
           jobj.put("ns", "image");
           jobj.put("cmd", "get_mark_catche_path");
           jobj.put("photoId", photo);
        } catch (JSONException e) {
            e.printStackTrace();
            return path;
        }

        String sreq = jobj.toString();
        String sret = MJSdk.getInstance().Execute(sreq);
        Log.e("imgnote", "get_mark_catche_path ret:" + sret);
        try {
            JSONObject jret = new JSONObject(sret);
            JSONObject jresult = jret.optJSONObject("result");
            int errCode = jresult.optInt("errorCode");
            if (errCode == 0) {
                path = jresult.optString("catchePath");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Same request shape with cmd load_mark_photo_file, but here errorCode is read at the top
     * level of the reply and catchePath inside "result". onCreate shows the image at once when
     * this returns a non-empty path.
     */
    private String loadPhotoMarkFile(String photo) {
        String path = null;

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("ns", "image");
            jobj.put("cmd", "load_mark_photo_file");
            jobj.put("photoId", photo);
        } catch (JSONException e) {
            e.printStackTrace();
            return path;
        }

        String sreq = jobj.toString();
        String sret = MJSdk.getInstance().Execute(sreq);
        Log.e("imgnote", "load_mark_photo_file ret:" + sret);
        try {
            JSONObject jret = new JSONObject(sret);
            int errCode = jret.optInt("errorCode");
            if (errCode == 0) {
                JSONObject jresult = jret.optJSONObject("result");
                path = jresult.optString("catchePath");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns the run of digits at the start of str, because a pattern ending in * first matches
     * at index 0 even when the match is empty. For example, "120mm" gives "120" and "mm" gives "".
     * Non-empty matches are also printed to standard output.
     */
    public static String splitNumberString(String str) {
        String regEx = "[0-9]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if(m.find()){
            if(!"".equals(m.group())){
                System.out.println(m.group());
            }
            return m.group();
        }
        return "0";
    }
    
    /**
     * Hook called whenever the progress dialog is dismissed; it is empty here and public, so a
     * subclass may override it.
     */
    public void onProgressDlgDismiss() {
    	
    }
    
    /**
     * Builds the dialog once. Because it is not cancelable, the back key is handled by the key
     * listener, which dismisses it on key-down.
     */
    private void initProgressDialog() {
		if (progressDialog != null)
		{
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    			onProgressDlgDismiss();
    		}
    	});

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

    			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    			      progressDialog.dismiss();  
        	    }
    			// Returning false leaves the event unconsumed; with the dialog not cancelable, the
    			// explicit dismiss above is what closes it.
    			return false;
    		}
    	});
	}
	
    /**
     * Creates the dialog lazily and shows it with the default loading text.
     */
    public void  showProgressDialog() {
		if (progressDialog == null){
			initProgressDialog();
		}
		
		progressDialog.setMessage("加载中...");
		progressDialog.show();

	}

    public void  showProgressDialog(String tips) {
		if (progressDialog == null){
			initProgressDialog();
		}
		
		progressDialog.setMessage(tips);
		progressDialog.show();

	}
    
    /**
     * Dismisses the dialog only when it is showing and the activity is not destroyed; any
     * exception is logged and swallowed.
     */
    public void hideProgressDialog(){
        try {
    		if(progressDialog != null){
    			if(progressDialog.isShowing() && !isDestroyed){
    				progressDialog.dismiss();
    			}
    		}
        }catch (Exception e){
            e.printStackTrace();
        }
	}

    /**
     * Returns false when there is no view or context, otherwise whether the input method manager
     * hid the keyboard for the view's window token.
     */
    public static boolean hideInputMethod(View view) {
        if (view == null || view.getContext() == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * One listener for every clickable view, dispatched by id. Done saves the input into the
     * selected note, delete removes that note, the right nav button retakes the photo, the device
     * icon starts connecting, the mode buttons toggle, and back finishes.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            int id = v.getId();
            if(id == ID_CLICK_DONE){
                // Empty input is refused and the value pane stays open.
                if(EmptyUtils.isEmpty(StringUtils.getString(mjsdk_imgnote_edt_value))){
                    ToastUtil.showMessage("请填写内容");
                    return;
                }
                if(onlyNumber){
                    // Distance notes store their unit, e.g. "120" is saved as "120mm".
                    mjsdk_imgnote_view.SetNoteValue(StringUtils.getString(mjsdk_imgnote_edt_value)+"mm");
                }else{
                    mjsdk_imgnote_view.SetNoteValue(StringUtils.getString(mjsdk_imgnote_edt_value));
                }
                refreshBottomView(true,false);
            }else if(id == ID_CLICK_DEL){
                mjsdk_imgnote_view.DeleteSelectedNote();
                ToastUtil.showMessage("删除成功");
                refreshBottomView(true,false);
            }else if (id ==  ID_CLICK_EDIT){
                startCamera();
            }else if (id ==  ID_CLICK_WIFI){
                if (!isOnClick){
                    ToastUtil.showMessage("请稍后重试");
                }else {
                	// Connecting requires an SDK level above JELLY_BEAN_MR1 (API 17); older
                	// versions only get a toast.
                	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
                		ToastUtil.showMessage("我们不能支持4.3版本以下的安卓系统，请升级手机系统");
                	}else{
                		MeasureDevice.getInstance().startMeasUtility();
                		wifiAnimation();
                	}
                }
            }else if (id == ID_Mode_Text || id == ID_Mode_Line || id == ID_Mode_Move){
                SwitchMode(id);
            }else if(id == ID_CLICK_BACK){
                finish();
            }

        }
	};
	
	/**
	 * Bridges the measuring device to the UI: each callback copies its values into a Bundle and
	 * posts a message, so the handler does the view work.
	 */
	private class ImgNoteBluetoothListener implements MeasureDevice.BluetoothStateListener {
		@Override
		public void setStatus(MeasureDevice.BluetoothState status) {
            Bundle b = new Bundle();
            b.putInt("errorCode", status.errorCode);
            b.putString("errorMessage", status.errorMessage);
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_BLUETOOTH_SET_STATUS;
            msg.setData(b);
            mHandler.sendMessage(msg);
		}
		
		@Override
		public void setMeasureVal(int val) {
            Bundle b = new Bundle();
            b.putInt("val", val);
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_BLUETOOTH_SET_MEASUREMENT;
            msg.setData(b);
            mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Events from the note view: the clipped bitmap for the magnifier, the magnifier's placement,
	 * and selection changes that swap the bottom panes.
	 */
	private JMMPictureNoteViewGroup.ImgNoteEventListener mImgNoteEventListener = new JMMPictureNoteViewGroup.ImgNoteEventListener() {
		
		@Override
		public void onImgClip(Bitmap bm) {
			// A null clip keeps the previous bitmap in the magnifier.
			if (bm != null)
			{
				mjsdk_imgnote_region.setImageBitmap(bm);
			}
		}
		
		@Override
		public void onScaleRegionChange(int status) {
		      // GONE hides the magnifier, LEFT shows it on the left, and RIGHT moves it to the right
		      // without changing its visibility.
		      switch (status)
		      {
		        case JMMPictureNoteViewGroup.IMGSCALE_AREA_GONE: 
		        {
		        	mjsdk_imgnote_region.setVisibility(View.GONE);	
		        }
		        break;
		          
		        case JMMPictureNoteViewGroup.IMGSCALE_AREA_LEFT: 
		        {
		        	mjsdk_imgnote_region.setVisibility(View.VISIBLE);
		        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        	
		        	mjsdk_imgnote_region.setLayoutParams(lp);	
		        }
		        break;
		            
		        case JMMPictureNoteViewGroup.IMGSCALE_AREA_RIGHT:
		        {
		        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        	
		        	mjsdk_imgnote_region.setLayoutParams(lp);	
		        }
		        break;
		            
		        default: break;
		      }
		}

		@Override
		public void onSelectedChange(String mode, String value) {
            // Stored for refreshBottomView, which switches to move mode only when it is null.
            smode = mode;
            // null means a deselection, "distance" opens numeric input and "text" opens free text;
            // any other mode is stored but changes no pane.
            if(mode == null){
                onlyNumber = false;
                refreshBottomView(true,onlyNumber);
            }else if (mode.equals("distance")){
                onlyNumber = true;
                refreshBottomView(false,onlyNumber);
            }else if (mode.equals("text")){
                onlyNumber = false;
                refreshBottomView(false,onlyNumber);
            }
		}
		
	};

	/**
	 * Created on the thread that constructs the activity, so worker-thread and listener code
	 * reaches the views only through its messages.
	 */
	private Handler mHandler = new Handler()
    {  
        @Override
        public void handleMessage(Message msg)
        {
        	Bundle b = msg.getData();
        	switch (msg.what){
                case EVENT_BLUETOOTH_SET_STATUS:{
                    int errCode = b.getInt("errorCode");
                    String errMsg = b.getString("errorMessage");
                    Log.e("bluetooth", "code:"+errCode+", status:"+errMsg);
                    // errorCode 0 is a connection, so the connected icon and the message are
                    // shown. Other codes are shown only while an attempt or connection was active,
                    // then the icon resets to disconnected.
                    if (errCode == 0){
                        wifiAnimationClose();
                        // Calling wifiOn after the close leaves isOnClick false, so icon taps are
                        // refused while connected.
                        wifiOn();
                        ToastUtil.showMessage(errMsg);
                    }else{
                        if (!isOnClick){
                            ToastUtil.showMessage(errMsg);
                        }
                        wifiAnimationClose();
                    }
                }
                break;
                case EVENT_BLUETOOTH_SET_MEASUREMENT: {
                    int val = b.getInt("val");
                    String sVal = String.valueOf(val);
                    // A reading fills both the input and the selected note at once, as a plain
                    // number with no "mm" suffix.
                    mjsdk_imgnote_edt_value.setText(sVal);
                    mjsdk_imgnote_view.SetNoteValue(sVal);
                }
                break;
                case MSG_ADD_IMG: {
                    Log.e("imgnote", "image note file:" + basePath);
                    // Clears the view before loading basePath and reapplying sNote, which is empty
                    // after a photo has replaced an opened mark.
                    mjsdk_imgnote_view.Reset();
                    mjsdk_imgnote_view.SetBGFile(basePath);
                    mjsdk_imgnote_view.SetNoteInfo(sNote);
                    mjsdk_imgnote_view.setVisibility(View.VISIBLE);
                    mjsdk_imgnote_view.requestLayout();
                }
                break;
                case EVENT_SHOW_PROGRESSDLG: {
                	String txt = b.getString("notify");

                	showProgressDialog(txt);
                }
                break;

                case EVENT_HIDE_PROGRESSDLG: {
                	hideProgressDialog();
                }
                break;

                case EVENT_SHOW_MSG: {
                	String txt = b.getString("notify");
                	ToastUtil.showMessage(txt);
				}
				break;

                default:break;
            }
        }  
    };

    /**
     * Registered only when the opened photo was not cached, and unregistered in finish (or in
     * onDestroy without finish). Only file_is_ready and file_is_error are acted on.
     */
    private class FileLoadMsgListener implements MJSdk.MessageListener {
    	
		@Override
		public void onSdkEvent(String msg) {
			// receive message from MJSDK
			try {
				JSONObject jobj = new JSONObject(msg);
				String ns = jobj.optString("ns");
				if (ns == null){
					return;
				}
                Log.e("imgnote", msg);
                String cmd = jobj.optString("cmd");
                // For file_is_ready, storagePath becomes basePath before the hide and load
                // messages are queued, in that order. For file_is_error, the dialog is hidden and
                // then a toast is queued.
                if (cmd.equals("file_is_ready")) {
                    JSONObject jdata = jobj.optJSONObject("data");
                    basePath = jdata.optString("storagePath");
                    mHandler.sendEmptyMessage(EVENT_HIDE_PROGRESSDLG);
                    mHandler.sendEmptyMessage(MSG_ADD_IMG);
                }
                else if (cmd.equals("file_is_error")) {
                	mHandler.sendEmptyMessage(EVENT_HIDE_PROGRESSDLG);
                	Message message = mHandler.obtainMessage();
                	message.what = EVENT_SHOW_MSG;
                	Bundle b =new Bundle();
                	b.putString("notify", "照片下载失败！");
                	message.setData(b);
                    mHandler.sendMessage(message);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Work for addPhoto's thread. The show message, the MSG_ADD_IMG posted by HandlePhoto and the
     * hide message are queued in that order, so the dialog closes after the image message is
     * handled.
     */
    private  Runnable addPhotoRunnable = new Runnable() {
		@Override
		public void run() {
			Bundle b =new Bundle();
    		b.putString("notify", "压缩照片...");
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_SHOW_PROGRESSDLG;
            msg.setData(b);
            mHandler.sendMessage(msg);
			
			HandlePhoto ();
			
			// Also sent after a failed decode, where HandlePhoto has already called
			// hideProgressDialog itself.
			mHandler.sendEmptyMessage(EVENT_HIDE_PROGRESSDLG);
		}
	};

}
