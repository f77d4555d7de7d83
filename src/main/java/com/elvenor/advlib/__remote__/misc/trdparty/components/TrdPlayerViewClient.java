/*
 * Base listener for a TrdPlayerView: the constructor registers the client on the view, which then
 * reports its events here. Subclasses override the callbacks they need, and onPlaybackStepping
 * enforces the optional limit set through setUserDuration.
 */
package com.elvenor.advlib.__remote__.misc.trdparty.components;

import android.os.Bundle;

import com.elvenor.advlib.trdparty.components.TrdPlayerView;

/**
 * Receives a TrdPlayerView's events. Every callback does nothing unless overridden, except
 * onPlaybackStepping, which ends playback at the user duration.
 */
public class TrdPlayerViewClient {

    /**
     * Milliseconds; 0 or less means no user duration.
     */
    private int mUserDuration = -1;

    public TrdPlayerViewClient(TrdPlayerView trdPlayerView) {
        // Registering replaces any client the view already had, so a view reports only to the last
        // client built for it.
        trdPlayerView.setTrdPlayerViewClient(this);
    }

    public void setUserDuration(int durationMs) {
        this.mUserDuration = durationMs;
    }

    public void onStartsPlayback(TrdPlayerView trdPlayerView, Bundle bundle) {
    }

    public void onStopPlayback(TrdPlayerView trdPlayerView, Bundle bundle) {
    }

    public void onCompletePlayback(TrdPlayerView trdPlayerView, Bundle bundle) {
    }

    public void onErrorPlayback(TrdPlayerView trdPlayerView, String message, Bundle bundle) {
    }

    public void onMediaRenderingStart(TrdPlayerView trdPlayerView, Bundle bundle) {
    }

    public void onMediaRenderingStop(TrdPlayerView trdPlayerView, Bundle bundle) {
    }

    /**
     * Once steppingTime reaches the user duration, stops the view and completes playback.
     */
    public void onPlaybackStepping(TrdPlayerView trdPlayerView, long steppingTime, long totalTime, Bundle bundle) {
        // For example, with a user duration of 5000, a step at 4999 does nothing. A step at 5000
        // stops the view and calls onCompletePlayback, which an override receives like a normal
        // completion.
        if (mUserDuration > 0 && steppingTime >= mUserDuration) {
            trdPlayerView.stopPlayback();
            onCompletePlayback(trdPlayerView, bundle);
        }
    }

    public void onPlayerVisibilitySwitching(TrdPlayerView trdPlayerView, int visibility) {
    }
}
