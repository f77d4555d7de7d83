/*
 * Builds the end-of-playback panel once, in its constructor, from the ad's cover list, so later
 * changes to that list do not show.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.List;

/**
 * Shown when playback ends: the material's first cover on a dark backdrop, or a plain word when
 * there is none. Clicks fall through to the deck.
 */
public class VideoEndView extends FrameLayout {

    public VideoEndView(Context context, AdsObject adsObject) {
        super(context);
        setBackgroundColor(0xFF212121);
        List<Bitmap> covers = null;
        // A null ad or a missing material leaves covers null, which leads to the text fallback
        // just like an empty list.
        if (adsObject != null && adsObject.native_material != null) {
            covers = adsObject.native_material.getBmpReference();
        }
        // Either way there is one centred, wrap-content child, and only the first cover is ever
        // shown.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (covers != null && !covers.isEmpty()) {
            ImageView cover = new ImageView(context);
            cover.setImageBitmap(covers.get(0));
            addView(cover, lp);
        } else {
            TextView word = new TextView(context);
            word.setText("Learn more");
            word.setTextColor(Color.WHITE);
            addView(word, lp);
        }
    }
}
