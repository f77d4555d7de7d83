/*
 * Draws a progress bar: the view's background is the track, and onDraw paints the filled part over
 * it from the left edge.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar filled from the left by the fraction of its progress.
 */
public class InciteProgress extends View {

    private final Paint mPaint = new Paint();

    private float mFraction = 0f;

    public InciteProgress(Context context) {
        super(context);
        mPaint.setColor(Color.LTGRAY);
    }

    /**
     * The video-progress look: an orange fill on a dark track.
     */
    public void setVideoProgress() {
        setBackgroundColor(0x80000000);
        mPaint.setColor(0xFFFF9800);
        invalidate();
    }

    /**
     * Fills that fraction of the width, clamped to 0..1; NaN counts as 0.
     */
    public void setProgress(float fraction) {
        // For example, 1.5 is stored as 1 and -0.2 as 0. invalidate makes the new width show on
        // the next draw.
        mFraction = Float.isNaN(fraction) ? 0f : Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200-pixel-wide bar at fraction 0.25 fills its first 50 pixels.
        canvas.drawRect(0, 0, getWidth() * mFraction, getHeight(), mPaint);
    }
}
