/*
 * A ViewGroup that shows a background picture in a child ImageView and lays annotation note views
 * (text and "distance" notes) over it, so the user can create, select, drag, zoom and pan them. On
 * first layout, onLayout loads the background and then imports the notes from a JSON string;
 * ExportNote writes them back out with Gson. Note positions are kept as fractions of the displayed
 * background, and getCurrOffset turns the zoomed, panned background into an on-screen origin and
 * size that every note receives through SetScaleInfo. Touch input only acts in edit mode: the
 * current mode decides whether a press creates, selects or pans, and a ScaleGestureDetector zooms.
 * While an end of a distance note is dragged, a region around the finger is cut from the view's
 * drawing cache and passed to the listener.
 */
package com.jalreza.imagenote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalreza.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child 0 is the background ImageView, because the constructor and Reset add it first. Note views
 * are added after it and are also kept in allNotes in the order they were added, which is also the
 * order text notes are numbered in.
 */
public class JMMPictureNoteViewGroup extends ViewGroup {
	
	
	//mode define
	public final static int IMGNOTE_MODE_DRAW_LINE = 0;
	public final static int IMGNOTE_MODE_DRAW_TEXT = 1;
	public final static int IMGNOTE_MODE_MOVE = 2;
	public final static int IMGNOTE_MODE_NONE = 3;
	
	/**
	 * Values reported through onScaleRegionChange: GONE while no clip is in progress, LEFT once an
	 * endpoint drag starts, and RIGHT while the clip rectangle lies within one region width and
	 * height of the top-left corner.
	 */
	public final static int IMGSCALE_AREA_GONE = 0;
	public final static int IMGSCALE_AREA_LEFT = 1;
	public final static int IMGSCALE_AREA_RIGHT = 2;
	//touch mode
	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int ZOOM = 2;
	private static final int ROTATION = 1;
	private int mode = NONE;	
	private Matrix matrixDisplay = new Matrix();
	private Matrix matrix = new Matrix();
	
	private float[] values = new float[9];
	
	
	private int mCurrMode = IMGNOTE_MODE_NONE;

	/**
	 * The selected note or null. It is the only note that SetNoteValue, dragging and
	 * DeleteSelectedNote act on.
	 */
	private JMMImgNoteBaseGroup mSelectedView;
	/**
	 * Previous touch point, so that ACTION_MOVE positions can be turned into deltas.
	 */
	private Point lastPos;
	private ImageView mBgView;
	private int mScaleRegionStatus = IMGSCALE_AREA_GONE;
	
	/**
	 * hitNotes is scratch space that is refilled on every press in MOVE mode, holding each note
	 * whose hitTest matched.
	 */
	private List<JMMImgNoteBaseGroup> allNotes;	
	private List<JMMImgNoteBaseGroup> hitNotes;
	
	
    public interface ImgNoteEventListener{
		void onImgClip(Bitmap bitmap);
		void onSelectedChange(String type, String data);
		void onScaleRegionChange(int status);
	}
    
    private ImgNoteEventListener mImgNoteListener;
       
	/**
	 * mOriginalBgBmp is the bitmap given to SetBGBitmap and is used unchanged outside edit mode.
	 * In edit mode mBgBmp is instead a fitted copy of the decoded file.
	 */
	private Bitmap mBgBmp;
	private Bitmap mOriginalBgBmp;
	/**
	 * Clip region size in pixels, 100x100 by default. getViewBitmap divides it by the view's own
	 * scale.
	 */
	private int mClipRegionW;
	private int mClipRegionH;
	/**
	 * True once the background and notes have been loaded in onLayout. Reset clears it so they
	 * load again.
	 */
	private boolean bInited = false;
	private String sBGFile;
	private String sNoteInfo;
	
	private boolean bEditEnable = false;
	private boolean bEnableScale = false;
	
	/**
	 * mRealW/mRealH hold the displayed background size in pixels. getCurrOffset rewrites them on
	 * every call, and notes receive them together with the offset.
	 */
	private int mOffX, mOffY;
	private int mRealW, mRealH;
	private int mScaleOffX, mScaleOffY;
	/**
	 * Size of the fitted background bitmap. It stays 0 until fixBackgroundImg runs, and addNote
	 * and outputBitmap fall back to the whole view while it is 0.
	 */
	private int bgValidWidth;
	private int bgValidHeight;
	private Rect mRect = new Rect();
	private ScaleGestureDetector mScaleGestureDetector = null;
	private JMMPictureNoteViewGroup pThis;
	
