/*
 * Shows a column of integers and turns drags and flings into a new value. All state lives in a
 * pixel offset measured from minValue. setOffset clamps that offset, derives value by rounding to
 * the nearest row and redraws, while setValue maps a value back to the exact offset of its row. A
 * drag moves the offset directly. On release the view either hands the velocity to PickerScroller,
 * which computeScroll then follows frame by frame, or snaps to the nearest row.
 */
package de.bririfen.flumos.ui.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A compact vertical number picker: the value stands between its neighbours, and dragging or
 * flinging steps it, one row per value, through PickerScroller. Text size and colour come from
 * the theme it is inflated with (numberPickerStyle).
 */
public class NumberPicker extends View {

    private int minValue;
    private int maxValue;
    private int value;
    /** Pixels scrolled from minValue; each row's height is one step. */
    private int offset;
    private final int rowHeight;
    private final int minFlingVelocity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PickerScroller scroller;
    private VelocityTracker velocityTracker;
    private float lastY;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize, android.R.attr.textColor});
        paint.setTextSize(a.getDimension(0, 20 * getResources().getDisplayMetrics().scaledDensity));
        paint.setColor(a.getColor(1, Color.BLACK));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        // A row is 1.6 text heights, so 20 px text gives 32 px rows. Measuring, drawing and every
        // offset use this value, and it never changes after construction.
        rowHeight = Math.round(paint.getTextSize() * 1.6f);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        scroller = new PickerScroller(context, null);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Re-applying the current value recomputes offset against the new bounds, which also pulls
        // value back into range.
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    /**
     * Does not store value; setOffset derives it after clamping, so a value out of range lands on
     * minValue or maxValue.
     */
    public void setValue(int value) {
        setOffset((value - minValue) * rowHeight);
    }

    public int getValue() {
        return value;
    }

    private void setOffset(int newOffset) {
        // The offset is kept between 0 and (maxValue - minValue) rows. If maxValue is below
        // minValue, the upper bound is negative and the offset becomes 0.
        offset = Math.max(0, Math.min(newOffset, (maxValue - minValue) * rowHeight));
        // Rounds to the nearest row even while the offset sits between rows. With 32 px rows,
        // offset 50 gives 1.56, so value becomes minValue + 2.
        value = minValue + Math.round(offset / (float) rowHeight);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(paint.getTextSize() * 2.5f), widthMeasureSpec),
                resolveSize(rowHeight * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f + paint.getTextSize() / 3f;
        // The offset is never negative, so integer division gives the row at or just above the
        // centre. Drawing two rows on either side covers the three visible rows while scrolling
        // between them.
        int first = offset / rowHeight;
        for (int row = first - 2; row <= first + 2; row++) {
            if (row < 0 || row > maxValue - minValue) continue;
            paint.setAlpha(minValue + row == value ? 255 : 110);
            canvas.drawText(String.valueOf(minValue + row), getWidth() / 2f, centerY + row * rowHeight - offset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so the finger takes over from the current offset.
                scroller.setFinished(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up makes lastY minus y positive, which raises the offset and
                // so the value.
                setOffset(offset + Math.round(lastY - event.getY()));
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Pixels per second, negated so that its sign matches the offset direction used in
                // ACTION_MOVE.
                int velocity = -Math.round(velocityTracker.getYVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    scroller.startFling(0, offset, 0, velocity, 0, 0, 0, (maxValue - minValue) * rowHeight);
                    postInvalidateOnAnimation();
                } else {
                    // A slow release snaps to the row of the rounded value. With 32 px rows, an
                    // offset of 50 becomes 64.
                    setValue(value);
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrY());
            if (scroller.isFinished()) {
                setValue(value);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }
}
