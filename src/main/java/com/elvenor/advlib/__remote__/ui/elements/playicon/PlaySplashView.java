/*
 * Differs from the other play icons only in the colour it hands to PlaceholderPlayIcon.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;

/**
 * Mode 2 play icon (placeholder art): a purple circle.
 */
public class PlaySplashView extends PlaceholderPlayIcon {

    public PlaySplashView(Context context) {
        super(context, 0xFF6A1B9A);
    }
}
