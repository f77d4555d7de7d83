package com.elvenor.advlib.trdparty.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Stand-in for the third-party player component "AdVideoView" that a host app would hand in: a
 * TrdPlayerView around android.widget.VideoView that tells its client of its events.
 */
public class AdVideoView extends TrdPlayerView {

    private final VideoView mVideoView;

    private int mVolume = -1;

    private final Runnable mStepper = new Runnable() {
        @Override
        public void run() {
            if (mClient != null) {
                mClient.onPlaybackStepping(AdVideoView.this, getCurrentPosition(), mVideoView.getDuration(), null);
            }
            if (mVideoView.isPlaying()) {
                postDelayed(this, 1000);
            }
        }
    };

    public AdVideoView(Context context) {
        super(context);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mClient != null) {
                    mClient.onMediaRenderingStart(AdVideoView.this, null);
                }
                return false;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(mStepper);
                if (mClient != null) {
                    mClient.onCompletePlayback(AdVideoView.this, null);
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mClient != null) {
                    mClient.onErrorPlayback(AdVideoView.this, "what=" + what + ", extra=" + extra, null);
                }
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mVolume >= 0) {
                    mp.setVolume(mVolume, mVolume);
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void startPlayback() {
        mVideoView.start();
        if (mClient != null) {
            mClient.onStartsPlayback(this, null);
        }
        removeCallbacks(mStepper);
        postDelayed(mStepper, 1000);
    }

    @Override
    public void stopPlayback() {
        removeCallbacks(mStepper);
        mVideoView.stopPlayback();
        if (mClient != null) {
            mClient.onMediaRenderingStop(this, null);
            mClient.onStopPlayback(this, null);
        }
    }

    @Override
    public void setVolume(int volume) {
        mVolume = volume;
    }

    @Override
    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    @Override
    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void toggleProgressController(boolean show) {
        mVideoView.setMediaController(show ? new MediaController(getContext()) : null);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && mClient != null) {
            mClient.onPlayerVisibilitySwitching(this, visibility);
        }
    }
}
