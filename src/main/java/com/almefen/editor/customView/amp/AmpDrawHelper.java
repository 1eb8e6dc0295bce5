package com.almefen.editor.customView.amp;

import android.graphics.Canvas;
import android.util.Log;

/**
 * Thread that repeatedly updates and redraws an {@link AmpSurfaceView}
 * while running.
 */
public class AmpDrawHelper extends Thread {

    /**
     * Written by setRunning from other threads; volatile, so the loop sees the change.
     */
    private volatile boolean running = false;
    private final AmpSurfaceView mAmpSurfaceView;

    public AmpDrawHelper(AmpSurfaceView ampSurfaceView) {
        this.mAmpSurfaceView = ampSurfaceView;
    }

    public void setRunning(boolean run) {
        running = run;
    }

    @Override
    public void run() {
        // Each pass is one frame. It updates and draws under the holder lock, then sleeps for the
        // rest of a 50 ms period.
        while (running) {
            Canvas canvas = null;
            long sleepTime;
            long millis = System.currentTimeMillis();
            try {
                // An invalid surface skips straight to the next pass without sleeping, so the loop
                // spins until the surface is ready or running is cleared.
                if (!mAmpSurfaceView.getHolder().getSurface().isValid()) continue;
                canvas = mAmpSurfaceView.getHolder().lockCanvas();
                synchronized (mAmpSurfaceView.getHolder()) {
                    mAmpSurfaceView.update();
                    mAmpSurfaceView.draw(canvas);
                }
            } finally {
                // The canvas is posted even if update or draw throws, so the surface is never left
                // locked.
                if (canvas != null) {
                    mAmpSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            // frame period of 50 ms minus the time spent drawing
            sleepTime = 50 - (System.currentTimeMillis() - millis);
            try {
                Log.d("sleept", String.valueOf(sleepTime));
                // When drawing overruns the period, the thread still sleeps 10 ms so it doesn't
                // hog the CPU.
                if (sleepTime > 0) {
                    sleep(sleepTime);
                } else
                    sleep(10);
            } catch (Exception ignored) {
            }
        }
    }
}
