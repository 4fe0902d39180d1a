/*
 * Exercises JMMPictureNoteViewGroup inside a photo note: drawing distance and text marks by touch,
 * selecting, moving and deleting them, and pinch zoom and pan. It also covers exporting and
 * importing notes as JSON, rendering the marked photo to a bitmap, and filling a mark from a laser
 * meter over a simulated Bluetooth connection. Touches are given in view pixels and checked as
 * fractions of the fitted photo, u = x / 320 and v = (y - 41) / 240. Child 0 of the view group is
 * the photo, and mark i follows at child i + 1.
 */
package com.jalreza.imagenote;

import static cn.jalreza.lib.TestSupport.startApp;
import static com.jalreza.imagenote.ImgNoteTest.openNote;
import static com.jalreza.imagenote.ImgNoteTest.storedPhoto;
import static com.jalreza.imagenote.ImgNoteTest.waitForPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.drawable.AnimationDrawable;

import cn.jalreza.lib.JMMViewActivity;
import cn.jalreza.lib.TestSupport;

import com.jalreza.bluetooth.MeasureDevice;
import com.jalreza.utils.CommonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The photo note on a 400x300 photo, fitted to 320x240 in a 320x325 view (its top at y 41). */
@RunWith(RobolectricTestRunner.class)
public class NoteViewTest {
    /**
     * Text a sits at u 0.25 and text b at u 0.75, both at v 0.5: the view points (80, 161) and
     * (240, 161).
     */
    static final String TWO_TEXTS = "[{\"type\":\"text\",\"value\":\"a\",\"su\":0.25,\"sv\":0.5,\"eu\":0.25,\"ev\":0.5},"
            + "{\"type\":\"text\",\"value\":\"b\",\"su\":0.75,\"sv\":0.5,\"eu\":0.75,\"ev\":0.5}]";

    @After
    public void closeMeter() {
        // MeasureDevice is a shared singleton, so each test clears the activity it handed to it.
        MeasureDevice.getInstance().setActivity(null);
    }

    static JMMImgNoteActivity noteOnPhoto(String notes) throws Exception {
        JMMViewActivity app = startApp();
        JMMImgNoteActivity note = openNote(app, storedPhoto(app, notes), notes);
        waitForPhoto(note);
        return note;
    }

    static void touch(View view, int action, int x, int y) {
        // Down time, event time and meta state are all 0, and the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void drag(View view, int x0, int y0, int x1, int y1) {
        // There is one move between down and up; with equal start and end points the drag is a
        // tap.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    static JMMImgNoteBaseGroup mark(JMMImgNoteActivity note, int i) {
        // Child 0 holds the photo, so mark i is child i + 1.
        return (JMMImgNoteBaseGroup) note.mjsdk_imgnote_view.getChildAt(i + 1);
    }

    static void done(JMMImgNoteActivity note, String value) {
        note.mjsdk_imgnote_edt_value.setText(value);
        note.mjsdk_imgnote_done.performClick();
        // Idling the main looper runs what the done click posted, such as its toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markDistance() throws Exception {
        JMMImgNoteActivity note = noteOnPhoto("");
        JMMPictureNoteViewGroup view = note.mjsdk_imgnote_view;
        note.mjsdk_imgnote_line.performClick();
        // With the line tool, pressing and moving shows the region view. When the finger moves to
        // the top left, at (20, 50), the region sits at the parent's right instead.
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_MOVE, 150, 160);
        assertEquals(View.VISIBLE, note.mjsdk_imgnote_region.getVisibility());
        touch(view, MotionEvent.ACTION_MOVE, 20, 50);
        RelativeLayout.LayoutParams side = (RelativeLayout.LayoutParams) note.mjsdk_imgnote_region.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, side.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        touch(view, MotionEvent.ACTION_MOVE, 150, 160);
        // Lifting the finger hides the region. The line keeps the end of the last move, not the
        // detour.
        touch(view, MotionEvent.ACTION_UP, 150, 160);
        assertEquals(View.GONE, note.mjsdk_imgnote_region.getVisibility());

        JMMNoteBean line = new JMMNoteBean();
        // Expected fractions: su = 100/320 = 0.3125, sv = (150 - 41)/240 ≈ 0.454, eu = 150/320 ≈
        // 0.469 and ev = (160 - 41)/240 ≈ 0.496.
        line.su = 100 / 320.0;
        line.sv = (150 - 41) / 240.0;
        line.eu = 150 / 320.0;
        line.ev = (160 - 41) / 240.0;
        JMMNoteBean made = mark(note, 0).getResult();
        assertEquals("distance", made.type);
        assertEquals(line.su, made.su, 1e-9);
        assertEquals(line.sv, made.sv, 1e-9);
        assertEquals(line.eu, made.eu, 1e-9);
        assertEquals(line.ev, made.ev, 1e-9);

