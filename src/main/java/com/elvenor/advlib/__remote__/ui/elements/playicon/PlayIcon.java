/*
 * Only picks its circle colour; drawing and time formatting come from PlaceholderPlayIcon.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;

/**
 * Mode 0 play icon (placeholder art): a blue circle.
 */
public class PlayIcon extends PlaceholderPlayIcon {

    public PlayIcon(Context context) {
        super(context, 0xFF1565C0);
    }
}
