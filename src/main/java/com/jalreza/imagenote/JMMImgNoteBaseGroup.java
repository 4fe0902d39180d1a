package com.jalreza.imagenote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws one mark over the whole note view. This class draws a distance mark: a line from start to
 * end with its value; JMMImgTextNoteGroup draws a text mark.
 */
public class JMMImgNoteBaseGroup extends View implements JMMImgNoteBase {
    /** How near, in dp, a touch must be to hit a point or the line. */
    private static final float HIT_RADIUS_DP = 20;
    protected static final int COLOR_NORMAL = Color.RED;
    protected static final int COLOR_SELECTED = Color.rgb(255, 160, 0);

    public JMMNoteBean note;
    public String value;
    public String hitValue = HIT_NONE;
    /** Start and end in view pixels. */
    public Point sttPos = new Point();
    protected Point endPos = new Point();

    protected int offX, offY, realW, realH;
    protected final Rect frame = new Rect();
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JMMImgNoteBaseGroup(Context context, JMMNoteBean note) {
        super(context);
        this.note = note;
        value = note.value;
        density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(14 * density);
    }

    /** The view for the note's type, or null for an unknown type. */
    public static JMMImgNoteBaseGroup create(Context context, JMMNoteBean note) {
        if ("distance".equals(note.type)) {
            return new JMMImgNoteBaseGroup(context, note);
        } else if ("text".equals(note.type)) {
            return new JMMImgTextNoteGroup(context, note);
        }
        return null;
    }

    /** Where the photo now stands (top left and shown size), so that the mark follows it. */
    public void SetScaleInfo(int offX, int offY, int realW, int realH) {
        this.offX = offX;
        this.offY = offY;
        this.realW = realW;
        this.realH = realH;
        sttPos.set(offX + (int) Math.round(note.su * realW), offY + (int) Math.round(note.sv * realH));
        endPos.set(offX + (int) Math.round(note.eu * realW), offY + (int) Math.round(note.ev * realH));
        invalidate();
    }

    /** The photo's frame: a moved point stays inside it. */
    public void setViewFrame(Rect rect) {
        frame.set(rect);
    }

    protected boolean isNear(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y) <= HIT_RADIUS_DP * density;
    }

    public String hitTest(Point pos) {
        if (isNear(pos, sttPos)) {
            hitValue = HIT_START;
        } else if (isNear(pos, endPos)) {
            hitValue = HIT_END;
        } else if (isNearLine(pos)) {
            hitValue = HIT_MOVE;
        } else {
            hitValue = HIT_NONE;
        }
        return hitValue;
    }

    private boolean isNearLine(Point pos) {
        double lx = endPos.x - sttPos.x;
        double ly = endPos.y - sttPos.y;
        double len2 = lx * lx + ly * ly;
        double t = len2 == 0 ? 0 : ((pos.x - sttPos.x) * lx + (pos.y - sttPos.y) * ly) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(sttPos.x + t * lx - pos.x, sttPos.y + t * ly - pos.y) <= HIT_RADIUS_DP * density;
    }

    /** Moves the start, the end or the whole mark, by hitValue. */
    public void move(int dx, int dy) {
        if (HIT_START.equals(hitValue)) {
            sttPos.set(clamp(sttPos.x + dx, frame.left, frame.right), clamp(sttPos.y + dy, frame.top, frame.bottom));
        } else if (HIT_END.equals(hitValue)) {
            endPos.set(clamp(endPos.x + dx, frame.left, frame.right), clamp(endPos.y + dy, frame.top, frame.bottom));
        } else if (HIT_MOVE.equals(hitValue)) {
            moveWhole(dx, dy);
        }
        updateNote();
    }

    protected void moveWhole(int dx, int dy) {
        dx = clamp(dx, frame.left - Math.min(sttPos.x, endPos.x), frame.right - Math.max(sttPos.x, endPos.x));
        dy = clamp(dy, frame.top - Math.min(sttPos.y, endPos.y), frame.bottom - Math.max(sttPos.y, endPos.y));
        sttPos.offset(dx, dy);
        endPos.offset(dx, dy);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Keeps the note's fractions in step with the points. */
    protected void updateNote() {
        note.su = (double) (sttPos.x - offX) / realW;
        note.sv = (double) (sttPos.y - offY) / realH;
        note.eu = (double) (endPos.x - offX) / realW;
        note.ev = (double) (endPos.y - offY) / realH;
        invalidate();
    }

    public JMMNoteBean getResult() {
        note.value = value;
        return note;
    }

    public void setNoteValue(String val) {
        value = val;
        note.value = val;
        invalidate();
    }

    public String getNoteValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isSelected() ? COLOR_SELECTED : COLOR_NORMAL);
        canvas.drawLine(sttPos.x, sttPos.y, endPos.x, endPos.y, paint);
        canvas.drawCircle(sttPos.x, sttPos.y, 4 * density, paint);
        canvas.drawCircle(endPos.x, endPos.y, 4 * density, paint);
        if (value != null && !value.isEmpty()) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, (sttPos.x + endPos.x) / 2f, (sttPos.y + endPos.y) / 2f - 6 * density, paint);
        }
    }
}
