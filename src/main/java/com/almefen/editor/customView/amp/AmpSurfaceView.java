/*
 * Reveals a bitmap from left to right on a transparent surface, one strip per frame.
 * startAnimation stops and joins any earlier AmpDrawHelper, turns endOffset into an end x in
 * pixels, works out a per-frame step and a start x, then starts a new helper. That thread, about
 * every 50 ms, calls update() then draw() while holding the SurfaceHolder's lock. update() widens
 * the right edge of the src and dst rectangles by the step until it reaches the end x, then either
 * restarts from the start x or empties the rectangles and stops the thread. Destroying the surface
 * stops and joins the thread.
 */
package com.almefen.editor.customView.amp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.almefen.editor.helpers.BasicConst;

public class AmpSurfaceView extends SurfaceView {

    private Bitmap bitmap;
    private Rect src;
    private RectF dst;
    boolean isLoop = false;
    int startOffset = 0;
    int endOffset = 0;
    int duration = 0;
    /**
     * Pixel x at which the reveal ends, taken as a percentage of the view width.
     */
    private int stopAnimationFactorX;
    /**
     * Pixels added to progress on each frame.
     */
    private float animationOffset;
    /**
     * Current right edge of the revealed strip in pixels; update() reads and advances it on the
     * drawing thread.
     */
    private float progress = 0.0f;
    private final Paint paintBitmap = new Paint();
    private AmpDrawHelper animationThread;


    public AmpSurfaceView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopAndReleaseThread();
            }
        });
    }

    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }


    /**
     * The running flag is cleared first so the loop exits, then the join is retried after
     * interrupts, so the caller returns only once the old thread can no longer lock the canvas.
     */
    private void stopAndReleaseThread() {
        if (animationThread != null && animationThread.isAlive()) {
            boolean retry = true;
            animationThread.setRunning(false);
            while (retry) {
                try {
                    animationThread.join();
                    retry = false;
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
        // Integer math on a percentage: width 1080 and endOffset 50 give 540.
        stopAnimationFactorX = (getWidth() * endOffset) / 100;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
        // The first division is done in long integers before the float store: width 1000, duration
        // 5000 and startOffset 0 give 100 frames, then a step of 1000 / 100 = 10 px.
        animationOffset = (((long) (duration - startOffset) * BasicConst.FPS) / 1000);
        animationOffset = getWidth() / animationOffset;

    }

    public void setDuration(int duration) {
        this.duration = duration;
        animationOffset = (((long) (duration - startOffset) * BasicConst.FPS) / 1000);
        animationOffset = getWidth() / animationOffset;
    }

    private void setUpForAnimation() {
        // startOffset is used here as a percentage of width: width 1000 and startOffset 10 start
        // at 100 px.
        progress = (getWidth() * startOffset) / 100;

        animationOffset = (((long) (duration - startOffset) * BasicConst.FPS) / 1000);
        animationOffset = getWidth() / animationOffset;

        // Both left edges move to the start x so only the part from there on is drawn; the right
        // edges follow in update().
        if (dst != null && src != null) {
            src.left = (int) progress;
            dst.left = (int) progress;
        } else {
            dst = new RectF(0, 0, progress, getHeight());
            src = new Rect(0, 0, (int) progress, getHeight());
        }
    }


    /**
     * The previous thread is stopped and joined first, so only one thread draws.
     */
    public void startAnimation(int startOffset, int endOffset, int duration, boolean isLoop) {
        this.isLoop = isLoop;
        if (animationThread != null) {
            stopAndReleaseThread();
        }

        // setDuration and setUpForAnimation run last, so the step uses the new duration and
        // startOffset together. The view must already be laid out: with width 0 the end x and step
        // are both 0, so the first update() ends or restarts at once.
        setEndOffset(endOffset);
        setStartOffset(startOffset);
        setDuration(duration);
        setUpForAnimation();

        animationThread = new AmpDrawHelper(this);
        animationThread.setRunning(true);
        animationThread.start();
    }

    /**
     * Runs on the drawing thread under the holder lock. With start 0, step 10 and end 540 the
     * right edge goes 0, 10, ... 530 over 54 frames, about 2.7 s, then the else branch runs.
     */
    public void update() {
        if (progress < stopAnimationFactorX) {
            dst.right = progress;
            src.right = (int) progress;
            progress += animationOffset;
        } else {
            if (isLoop) {
                setUpForAnimation();
            } else {
                // Zero right edges leave nothing to draw in the last frame, and clearing the flag
                // ends the helper's loop after it.
                dst.right = 0;
                src.right = 0;
                animationThread.setRunning(false);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null && bitmap != null) {
            // Reached through draw(canvas) from the helper thread. Because the surface is
            // transparent, CLEAR wipes the previous frame before the new strip is drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(bitmap, src, dst, paintBitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Both rectangles are rebuilt from the current progress and height, so the view needs a
        // layout before this call to get a nonzero height.
        dst = new RectF(0, 0, progress, getHeight());
        src = new Rect(0, 0, (int) progress, getHeight());
        paintBitmap.setAntiAlias(true);
    }

}
