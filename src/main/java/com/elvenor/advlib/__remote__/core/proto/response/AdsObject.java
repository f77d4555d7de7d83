/*
 * Holds one ad's material, feature list, interaction type and report addresses, and fires its
 * tracking requests through NetUtils. These are the per-second scale URLs, the one-time expose
 * URLs and the click URLs. doJumpSurfing hands the landing page to the system through an intent.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad a host app hands to PlayerDeck or MPlayerView. The caller fills the fields, including
 * the report and tracking addresses.
 */
public class AdsObject {

    public NativeMaterial native_material;

    /**
     * Experiment features, e.g. "309", "324".
     */
    public List<String> feature_id = new ArrayList<>();

    public int interaction_type;

    /**
     * Where NetUtils and VideoReportHelper send their reports.
     */
    public String report_url;

    /**
     * Tracking URLs fired when that second of the video is played.
     */
    public Map<Integer, List<String>> scale_showed_urls = new HashMap<>();

    public List<String> video_expose_urls = new ArrayList<>();

    public List<String> click_urls = new ArrayList<>();

    private boolean mVideoExposed = false;

    /**
     * Callers that need the material get a checked NoSuchMaterialException here instead of a null.
     */
    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (native_material == null) {
            throw new NoSuchMaterialException("ad has no material");
        }
        return native_material;
    }

    public List<String> getExpFeature() {
        // A null list is replaced by an empty one, so callers can always iterate and add. The list
        // returned is the field itself.
        if (feature_id == null) {
            feature_id = new ArrayList<>();
        }
        return feature_id;
    }

    public int getInteractionType() {
        return interaction_type;
    }

    public void onScaleShowedReportURL(int second) {
        // A second with no entry maps to null, which AsyncGet ignores. Every call fires again, so
        // the caller decides how often a second is reported.
        NetUtils.AsyncGet(scale_showed_urls.get(second));
    }

    /**
     * Fires the video-expose URLs once per ad; later calls do nothing.
     */
    public synchronized void onVideoExposeReport(View view, int playType) {
        // The flag is checked and set under the object's lock, so two concurrent first calls still
        // fire the URLs only once.
        if (!mVideoExposed) {
            mVideoExposed = true;
            NetUtils.AsyncGet(video_expose_urls);
        }
    }

    public void onClickedReport() {
        NetUtils.AsyncGet(click_urls);
    }

    /**
     * Opens the landing page with an ACTION_VIEW intent.
     */
    public void doJumpSurfing(Context context, Bundle options, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, options);
    }

    public static class NativeMaterial {

        /**
         * Seconds.
         */
        public int duration;

        /**
         * The landing page.
         */
        public String h5_url;

        /**
         * Final and reachable only through getBmpReference, so callers fill this same list, as
         * ExampleActivity does when it adds its cover.
         */
        private final List<Bitmap> mBmpReference = new ArrayList<>();

        /**
         * The cover images the caller loaded.
         */
        public List<Bitmap> getBmpReference() {
            return mBmpReference;
        }
    }
}