	@SuppressLint("NewApi")
	public JMMPictureNoteViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		pThis = this;
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		allNotes = new ArrayList<JMMImgNoteBaseGroup>();
		hitNotes = new ArrayList<JMMImgNoteBaseGroup>();
		
		mClipRegionH = mClipRegionW = 100;
		// MATRIX scale type with an identity matrix draws the bitmap at its pixel size. Zoom is
		// done with the view's scaleX/scaleY, not the image matrix.
		mBgView = new ImageView(context);
		mBgView.setScaleType(ImageView.ScaleType.MATRIX);
		mBgView.setAdjustViewBounds(true);
		mBgView.setCropToPadding(true);
		// onLayout lays out every child itself and never reads these params.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(mBgView, layoutParam);
        
        mScaleRegionStatus = IMGSCALE_AREA_GONE;
        
	}
	/**
	 * Re-adds the background view as child 0, which onLayout relies on. Clearing bInited makes the
	 * next layout reload the background and the notes. The selection goes with the notes.
	 */
	public void Reset() {
		allNotes.clear();
		mSelectedView = null;
		removeAllViews();
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mBgView, layoutParam);
		bInited = false;
	}
	public void SetImgNoteListener(ImgNoteEventListener l) {
		mImgNoteListener = l;
	}
	
	public void SetRegionSize(int w, int h) {
		mClipRegionW = w;
		mClipRegionH = h;
	}
	
	/**
	 * Choosing MOVE while already in MOVE switches back to NONE, so one control toggles dragging.
	 * For example, MOVE then MOVE gives NONE, and a third MOVE gives MOVE again.
	 */
	public void SetMode(int mode) {
		if (mCurrMode == IMGNOTE_MODE_MOVE && mode == IMGNOTE_MODE_MOVE) {
			mCurrMode = IMGNOTE_MODE_NONE;
		} else {
			mCurrMode = mode;
		}

		switch (mCurrMode) {
		default:
			break;
		}
	}

	public int GetMode() {
		return mCurrMode;
	}
	
	/**
	 * Without a selection the value is dropped, and GetNoteValue returns an empty string.
	 */
	public void SetNoteValue(String val) {		
		if (mSelectedView != null) {
			mSelectedView.setNoteValue(val);
		}
	}
	public String GetNoteValue() {
		if (mSelectedView != null) {
			return mSelectedView.getNoteValue();
		} else {
			return "";
		}
	}
	//moves the background by the given offset and updates the notes' scale info
	public void MoveImgNote(float offx, float offy) {
        float sx = mBgView.getScaleX();
        float sy = mBgView.getScaleY();
        float s = (sx > sy) ? sx : sy;
        
        float screenW = getWidth();
        float screenH = getHeight();
        
        // When zoomed, an axis on which the scaled picture still fits the view is re-centred
        // whatever the offset. For example, view 1000 wide, picture 800 and s = 1.2 give rw = 960,
        // so x is set to 100. On other axes the picture moves only by a non-zero offset, and no
        // edge limit is applied.
        if (s > 1.0) {        	
        	float cx = mBgView.getX() + offx;
            float cy = mBgView.getY() + offy;        	
        	float rw = mBgView.getWidth() * s;
        	float rh = mBgView.getHeight() * s;
        	if (rw <= screenW) {
        		cx = (float) ((screenW - mBgView.getWidth()) / 2.0);
        		mBgView.setX(cx);            		
        	} 
        	if (rh <= screenH) {
        		cy = (float) ((screenH - mBgView.getHeight()) / 2.0);
        		mBgView.setY(cy);            		
        	}
        	if (offx != 0) {        		
        		mBgView.setX(cx);
        	}
        	if (offy != 0) {        		
        		mBgView.setY(cy);
        	}
        } else {
        	s = 1;
        	float cx = (float) ((screenW - mBgView.getWidth()) / 2.0);
        	mBgView.setX(cx);
            
            float cy = (float) ((screenH - mBgView.getHeight()) / 2.0);
            mBgView.setY(cy);
        }
        
        // getCurrOffset also refreshes mRealW/mRealH, which SetScaleInfo needs, so it must run
        // before the loop.
        Point off = getCurrOffset();
        for (int i = 0; i < allNotes.size(); i++) {
        	JMMImgNoteBaseGroup notegroup = allNotes.get(i);
        	mRect.set(mScaleOffX, mScaleOffY, mRealW + mScaleOffX, mRealH + mScaleOffY);
        	notegroup.SetScaleInfo(off.x, off.y, mRealW, mRealH);
		}        
	}
	
	public void SetEditEnable(boolean edit) {
		bEditEnable = edit;
		if (bEditEnable && bEnableScale) {
		}
	}
	
	public void SetBGFile(String path) {
		sBGFile = path;		
	}
	
	/**
	 * Takes effect at the next load only outside edit mode, when mySetBackgroundBitmap() copies it
	 * into mBgBmp. mRealW/mRealH become the view size, which is 0 before the first layout.
	 */
	public void SetBGBitmap(Bitmap bmp) {
		mOriginalBgBmp = bmp;
		mBgView.setImageBitmap(bmp);
		mRealW = getWidth();
		mRealH = getHeight();
	}
	public void SetNoteInfo(String note) {
		sNoteInfo = note;
	}
	
	@SuppressLint("NewApi")
	public boolean mySetBackgroundBitmap() {
		if (!bEditEnable) {
			mBgBmp = mOriginalBgBmp;
			return true;
		} else {
			if (sBGFile == null || sBGFile.isEmpty()) {
				return false;
			}
			Bitmap bmp = BitmapFactory.decodeFile(sBGFile);
            if (bmp != null) {
            	mySetBackgroundBitmap(bmp);
            	return true;
            } else {
            	return false;
            }			
		}		
	}
	@SuppressLint("NewApi")
	public void mySetBackgroundBitmap(Bitmap bmp) {
		final int w = getWidth();
		final int h = getHeight();
		
		if (w == 0 || h ==0) {
			return;
		}
		
		int bmWidth = bmp.getWidth();
		int bmHeight = bmp.getHeight();
		
		Matrix matrix = new Matrix();
		float scaleWidth = ((float)w / bmWidth);
		float scaleHeight = ((float)h / bmHeight);
		float app_scale = (scaleWidth > scaleHeight) ? scaleHeight : scaleWidth;
		matrix.postScale(app_scale,app_scale);		
		mBgBmp = Bitmap.createBitmap(bmp, 0,0,bmWidth, bmHeight, matrix, true);		
        fixBackgroundImg();
	}
	@SuppressLint("NewApi")
	private void fixBackgroundImg() {
		int w = getWidth();
		int h = getHeight();
		//reset bgview
		bgValidWidth = mBgBmp.getWidth();
		bgValidHeight = mBgBmp.getHeight();
		mRealW = bgValidWidth;
		mRealH = bgValidHeight;
		mBgView.setImageBitmap(mBgBmp);
		mOffY = mOffX = 0;
		// If the width almost matches the view (under 10 px) the picture fills the width and is
		// centred vertically; otherwise it fills the height and is centred horizontally. For
		// example, 1080x810 in 1080x1920 gives mOffY = (1920 - 810) / 2 = 555.
		if (Math.abs(bgValidWidth - w) < 10) {
			mOffY = (h - bgValidHeight)/2;
			mBgView.setX(0);
			mBgView.setY(mOffY);
		} else {
			mOffX = (w - bgValidWidth)/2;
			mBgView.setX(mOffX);
			mBgView.setY(0);
		}
		mBgView.layout(0, 0, bgValidWidth, bgValidHeight);
	}
	
	/**
	 * Reselecting the same note does nothing and fires no callback. Passing null clears the
	 * selection silently. A new selection reports its type and value to the listener.
	 */
	public void SetSelectedView(JMMImgNoteBaseGroup note) {
		if (note == mSelectedView && note != null) {
			return;
		}
		if (mSelectedView != null) {
			mSelectedView.setSelected(false);
		}
		mSelectedView = note;
		
		if (mSelectedView != null) {
			// change to notify
			mSelectedView.setSelected(true);
			// callback
			if (mImgNoteListener != null) {
				mImgNoteListener.onSelectedChange(mSelectedView.note.type, mSelectedView.value);
			}
		}		
	}
	public ImageView GetBgImageView() {
		return mBgView;
	}
	
	/**
	 * Collects each note's getResult() in allNotes order and serialises the list as a JSON array.
	 * With no notes the result is an empty array.
	 */
	public String ExportNote() {
		JMMImgNoteBean noteBean = new JMMImgNoteBean();
		for (int i = 0; i < allNotes.size(); i++) {
			JMMImgNoteBaseGroup noteView = allNotes.get(i);
			noteBean.notes.add(noteView.getResult());
		}
		
		// The TypeToken gives Gson the element type of the generic list.
		Type type = new TypeToken<List<JMMNoteBean>>(){}.getType();
		Gson gson = new Gson();
		String sret = gson.toJson(noteBean.notes, type);
		System.out.printf("export note info:%s\n", sret);
		return sret;
	}
	
	/**
	 * Returns the top-left of the scaled background in view coordinates, and stores its displayed
	 * size in mRealW/mRealH. The image centre is cx + oriw/2, so the left edge is (screenW -
	 * realW)/2 + cx - (screenW - oriw)/2. For example, screenW 1080, oriw 1080, cx 0 and s 2 give
	 * realW 2160 and off.x -540.
	 */
	private Point getCurrOffset() {
		Point off = new Point();
		        
        float sx = mBgView.getScaleX();
        float sy = mBgView.getScaleY();
        float s = (sx > sy) ? sx : sy;
        
        float screenW = getWidth();
        float screenH = getHeight();
        float cx = mBgView.getX();
        float cy = mBgView.getY();
        // Before the background has been laid out its width is 0, so the view size stands in.
        float oriw = mBgView.getWidth() > 0 ? mBgView.getWidth() : screenW;
        float orih = mBgView.getHeight() > 0 ? mBgView.getHeight() : screenH;
        mRealW = (int) (oriw * s);
        mRealH = (int) (orih * s);
        off.x = (int) ((screenW - mRealW) / 2.0f);
        off.x = (int) (off.x + (cx - (screenW - oriw) / 2.0));
        
        off.y = (int) ((screenH - mRealH) / 2.0f);
        off.y = (int) (off.y + (cy - (screenH - orih) / 2.0));
        
		return off;
	}
	
	/**
	 * When the factory returns null, nothing is added and null is returned. The frame is the
	 * fitted background rectangle centred in the view, or the whole view before fitting.
	 */
	private JMMImgNoteBaseGroup addNote(JMMNoteBean note) {
		JMMImgNoteBaseGroup noteView = JMMImgNoteBaseGroup.create(getContext(), note);
		if (noteView != null) {			
			allNotes.add(noteView);
			addView(noteView);			
			Rect rect = new Rect();
			if (bgValidWidth > 0 && bgValidHeight >0) {
				rect.left = (getWidth() - bgValidWidth) / 2;
				rect.top = (getHeight() - bgValidHeight) / 2;
				rect.right = rect.left + bgValidWidth;
				rect.bottom = rect.top + bgValidHeight;
			} else {
				rect.left = 0;
				rect.top = 0;
				rect.right = getWidth();
				rect.bottom = getHeight();
			}
			noteView.setViewFrame(rect);
			Point off = getCurrOffset();
			noteView.SetScaleInfo(off.x, off.y, mRealW, mRealH);
			//update index
			if (note.type.equals("text")) {
				UpdateTxtNoteIndex();
				if (noteView.sttPos.x > getWidth() / 2) {
					((JMMImgTextNoteGroup) noteView).SetInLeftArea(false);
				}
				
			}
			noteView.invalidate();
		}
		
		return noteView;
	}
	
	@SuppressLint("NewApi")
	public void ImportNote(String txt) {
		System.out.printf("import notes:%s\n", txt);
		// The notes already shown are replaced: their views and the selection go too.
		for (int i = 0; i < allNotes.size(); i++) {
			removeView(allNotes.get(i));
		}
		allNotes.clear();
		mSelectedView = null;
		
		if(txt == null){return;}
		try {
			JsonParser parser = new JsonParser();
			JsonElement el = parser.parse(txt);
			// A JSON null literal, like a null argument, leaves no notes.
			if(el.isJsonNull()) return;
			JsonArray asJsonArray = el.getAsJsonArray();
			
			if (asJsonArray.isJsonArray()) {
				Iterator<JsonElement> it = asJsonArray.iterator();
				while (it.hasNext()) {
				    JMMNoteBean note = new JMMNoteBean();
					JsonElement jnote = it.next();
					JSONObject jsonObject = new JSONObject(jnote.toString());
					
					String type = jsonObject.optString("type");
				    String value = jsonObject.optString("value");
				    note.setType(type);
				    note.setValue(value);
				    
				    if (jsonObject.get("su") instanceof Double) {
				    	note.setSu(jsonObject.getDouble("su"));
				    	note.setSv(jsonObject.getDouble("sv"));
				    	note.setEu(jsonObject.getDouble("eu"));
				    	note.setEv(jsonObject.getDouble("ev"));
				    } else {
				        note.setSu(StringUtils.splitString2Double(jsonObject.getString("su")));
					    note.setSv(StringUtils.splitString2Double(jsonObject.getString("sv")));
					    note.setEu(StringUtils.splitString2Double(jsonObject.getString("eu")));
					    note.setEv(StringUtils.splitString2Double(jsonObject.getString("ev")));
				    }
				    
				    addNote(note);
				}
				// Redraws once after all notes have been added.
				invalidate();
			}		
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Finds the selection by identity, removes its view and list entry, and renumbers text notes.
	 * With no selection nothing happens, and the listener is not told.
	 */
	public void DeleteSelectedNote() {
		for (int i = 0; i < allNotes.size(); i++) {
			JMMImgNoteBaseGroup v = allNotes.get(i);
			if (v == mSelectedView) {
				removeView(mSelectedView);
				allNotes.remove(i);
				if (mSelectedView.note.type.equals("text")) {
					UpdateTxtNoteIndex();
				}
				mSelectedView = null;
				break;				
			}
		}
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		// Loading runs until mySetBackgroundBitmap succeeds. The notes are imported only after
		// that, from the string given earlier to SetNoteInfo.
		if (!bInited) {
			boolean ret = mySetBackgroundBitmap();
			if (ret) {
				ImportNote(sNoteInfo);
				bInited = true;
			}
		}
		
		for (int index = 0; index < getChildCount(); index++) {
            // In edit mode child 0 is the background, which fixBackgroundImg already laid out to
            // the bitmap size and positioned with setX/setY. Laying it out full-size here would
            // undo that.
            if (bEditEnable && index == 0) {
            	continue;
            }
			final View v = getChildAt(index);
			// Every other child covers the whole view; notes place themselves inside the frame set
			// by addNote.
			v.layout(0, 0, right - left, bottom - top);
		}
	}
	
    /**
     * Stores the touch point as a fraction of the displayed background, (pos - off) / realSize,
     * with start and end at the same point. For example, off.x -540, mRealW 2160 and x 540 give su
     * = 1080 / 2160 = 0.5.
     */
    private void createNoteAtPos(Point pos, String type) {
    	JMMNoteBean note = new JMMNoteBean();
    	Point off = getCurrOffset();
    	
    	note.su = (double) (pos.x - off.x) / mRealW;
    	note.sv = (double) (pos.y - off.y) / mRealH;
    	note.eu = (double) (pos.x - off.x) / mRealW;
    	note.ev = (double) (pos.y - off.y) / mRealH;
    	
		
		note.type = type;
		System.out.printf("create note off_x:%d off_y:%d, real_w:%d real_h:%d,\n su:%.2f sv:%.2f eu:%.2f ev:%.2f\n", mScaleOffX, mScaleOffY, mRealW,mRealH, note.su,note.sv,note.eu,note.ev);
		
		JMMImgNoteBaseGroup noteView = addNote(note);
		// Marks the end point as the hit part, and the note is selected at once, so the drag that
		// follows acts on it.
		noteView.hitValue = JMMImgNoteBase.HIT_END;
		SetSelectedView(noteView);
    }
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Outside edit mode the ViewGroup default handling runs and nothing here reacts.
		if (!bEditEnable) {
			return super.onTouchEvent(event);
		}
		final int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();		
		
		// Every event reaches the scale detector first, so a pinch can set bTouchScale before the
		// move handling below.
		mScaleGestureDetector.onTouchEvent(event);
		
		Point pos = new Point(x,y);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			{	
				// In draw modes a press creates a note. In MOVE it selects the note under the
				// finger, and pressing empty space clears the selection. In NONE only the position
				// is kept for panning.
				if (mCurrMode != IMGNOTE_MODE_NONE) {
					if (mCurrMode == IMGNOTE_MODE_DRAW_LINE) {
						createNoteAtPos(pos, "distance");
					} else if (mCurrMode == IMGNOTE_MODE_DRAW_TEXT) {
						createNoteAtPos(pos, "text");
					} else {						
						bTouchScale = false;
						//select others, set notify
						JMMImgNoteBaseGroup touchNote = null;
						hitNotes.clear();
						for (int i = 0; i < allNotes.size(); i++) {
							JMMImgNoteBaseGroup noteView = allNotes.get(i);
							String hitValue = noteView.hitTest(pos);
							if (!hitValue.equals(JMMImgNoteBase.HIT_NONE)) {
								hitNotes.add(noteView);								
							}					
						}
						// If notes overlap, the one already selected wins, so it stays grabbed;
						// otherwise the earliest-added hit note is chosen.
						if (hitNotes.size() == 1) {
							touchNote = hitNotes.get(0);
						} else if (hitNotes.size() > 1) {
							for (int i = 0; i < hitNotes.size(); i++) {
							    JMMImgNoteBaseGroup noteView = hitNotes.get(i);
								if (noteView.isSelected()) {
									touchNote = noteView;
									break;
								}
							}
							//others, set the first note selected so that it can be change
							if (touchNote == null) {
								touchNote = hitNotes.get(0);
							}
						} 					
						SetSelectedView(touchNote);
					}
				}				
				lastPos = pos;
				scaleSttX = pos.x;
				scaleSttY = pos.y;
				// Consuming the press keeps the following move and up events coming to this view.
				return true;						
			}
			
			case MotionEvent.ACTION_UP:
			{
				// After any draw or move gesture the mode becomes MOVE, so a draw mode creates one
				// note per press. The clip region is reported as GONE.
				if (mCurrMode != IMGNOTE_MODE_NONE) {
					mCurrMode = IMGNOTE_MODE_MOVE;
					mScaleRegionStatus = IMGSCALE_AREA_GONE;
					if (mImgNoteListener != null) {
						mImgNoteListener.onScaleRegionChange(mScaleRegionStatus);
					}
				}
				if (bTouchScale) {
					bTouchScale = false;
				}
				
				return true;
			}

			case MotionEvent.ACTION_MOVE:
			{
				// One finger in a non-NONE mode drags the selected note by the delta from the last
				// event.
				if(event.getPointerCount()==1 && mCurrMode != IMGNOTE_MODE_NONE) {
					if (mSelectedView != null) {
						mSelectedView.move(pos.x - lastPos.x, pos.y - lastPos.y);
						lastPos = pos;						
						
						if (mSelectedView.note.type.equals("distance")) {
							if (mImgNoteListener != null) {
								
							    //调用截取图片方法					
								if(mSelectedView.hitValue.equals(JMMImgNoteBaseGroup.HIT_START) ||
								   mSelectedView.hitValue.equals(JMMImgNoteBaseGroup.HIT_END)) 
								{
									if (mScaleRegionStatus == IMGSCALE_AREA_GONE) {
										mScaleRegionStatus = IMGSCALE_AREA_LEFT;
										if (mImgNoteListener != null) {
											mImgNoteListener.onScaleRegionChange(mScaleRegionStatus);
										}
									}
									Bitmap clipbm = getViewBitmap(this,x,y);
									mImgNoteListener.onImgClip(clipbm);
								}
							}
						} else if (mSelectedView.note.type.equals("text")) {
							//text move in portrait and landscape
							JMMImgTextNoteGroup txtnote = (JMMImgTextNoteGroup) mSelectedView;
							// Updates a text note's left-area flag only when the side it is on has
							// changed.
							boolean bInLeftArea = txtnote.AtLeftArea();
							boolean bRealInLeft = txtnote.IsInLeftArea(getWidth());
							if (bRealInLeft != bInLeftArea) {
								txtnote.SetInLeftArea(bRealInLeft);
							}							
						}
					}
					else {
						// disable clip img here
						if (mImgNoteListener != null) {
							// Dragging with nothing selected reports a null type and value.
							mImgNoteListener.onSelectedChange(null, null);
						}
					}
					return true;
				} else if (event.getPointerCount() == 1 && mCurrMode == IMGNOTE_MODE_NONE) {
					if (!bTouchScale) {
						int offx = pos.x - lastPos.x;
						int offy = pos.y - lastPos.y;
						MoveImgNote(offx, offy);
					}
				}
				lastPos = pos;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (bTouchScale) {
					bTouchScale = false;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				scaleEndX = pos.x;
				scaleEndY = pos.y;
				break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Euclidean distance between pointers 0 and 1; the event must hold two pointers.
	 */
	public float getDistance(MotionEvent event) {
		float deltaX = event.getX(0) - event.getX(1);
		float deltaY = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	@SuppressLint("FloatMath")
	public PointF getMidPoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x / 2, y / 2);
	}
	
	public boolean CheckBoundary() {
		return false;
	}
	
	@SuppressLint("NewApi")
	public Bitmap getViewBitmap(View view, int x, int y)
	{
		Bitmap bitmap = null;
		
		if(view != null)
		{
	        view.clearFocus();
	        view.setPressed(false);
	        
	        boolean willNotCache = view.willNotCacheDrawing();
	        view.setWillNotCacheDrawing(false);
	        
	        int color = view.getDrawingCacheBackgroundColor();
	        view.setDrawingCacheBackgroundColor(0);
	        
	        float alpha = view.getAlpha();
	        view.setAlpha(1.0f);
	        
	        if (color != 0)
	        	view.destroyDrawingCache();
	        
	        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
	        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
			view.measure(widthSpec, heightSpec);
	        view.layout(getLeft(), getTop(), getRight(), getBottom());
	        
	        view.buildDrawingCache();
	        Bitmap cacheBitmap = view.getDrawingCache();
	        
	        if(cacheBitmap == null)
	        {
	        	return null;
	        }
	        
	        float scaleW = getScaleX();
	        float scaleH = getScaleY();
	        
	        // The region is centred on the point and then shifted to stay inside the view. With
	        // width 1080, rw 100 and scale 1: x 1050 gives 980, x 30 gives 0, and x 500 gives 450.
	        // y is handled the same way.
	        float rw = mClipRegionW / scaleW;
	        if (x + rw / 2 > getWidth()) {
	        	x = getWidth() - (int) rw;
	        } else if (x < rw / 2) {
	        	x = 0;
	        } else {
	            x = (int) (x - rw / 2);	    	
	        }	        
	        
	        float rh = mClipRegionH / scaleH;
	        if (y + rh / 2 > getHeight()) {
	        	y = getHeight() - (int) rh;
	        } else if (y < rh / 2) {
	        	y = 0;
	        } else {
	           y = ((int) (y - rh / 2));
	        }	   
	        
	        // Toggles between LEFT and RIGHT only when the status changes, so the listener hears
	        // each switch once.
	        if (x < rw && y < rh && mScaleRegionStatus == IMGSCALE_AREA_LEFT)
	        {
	        	mScaleRegionStatus = IMGSCALE_AREA_RIGHT;
	        	if (mImgNoteListener != null) {
					mImgNoteListener.onScaleRegionChange(mScaleRegionStatus);
				}	        	
	        } else if ((x > rw || y > rh) && mScaleRegionStatus == IMGSCALE_AREA_RIGHT)
	        {
	        	mScaleRegionStatus = IMGSCALE_AREA_LEFT;
	        	if (mImgNoteListener != null) {
					mImgNoteListener.onScaleRegionChange(mScaleRegionStatus);
				}	        	
	        }	        	        
	        
	        try
	        {
		        bitmap = Bitmap.createBitmap(cacheBitmap, x,y,(int) rw,(int) rh);	
		        
		        view.setAlpha(alpha);
		        view.destroyDrawingCache();
		        view.setWillNotCacheDrawing(willNotCache);
		        view.setDrawingCacheBackgroundColor(color);
	        }
	        catch (Exception e)
	        {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns the view with its background and notes, cropped to the fitted background, or null
	 * when no cache can be built.
	 */
	public Bitmap outputBitmap() {
		Bitmap bitmap = null;
		
		this.clearFocus();
        this.setPressed(false);
        
        boolean willNotCache = this.willNotCacheDrawing();
        this.setWillNotCacheDrawing(false);
        
        int color = this.getDrawingCacheBackgroundColor();
        this.setDrawingCacheBackgroundColor(0);
        
        float alpha = this.getAlpha();
        this.setAlpha(1.0f);
        
        if (color != 0)
        	this.destroyDrawingCache();
        
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		this.measure(widthSpec, heightSpec);
        this.layout(getLeft(), getTop(), getRight(), getBottom());
        
        float bgScaleX = mBgView.getScaleX();
        float bgScaleY = mBgView.getScaleY();
        float bgX = mBgView.getX();
        float bgY = mBgView.getY();
        // The crop is the unscaled fitted background rectangle centred in the view, so the cache
        // is drawn at 1x with the background and notes centred, and the zoom and pan are put back
        // after it. Outside edit mode there is no fitted rectangle and the whole view is taken.
        mBgView.setScaleX(1.0f);
        mBgView.setScaleY(1.0f);
        MoveImgNote(0, 0);
        this.buildDrawingCache();
        Bitmap cacheBitmap = this.getDrawingCache();
        mBgView.setScaleX(bgScaleX);
        mBgView.setScaleY(bgScaleY);
        mBgView.setX(bgX);
        mBgView.setY(bgY);
        MoveImgNote(0, 0);
        
        if(cacheBitmap == null)
        {
        	return null;
        }
        // This is the rectangle fixBackgroundImg centred the picture in. For a 1080x1920 view with
        // a 1080x810 background, the crop starts at (0, 555).
        mRealW = bgValidWidth > 0 ? bgValidWidth : getWidth();
        mRealH = bgValidHeight > 0 ? bgValidHeight : getHeight();
        float rw = mRealW;
        float rh = mRealH;
        
        int sx = (int) ((getWidth() - rw) / 2.0);
        int sy = (int) ((getHeight() - rh) / 2.0);
        
        try
        {
	        bitmap = Bitmap.createBitmap(cacheBitmap, sx, sy, (int) rw,(int) rh);
	        
	        this.setAlpha(alpha);
	        this.destroyDrawingCache();
	        this.setWillNotCacheDrawing(willNotCache);
	        this.setDrawingCacheBackgroundColor(color);
        }
        catch (Exception e)
        {
			e.printStackTrace();
		}
		return bitmap;
	}
	
    /**
     * The scale fields hold gesture state. bTouchScale goes true when a pinch starts, and while it
     * is set a one-finger pan is ignored.
     */
    private boolean bTouchScale = false;
    private float scaleSttX = 0;
    private float scaleSttY = 0;
    private float scaleEndX = 0;
    private float scaleEndY = 0;
    
    /**
     * The detector's factor is relative to the previous event. Both axes get the larger scaled
     * value, so zoom stays uniform. For example, 5.8 with factor 1.05 gives 6.09, which is
     * rejected, and 1.0 with factor 0.95 stays 1.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    public boolean onScale(ScaleGestureDetector detector) {
        	float sx = mBgView.getScaleX();
        	float sy = mBgView.getScaleY();
        	float s = detector.getScaleFactor();
        	// Growth per event is capped at 1.1x. Below 1x the scale stays at 1, the fitted size.
        	// Above 6x, returning false leaves the scale unchanged and lets the detector keep
        	// accumulating.
        	if (s > 1.1) {
    			s = 1.1f;
    		}
        	float scaleX = sx * s;
        	float scaleY = sy * s;        	
        	float scale = (scaleX > scaleY) ? scaleX : scaleY;
        	if (scale < 1.0) {
        		scale = 1;
        	} else if (scale > 6.0) {
        		return false;
        	}
            mBgView.setScaleX(scale);
            mBgView.setScaleY(scale);
            // Moving by zero re-centres a fitting axis and refreshes every note's scale info.
            MoveImgNote(0,0);
		    return true;
		}
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			bTouchScale = true;
			return true;
		}
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
    }
    
    /**
     * Numbers text notes 1, 2, 3 and so on in allNotes order, skipping distance notes. For
     * example, text, distance, text are numbered "1" and "2".
     */
    private void UpdateTxtNoteIndex() {
    	int noteIndex = 1;
    	for (int i = 0; i < allNotes.size(); i++) {
        	JMMImgNoteBaseGroup notegroup = allNotes.get(i);
        	if (notegroup.note.type.equals("text")) {
        		String sIndex = String.valueOf(noteIndex);
        		JMMImgTextNoteGroup txtnote = (JMMImgTextNoteGroup) notegroup;
        		txtnote.SetNoteIndex(sIndex);
        		noteIndex++;
        	}        	
    	}
    }
}
