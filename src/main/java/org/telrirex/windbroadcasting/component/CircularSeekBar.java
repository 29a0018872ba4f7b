/*
 * Draws a round seek bar and turns drags into progress values. Touch events go from onTouchEvent
 * to setProgressFromTouch, which turns the touch angle into progress and passes it to the private
 * setProgress with fromUser true; the public setProgress passes false. Both paths share the one
 * progress field, which onDraw reads on each redraw. The callback hears start on down, a change
 * only when the value really differs, and stop on up or cancel.
 */
package org.telrirex.windbroadcasting.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.telrirex.android.SOH.R;

/**
 * A round seek bar on a 0..3600 scale: a grey circle with the progress arc drawn clockwise from
 * 12 o'clock. Dragging sets the progress from the touch angle.
 */
public class CircularSeekBar extends View {
    /**
     * A full turn is 3600 units, so one unit is a tenth of a degree; progress 900 draws a quarter
     * circle.
     */
    private static final int MAX = 3600;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private boolean touchEnabled = true;
    private Callback callback;

    public static interface Callback {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is 4 dp converted to pixels, e.g. 8 px at density 2.
        float width = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(width);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public void setOnSeekBarChangeListener(Callback callback) {
        this.callback = callback;
    }

    public void setIsTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // The equality check means a drag that stays at the same angle causes no redraw and no
        // repeated callback.
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
            if (callback != null) {
                callback.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the whole stroke width keeps the stroke, half of which lies outside the
        // radius, inside the view; a 200×100 view with an 8 px stroke gets radius 42.
        float radius = Math.min(getWidth(), getHeight()) / 2f - trackPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, trackPaint);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles start at 3 o'clock and run clockwise, so -90 starts the arc at 12 o'clock;
        // progress 1800 sweeps 180 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / MAX, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            // Returning false while disabled leaves the gesture to the views beneath.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without this, a scrolling parent could take over the gesture part-way through a
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (callback != null) {
                    callback.onStartTrackingTouch(this);
                }
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // Up takes the final position before falling through, so the stop callback sees
                // the last value.
                setProgressFromTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) {
                    callback.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    // The angle is measured clockwise from 12 o'clock; screen y grows downwards.
    private void setProgressFromTouch(MotionEvent event) {
        // Passing dx as atan2's first argument and the inverted dy as its second gives 0 at the
        // top, increasing clockwise. A touch level with the centre on its right has dx > 0 and dy
        // = 0, giving π/2 and so 900.
        double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        // Touches on the left half give negative angles; adding 2π maps them onto 0..2π.
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        // Rounding lets a touch just left of 12 o'clock give 3600 rather than 0.
        setProgress((int) Math.round(angle / (2 * Math.PI) * MAX), true);
    }
}