        // A distance asks for a number with the hint shown. done stores 1200 as "1200mm" and
        // brings back the bottom pane.
        assertEquals(InputType.TYPE_CLASS_NUMBER, note.mjsdk_imgnote_edt_value.getInputType());
        assertEquals(View.VISIBLE, note.mjsdk_imgnote_hint.getVisibility());
        assertEquals(View.VISIBLE, note.mjsdk_imgnote_value.getVisibility());
        done(note, "1200");
        assertEquals("1200mm", made.value);
        assertEquals(View.VISIBLE, note.mjsdk_imgnote_bottom_pane.getVisibility());
    }

    @Test
    public void markTexts() throws Exception {
        JMMImgNoteActivity note = noteOnPhoto("");
        JMMPictureNoteViewGroup view = note.mjsdk_imgnote_view;
        note.mjsdk_imgnote_text.performClick();
        // A tap with the text tool places a text mark and asks for text, with the hint hidden.
        drag(view, 60, 100, 60, 100);
        assertEquals(InputType.TYPE_CLASS_TEXT, note.mjsdk_imgnote_edt_value.getInputType());
        assertEquals(View.GONE, note.mjsdk_imgnote_hint.getVisibility());
        done(note, "door");
        note.mjsdk_imgnote_text.performClick();
        drag(view, 250, 200, 250, 200);
        JMMImgTextNoteGroup first = (JMMImgTextNoteGroup) mark(note, 0);
        JMMImgTextNoteGroup second = (JMMImgTextNoteGroup) mark(note, 1);
        // Text marks are numbered from 1 in the order they were made. The one at x 60, in the left
        // half of the 320-wide view, reports AtLeftArea; the one at x 250 does not.
        assertEquals("1", first.index);
        assertEquals("2", second.index);
        assertEquals("door", first.getNoteValue());
        assertTrue(first.AtLeftArea());
        assertFalse(second.AtLeftArea());
    }

    @Test
    public void selectMoveAndDelete() throws Exception {
        String lines = "[{\"type\":\"distance\",\"su\":0.25,\"sv\":0.5,\"eu\":0.75,\"ev\":0.5},"
                + "{\"type\":\"distance\",\"su\":0.5,\"sv\":0.5,\"eu\":0.9,\"ev\":0.5}]";
        // Both lines lie at v 0.5; the first runs from x 80 to 240, the second from x 160 to 288.
        JMMImgNoteActivity note = noteOnPhoto(lines);
        JMMPictureNoteViewGroup view = note.mjsdk_imgnote_view;
        note.mjsdk_imgnote_yidong.performClick();
        // The lines lie at y 161 (41 + 0.5 * 240); x 288 only the second line covers.
        touch(view, MotionEvent.ACTION_DOWN, 288, 162);
        touch(view, MotionEvent.ACTION_UP, 288, 162);
        assertTrue(mark(note, 1).isSelected());
        // Both lines cover x 200: the selected one wins and moves as a whole.
        drag(view, 200, 162, 200, 182);
        assertTrue(mark(note, 1).isSelected());
        assertEquals(0.5, mark(note, 0).getResult().sv, 1e-9);
        // The 20 px move down adds 20/240 ≈ 0.083 to both ends of the second line and leaves the
        // first line at 0.5.
        assertEquals(0.5 + 20 / 240.0, mark(note, 1).getResult().sv, 1e-9);
        assertEquals(0.5 + 20 / 240.0, mark(note, 1).getResult().ev, 1e-9);
        // Its start alone.
        drag(view, 160, 182, 170, 182);
        // The start was at x 160 (0.5 * 320) and y 181 after the move. Moving it 10 px right gives
        // su = 170/320 = 0.53125, while eu stays 0.9.
        assertEquals(170 / 320.0, mark(note, 1).getResult().su, 1e-9);
        assertEquals(0.9, mark(note, 1).getResult().eu, 1e-9);

        JMMImgNoteActivity texts = noteOnPhoto(TWO_TEXTS);
        texts.mjsdk_imgnote_yidong.performClick();
        JMMImgNoteBaseGroup second = mark(texts, 1);
        // Tapping at x 80 selects text a. Deleting it shows the success toast, leaves the photo
        // and text b, and renumbers b to 1.
        drag(texts.mjsdk_imgnote_view, 80, 162, 80, 162);
        texts.mjsdk_imgnote_delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertSame(second, mark(texts, 0));
        assertEquals(2, texts.mjsdk_imgnote_view.getChildCount());
        assertEquals("1", ((JMMImgTextNoteGroup) second).index);
    }

    @Test
    public void doneWithoutValue() throws Exception {
        JMMImgNoteActivity note = noteOnPhoto(TWO_TEXTS);
        note.mjsdk_imgnote_yidong.performClick();
        drag(note.mjsdk_imgnote_view, 80, 162, 80, 162);
        // done with an empty value only shows the toast asking for content; the selected text
        // keeps its value a.
        done(note, "");
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        assertEquals("a", mark(note, 0).getNoteValue());
    }

    @Test
    public void panAndZoom() throws Exception {
        JMMImgNoteActivity note = noteOnPhoto(TWO_TEXTS);
        JMMPictureNoteViewGroup view = note.mjsdk_imgnote_view;
        JMMImgNoteBaseGroup text = mark(note, 0);
        // Text a starts at x 80, a quarter of the 320 px photo.
        assertEquals(80, text.sttPos.x);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        long t = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 162, 0));
        // The second finger goes down as pointer index 1. The 40 moves then widen the half span
        // from 50 to 170, a span 3.4 times wider.
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 50));
        for (int i = 1; i <= 40; i++) {
            view.dispatchTouchEvent(pinch(t += 20, MotionEvent.ACTION_MOVE, props, 50 + 3 * i));
        }
        // Worked example for the check below: at scale 2 the text sits at x = 160 - 80 * 2 = 0.
        float scale = view.GetBgImageView().getScaleX();
        assertTrue(scale > 1.5f && scale <= 6f);
        // The text follows the photo: it stays at its fraction of the zoomed photo, centred in the view.
        assertEquals(160 - (160 - 80) * scale, text.sttPos.x, 1.5);
        // Spreading on to a half span of 1000 must not take the scale past 6.
        for (int i = 41; i <= 400; i++) {
            view.dispatchTouchEvent(pinch(t += 20, MotionEvent.ACTION_MOVE, props, Math.min(50 + 3 * i, 1000)));
        }
        assertTrue(view.GetBgImageView().getScaleX() <= 6f);
        view.dispatchTouchEvent(pinch(t += 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 1000));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_UP, 110, 162, 0));

        int before = text.sttPos.x;
        float bgX = view.GetBgImageView().getX();
        // After the pinch, a 30 px drag moves the photo 30 px and the text with it. The text check
        // allows 1 px because sttPos holds whole pixels.
        drag(view, 100, 100, 130, 100);
        assertEquals(bgX + 30, view.GetBgImageView().getX(), 0.01);
        assertEquals(before + 30, text.sttPos.x, 1);

        // Pinched back in past the fitted size: it stays at 1x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_DOWN, 110, 162, 0));
        // A fresh pinch that starts at a half span of 1500 and closes to 100 would shrink the
        // photo below its fitted size; the scale must end at exactly 1.
        view.dispatchTouchEvent(pinch(t += 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 1500));
        for (int half = 1490; half >= 100; half -= 10) {
            view.dispatchTouchEvent(pinch(t += 20, MotionEvent.ACTION_MOVE, props, half));
        }
        assertEquals(1f, view.GetBgImageView().getScaleX(), 0);
    }

    /** Two fingers around (160, 162), half a span apart each side. */
    static MotionEvent pinch(long t, int action, MotionEvent.PointerProperties[] props, int halfSpan) {
        // Pointer 0 sits at 160 - halfSpan and pointer 1 at 160 + halfSpan. obtain gets both
        // pointers, precisions of 1, and no device, source or flags.
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = 160 - halfSpan;
        b.x = 160 + halfSpan;
        a.y = b.y = 162;
        return MotionEvent.obtain(0, t, action, 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void notesAsText() {
        JMMPictureNoteViewGroup first = new JMMPictureNoteViewGroup(RuntimeEnvironment.getApplication(), null);
        // An exported string imported into a new view must export the same string again.
        first.ImportNote(TWO_TEXTS);
        String exported = first.ExportNote();
        JMMPictureNoteViewGroup fresh = new JMMPictureNoteViewGroup(RuntimeEnvironment.getApplication(), null);
        fresh.ImportNote(exported);
        assertEquals(exported, fresh.ExportNote());

        // Coordinates given as strings are read as numbers. Importing replaces the earlier notes:
        // two children remain, the photo and this one distance.
        fresh.ImportNote("[{\"type\":\"distance\",\"value\":\"5mm\",\"su\":\"0.25\",\"sv\":\"0.5\",\"eu\":\"0.75\",\"ev\":\"0.125\"}]");
        assertEquals(2, fresh.getChildCount());
        JMMNoteBean read = ((JMMImgNoteBaseGroup) fresh.getChildAt(1)).getResult();
        assertEquals(0.25, read.su, 1e-9);
        assertEquals(0.125, read.ev, 1e-9);
        assertEquals("5mm", read.value);

        // Laid out below its parent's top, its children still start at its own top left.
        fresh.layout(0, 50, 320, 290);
        // The photo child's bottom, 240, equals the group's height of 290 - 50.
        assertEquals(0, fresh.getChildAt(0).getTop());
        assertEquals(240, fresh.getChildAt(0).getBottom());
    }

    @Test
    public void markedPhotoAsBitmap() throws Exception {
        JMMImgNoteActivity note = noteOnPhoto(TWO_TEXTS);
        // The bitmap has the photo's fitted size, 320x240, and its centre pixel is not 0, so the
        // photo was drawn.
        Bitmap marked = note.mjsdk_imgnote_view.outputBitmap();
        assertEquals(320, marked.getWidth());
        assertEquals(240, marked.getHeight());
        assertNotEquals(0, marked.getPixel(160, 120));

        // Zoomed, the same fitted size comes out, and the zoom stays.
        JMMPictureNoteViewGroup view = note.mjsdk_imgnote_view;
        view.GetBgImageView().setScaleX(2f);
        view.GetBgImageView().setScaleY(2f);
        // MoveImgNote(0, 0) runs after the scale is set and before textX is read. outputBitmap
        // must then leave both the 2x scale and that position as they were.
        view.MoveImgNote(0, 0);
        int textX = mark(note, 0).sttPos.x;
        assertEquals(320, view.outputBitmap().getWidth());
        assertEquals(2f, view.GetBgImageView().getScaleX(), 0);
        assertEquals(textX, mark(note, 0).sttPos.x);
    }

    @Test
    public void meterInThePhotoNote() throws Exception {
        BluetoothDevice meter = TestSupport.meter("00:11:22:33:44:55", "JMM3-0042");
        JMMImgNoteActivity note = noteOnPhoto(ImgNoteTest.LINE);
        note.mjsdk_imgnote_yidong.performClick();
        // This tap selects the distance line, which runs at y 41 + 0.2 * 240 = 89 from x 32 to
        // 192.
        drag(note.mjsdk_imgnote_view, 100, 89, 100, 89);
        // Clicking the meter button starts its animation. After the device is advertised, the
        // looper clock runs 20 seconds ahead before the GATT connection is accepted.
        note.mjsdk_imgnote_animation.performClick();
        assertTrue(((AnimationDrawable) note.mjsdk_imgnote_animation.getBackground()).isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.advertise(meter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        BluetoothGattCharacteristic data = TestSupport.acceptConnection(meter);
        // Once connected, the last bytes the app wrote to the meter are "dt", and the success
        // toast and the mjsdk_bluetooth_2 background follow.
        assertEquals("dt", new String(shadowOf(TestSupport.lastGatt(meter)).getLatestWrittenBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("测距仪连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(CommonUtil.getIdByName(note, "drawable", "mjsdk_bluetooth_2"),
                shadowOf(note.mjsdk_imgnote_animation.getBackground()).getCreatedFromResId());

        TestSupport.notifyReading(meter, data, "D=12.347m");
        shadowOf(Looper.getMainLooper()).idle();
        // 12.347 m arrives as 12350, as in MeterTest before MEASURE_SETTING is turned off. It
        // fills both the value field and the selected mark, with no unit added.
        assertEquals("12350", note.mjsdk_imgnote_edt_value.getText().toString());
        assertEquals("12350", mark(note, 0).getNoteValue());
        note.mjsdk_imgnote_animation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click while connected only shows the retry toast. A disconnection reported by the
        // meter then shows its own toast.
        assertEquals("请稍后重试", ShadowToast.getTextOfLatestToast());
        shadowOf(TestSupport.lastGatt(meter)).notifyDisconnection(meter.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("连接已断开", ShadowToast.getTextOfLatestToast());

        note.mjsdk_imgnote_animation.performClick();
        // A click with no device advertised ends in the not-found toast within 21 seconds of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("未找到测距仪", ShadowToast.getTextOfLatestToast());
    }
}
