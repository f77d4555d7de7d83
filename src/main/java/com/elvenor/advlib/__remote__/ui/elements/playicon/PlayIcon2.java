/*
 * Passes its own colour to PlaceholderPlayIcon, which does all drawing and time formatting.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;

/**
 * Mode 1 play icon, the default (placeholder art): a green circle.
 */
public class PlayIcon2 extends PlaceholderPlayIcon {

    public PlayIcon2(Context context) {
        super(context, 0xFF2E7D32);
    }
}
