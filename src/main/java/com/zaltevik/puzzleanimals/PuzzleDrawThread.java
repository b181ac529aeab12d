/*
 * Runs PuzzleSurface's drawing on its own thread. While running is true, each pass locks the
 * holder's canvas, has the surface draw one frame, posts it and then sleeps FRAME_MILLIS. Clearing
 * running, through setRunning(false) or requestStop, ends the loop after the current pass.
 * stopThread interrupts the sleep, and run then returns at once even if running is still true.
 */
package com.zaltevik.puzzleanimals;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws PuzzleSurface's frames until it is asked to stop. A new thread runs without setRunning,
 * so PuzzleSurface.restartThread needs no more than start().
 */
public class PuzzleDrawThread extends Thread {
    /**
     * 16 ms between frames gives at most about 62 frames a second (1000 / 16 = 62.5), fewer when
     * drawing takes time.
     */
    private static final long FRAME_MILLIS = 16;

    private final SurfaceHolder surfaceHolder;
    private final PuzzleSurface puzzleSurface;
    /**
     * Volatile so that a stop set from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;

    /**
     * The context argument is not kept.
     */
    public PuzzleDrawThread(SurfaceHolder surfaceHolder, Context context, PuzzleSurface puzzleSurface) {
        this.surfaceHolder = surfaceHolder;
        this.puzzleSurface = puzzleSurface;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void requestStop() {
        running = false;
    }

    /** Wakes the thread from its pause between frames, so it sees the stop at once. */
    public void stopThread() {
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            // lockCanvas gives null while the surface can't be drawn on: that frame is skipped.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    puzzleSurface.drawFrame(canvas);
                } finally {
                    // In finally so that the canvas is posted and unlocked even when drawFrame
                    // throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread here and skips the remaining check of running.
                return;
            }
        }
    }
}
