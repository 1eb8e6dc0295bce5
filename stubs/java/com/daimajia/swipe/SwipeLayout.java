// Stand-in for the daimajia swipe library, which no registry here serves: only what the app calls.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose last child (the surface) slides left over the first child (the bottom view, laid
 * down under it) when dragged; released past half of the bottom view's width it stays open.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown
    }

    /**
     * The library's listener also reports the start of opening and closing, updates and release;
     * only these two exist here.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final int touchSlop;
    private SwipeListener listener;
    private float downX;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Ignored here, so the bottom view always lies still under the sliding surface; the library's
     * setShowMode also offers PullOut, where the bottom view slides in with it.
     */
    public void setShowMode(ShowMode mode) {
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        return getChildAt(0).getWidth();
    }

    public boolean isOpen() {
        return surface().getTranslationX() != 0;
    }

    public void open() {
        surface().setTranslationX(-bottomWidth());
        if (listener != null) listener.onOpen(this);
    }

    public void close() {
        surface().setTranslationX(0);
        if (listener != null) listener.onClose(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downTranslation = surface().getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || onInterceptTouchEvent(ev)) {
                    float x = downTranslation + ev.getX() - downX;
                    surface().setTranslationX(Math.max(-bottomWidth(), Math.min(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (surface().getTranslationX() < -bottomWidth() / 2f) open();
                    else close();
                }
                dragging = false;
                return true;
        }
        return false;
    }
}
