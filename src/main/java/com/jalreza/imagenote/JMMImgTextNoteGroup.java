/*
 * Draws a text mark as a filled circle with its index inside and the note's value next to it, on
 * the side the caller chooses with SetInLeftArea. IsInLeftArea tells which half of a given width
 * the marker is in. Only the marker's centre responds to hit tests, and any drag moves the whole
 * mark inside the frame before the note's fractions are updated.
 */
package com.jalreza.imagenote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A numbered text mark: a round marker with its number, and its text beside it on the side away
 * from the nearer edge of the view. It moves as a whole.
 */
public class JMMImgTextNoteGroup extends JMMImgNoteBaseGroup {
    /**
     * Empty by default, so no index is drawn until SetNoteIndex is called.
     */
    protected String index = "";
    private boolean inLeftArea = true;

    public JMMImgTextNoteGroup(Context context, JMMNoteBean note) {
        super(context, note);
    }

    public void SetNoteIndex(String index) {
        this.index = index;
        invalidate();
    }

    public void SetInLeftArea(boolean inLeft) {
        inLeftArea = inLeft;
        invalidate();
    }

    public boolean AtLeftArea() {
        return inLeftArea;
    }

    public boolean IsInLeftArea(int width) {
        // The middle counts as left, with integer division: a width of 1000 or 1001 gives true for
        // x up to 500.
        return sttPos.x <= width / 2;
    }

    @Override
    public String hitTest(Point pos) {
        // Only the marker centre can be hit, and it always moves the whole mark, so the start and
        // end cannot be dragged apart.
        hitValue = isNear(pos, sttPos) ? HIT_MOVE : HIT_NONE;
        return hitValue;
    }

    @Override
    public void move(int dx, int dy) {
        // moveWhole shifts endPos as well, so the end keeps its offset from the start.
        moveWhole(dx, dy);
        updateNote();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 10 * density;
        paint.setColor(isSelected() ? COLOR_SELECTED : COLOR_NORMAL);
        canvas.drawCircle(sttPos.x, sttPos.y, r, paint);
        if (value != null && !value.isEmpty()) {
            // The text extends away from the marker and starts 4 dp past the circle's edge.
            paint.setTextAlign(inLeftArea ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = inLeftArea ? sttPos.x + r + 4 * density : sttPos.x - r - 4 * density;
            canvas.drawText(value, x, sttPos.y + r / 2, paint);
        }
        // The white index is drawn last, on top of the marker; the shared paint keeps white until
        // the next onDraw sets its colour again.
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(index, sttPos.x, sttPos.y + r / 2, paint);
    }
}
