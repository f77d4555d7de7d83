/*
 * Draws a filled circle in the subclass's colour, with "Play" and the formatted time below it in
 * white centred text. setTime formats and stores the string, then invalidates.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Placeholder art shared by the play icons: one solid circle in the icon's colour with the word
 * "Play" and the time in white.
 */
abstract class PlaceholderPlayIcon extends View implements IPlayIcon {

    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mTime = "";

    /**
     * Package-private, so only the icons in this package extend it. The text size is 14 dp
     * converted to pixels.
     */
    PlaceholderPlayIcon(Context context, int color) {
        super(context);
        mShapePaint.setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setTime(int seconds) {
        // Minutes, a colon, then two-digit seconds: 75 gives "1:15", 5 gives "0:05" and 600 gives
        // "10:00".
        mTime = (seconds / 60) + ":" + String.format("%02d", seconds % 60);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller half-size. For example, a 100 by 60 view gets centre (50,
        // 30) and radius 15. The time sits one text size below "Play".
        canvas.drawCircle(cx, cy, Math.min(cx, cy) / 2f, mShapePaint);
        canvas.drawText("Play", cx, cy, mTextPaint);
        canvas.drawText(mTime, cx, cy + mTextPaint.getTextSize(), mTextPaint);
    }
}
