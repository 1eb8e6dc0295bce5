/*
 * Draws a range picker over the fixed scale 0 to 100 and lets touches move either of its two
 * thumbs. xOf and valueAt convert between scale values and x positions inside the padding. onDraw
 * shades the parts outside selectedMin..selectedMax and draws both thumbs, and onTouchEvent picks
 * a thumb on the press and moves it on move and release. The listener hears the range on release,
 * and on every move too when notifyWhileDragging is set.
 */
package com.almefen.editor.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of whole numbers between 0 and 100. The parts outside
 * the range are shaded in the default colour, and the listener hears of each change.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean fromUser);
    }

    private static final int ABSOLUTE_MIN = 0;
    private static final int ABSOLUTE_MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private int defaultColor = Color.argb(128, 0, 0, 0);
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;
    private int selectedMin = ABSOLUTE_MIN;
    private int selectedMax = ABSOLUTE_MAX;
    private boolean draggingMin;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = 4 * getResources().getDisplayMetrics().density;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private T value(int number) {
        // Every value handed out is an Integer, whatever T the bar is declared with.
        return (T) Integer.valueOf(number);
    }

    private float xOf(int value) {
        // With width 220 and padding 10 on each side, value 25 lands at 10 + 200 × 25 / 100 = 60.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (value - ABSOLUTE_MIN) / (float) (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private int valueAt(float x) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        // A view with no usable width maps every touch to 0, and the clamp turns touches in the
        // padding or beyond into 0 or 100. In the view above, x = 61 gives 51 / 200 = 0.255, which
        // rounds to 26.
        float fraction = usable <= 0 ? 0 : (x - getPaddingLeft()) / usable;
        return Math.round(ABSOLUTE_MIN + Math.max(0, Math.min(1, fraction)) * (ABSOLUTE_MAX - ABSOLUTE_MIN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float minX = xOf(selectedMin);
        float maxX = xOf(selectedMax);
        paint.setColor(defaultColor);
        canvas.drawRect(getPaddingLeft(), 0, minX, getHeight(), paint);
        canvas.drawRect(maxX, 0, getWidth() - getPaddingRight(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        // The thumbs sit inside the range: the min thumb extends right from minX and the max thumb
        // extends left from maxX.
        canvas.drawRect(minX, 0, minX + thumbWidth, getHeight(), paint);
        canvas.drawRect(maxX - thumbWidth, 0, maxX, getHeight(), paint);
    }

    /**
     * A touch takes the nearer thumb; a thumb can't pass the other one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb wins, ties go to max, and a touch left of min always takes min.
                // So with both thumbs at 50, a touch at 40 moves min and a touch at 60 moves max.
                draggingMin = value < selectedMin || Math.abs(value - selectedMin) < Math.abs(value - selectedMax);
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Clamping to the other thumb keeps selectedMin ≤ selectedMax, so a thumb dragged
                // past the other stops on it.
                if (draggingMin) selectedMin = Math.min(value, selectedMax);
                else selectedMax = Math.max(value, selectedMin);
                invalidate();
                if (listener != null && (notifyWhileDragging || event.getActionMasked() == MotionEvent.ACTION_UP))
                    listener.onRangeSeekBarValuesChanged(this, value(selectedMin), value(selectedMax), true);
                return true;
            // Other actions, such as cancel, are consumed without changing the range.
            default:
                return true;
        }
    }
}
