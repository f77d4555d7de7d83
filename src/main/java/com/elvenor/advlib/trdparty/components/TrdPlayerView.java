/*
 * Subclasses implement the abstract playback controls and notify mClient, which stays null until a
 * TrdPlayerViewClient registers itself.
 */
package com.elvenor.advlib.trdparty.components;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;

/**
 * A third-party player component. It tells its client, when it has one, of its events.
 */
public abstract class TrdPlayerView extends FrameLayout {

    /**
     * Protected so subclasses can call it directly; they have to check it for null before each
     * callback.
     */
    protected TrdPlayerViewClient mClient = null;

    public TrdPlayerView(Context context) {
        super(context);
    }

    public void setTrdPlayerViewClient(TrdPlayerViewClient client) {
        this.mClient = client;
    }

    public abstract boolean isPlaying();

    public abstract void startPlayback();

    public abstract void stopPlayback();

    public abstract void setVolume(int volume);

    public abstract void setVideoPath(String path);

    /**
     * Milliseconds.
     */
    public abstract long getCurrentPosition();

    public abstract void toggleProgressController(boolean show);
}
