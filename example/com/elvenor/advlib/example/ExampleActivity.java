/*
 * Builds one video ad in code from the intent's extras and shows it in a PlayerDeck inside a fixed
 * 640 by 360 pixel box. Every report and tracking address is the "server" extra plus a path, so
 * one local server can receive them all. The deck is then given the video path, its splash image
 * and autostart.
 */
package com.elvenor.advlib.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;

import java.util.Arrays;
import java.util.Collections;

/**
 * A host app's screen showing one video ad. Its settings come with the intent: "server", the
 * address of the ad server that takes the reports, and "features", the ad's features, e.g. "319,324".
 */
public class ExampleActivity extends Activity {

    /**
     * Public so that code driving this activity can reach the deck and its player view.
     */
    public PlayerDeck mPlayerDeck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        setContentView(root);

        String server = getIntent().getStringExtra("server");
        AdsObject ad = new AdsObject();
        ad.report_url = server + "/report";
        ad.click_urls.add(server + "/click");
        ad.video_expose_urls.add(server + "/expose");
        // Seconds 0 through 5 each get their own tracking URL, one per second of the 5-second
        // duration set below; for example, second 3 maps to server + "/scale?s=3".
        for (int second = 0; second <= 5; second++) {
            ad.scale_showed_urls.put(second, Collections.singletonList(server + "/scale?s=" + second));
        }
        String features = getIntent().getStringExtra("features");
        // The guard matters because splitting an empty string yields one empty element. With it,
        // "319,324" gives ["319", "324"], and no extra leaves the list empty.
        if (features != null && !features.isEmpty()) {
            ad.feature_id.addAll(Arrays.asList(features.split(",")));
        }
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.duration = 5;
        ad.native_material.h5_url = server + "/landing";
        // The material's only cover, which VideoEndView shows when playback ends.
        Bitmap cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.DKGRAY);
        ad.native_material.getBmpReference().add(cover);

        mPlayerDeck = PlayerDeck.generator(root, ad, false);
        root.addView(mPlayerDeck, new LinearLayout.LayoutParams(640, 360));
        mPlayerDeck.setVideoPath(server + "/video.mp4");
        mPlayerDeck.setSplashImage();
        mPlayerDeck.setVideoAutoStart();
    }
}
