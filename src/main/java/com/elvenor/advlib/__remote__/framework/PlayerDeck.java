/*
 * Hosts a video ad as a stack of layers: a player view, a play icon, a hidden end view and an
 * optional bottom progress bar. init chooses the engine. A third-party view is used when the ad's
 * experiment features contain "324" and the component can be built; otherwise the internal
 * MPlayerView is used. Player callbacks move shared flags (ifMonitorDetach, isFinishReported,
 * mShouldReportClkMagic), switch the icon and end view, and send start, pause, progress and finish
 * reports measured in whole seconds from mDuration. The deck must be built with its AdsObject;
 * setVideoPath, setVolume and setVideoAutoStart act on whichever engine init created.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.core.snack.BeanField;
import com.elvenor.advlib.__remote__.framework.minterface.PlayerCallBack;
import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.VideoStyle;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.IPlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlaySplashView;
import com.elvenor.advlib.trdparty.components.Components;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Children are added in order, so the player sits at the bottom of the FrameLayout and later
 * layers (play icon, end view) draw above it.
 */
public class PlayerDeck extends FrameLayout {

    /**
     * Sent as op1 of a "clkmagic" report when the deck is touched after playback has finished.
     */
    protected static final String CLICK_ON_PLAYER_DECK = "CLICK_ON_PLAYER_DECK";

    /**
     * Sent as op1 of a "clkmagic" report when the deck is detached from the window while playback
     * was being monitored.
     */
    protected static final String PLAYER_DECK_RECYCLED = "PLAYER_DECK_RECYCLED";

    protected static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Null for every constructor except the three-argument one with an AdsObject, and init needs
     * this to pick an engine, so a deck without it always uses the internal player.
     */
    protected AdsObject mAdsObject;

    private MediaPlayer mediaPlayer = null;

    protected MPlayerView mPlayerView = null;

    /**
     * Non-null only when thirdPartyInit succeeded; in that case mPlayerView stays null, so at most
     * one engine exists per deck.
     */
    private TrdPlayerView mTrdPlayerView = null;

    private TrdPlayerViewClient mTrdPlayerViewClient = null;

    protected VideoEndView mEndView;

    private InciteProgress mInciteProgress;

    protected IPlayIcon mPlayIcon = null;

    protected View mPlayIconView = null;

    /**
     * Set true 200 ms after the internal player begins playing and cleared when playback finishes
     * or the deck is detached; killPlayback stops nothing while it is false.
     */
    protected boolean ifMonitorDetach = false;

    /**
     * Makes the BANNER_PLAYBACK_FINISH report go out once per deck; no shown code resets it, so a
     * replay under feature "319" is not reported again.
     */
    protected boolean isFinishReported = false;

    protected boolean mShouldReportClkMagic = false;// 视频播放结束后才上报点击

    private VideoReportHelper mVideoReporter;

    /**
     * Playback origin passed to every video report: 1 for auto start or automatic replay, 2 for a
     * start caused by the user.
     */
    private int mTrdPlayerType = 2;

    /**
     * Video length in milliseconds, or -1 when unknown; reports send mDuration / 1000, so a 15 s
     * video gives 15 and -1 gives 0 under long division.
     */
    private long mDuration = -1;

    private boolean showVideoProgress;

    /**
     * Read only by initPlayIcon: 0 selects PlayIcon, 2 selects PlaySplashView, and 1 or any other
     * value selects PlayIcon2.
     */
    @BeanField(description = "设置使用哪一个playicon，详情参见 initPlayIcon()")
    private int mPlayIconMode = 1;

    public PlayerDeck(@NonNull Context context) {
        super(context);
        init(false);
    }

    public PlayerDeck(@NonNull Context context,
                      @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public PlayerDeck(@NonNull Context context,
                      @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, boolean isDownload) {
        super(context);
        init(isDownload);
    }

    /**
     * The only constructor that stores the AdsObject before init runs, so it is the only one that
     * can reach the third-party path or read the material duration.
     */
    public PlayerDeck(@NonNull Context context, boolean isDownload,
                      AdsObject adsObject) {
        super(context);
        this.mAdsObject = adsObject;
        init(isDownload);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mAdsObject != null) {
                    // mShouldReportClkMagic becomes true only in the completion callbacks when no
                    // replay is done, so touches during playback are not reported here.
                    if (mShouldReportClkMagic) {
                        Map<String, String> data = new TreeMap<>();
                        data.put("t", "clkmagic");
                        data.put("op1", CLICK_ON_PLAYER_DECK);
                        NetUtils.AsyncRcvReport(getContext(), mAdsObject,
                                data);
                    }
                }
            }

            // Without feature "325" the touch goes straight to the default handling, which leads
            // to the click listener set in internalInit.
            if (mAdsObject != null
                    && !mAdsObject.getExpFeature().contains("325")) {
                return super.onTouchEvent(event);
            }

            // This branch is not limited to ACTION_DOWN, so any event in a gesture that reaches
            // this point starts a paused player; the internal player is checked first because both
            // engines never coexist.
            if (mPlayerView != null && !mPlayerView.isPlaying()) {
                mPlayerView.start(2);
            } else if (mTrdPlayerView != null && !mTrdPlayerView.isPlaying()) {
                mTrdPlayerType = 2;
                // The report is sent before startPlayback so the start counts as user-initiated
                // (type 2).
                mVideoReporter.reportStart((int) (mDuration / 1000),
                        1,
                        mTrdPlayerType);
                mTrdPlayerView.startPlayback();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Errors are swallowed, and the event still falls through to the default handling
            // below.
            BugMan.AsyncReportException(this, t);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTrdPlayerView != null && mTrdPlayerViewClient != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                LogMan.crap(this, "TrdPlayerView currently present, overriding click event");
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setIfMonitorDetach(boolean ifMonitorDetach) {
        this.ifMonitorDetach = ifMonitorDetach;
    }

    public static PlayerDeck generator(LinearLayout splashView,
                                       AdsObject adsObject, boolean isDownload) {
        if (splashView == null || adsObject == null) {
            return null;
        }
        PlayerDeck playerDeck = new PlayerDeck(splashView.getContext(), isDownload,
                adsObject);
        adsObject.getInteractionType();
        return playerDeck;
    }

    /**
     * Called from every constructor, after field initializers have run, so mPlayIconMode is still
     * 1 at this point unless a subclass changes the order.
     */
    protected void init(boolean isDownload) {
        mVideoReporter = new VideoReportHelper(mAdsObject);
        initPlayIcon();
        if (mAdsObject != null) {
            try {
                // The material duration is in seconds; for example 15 becomes 15000 ms. A missing
                // material leaves mDuration at -1.
                mDuration = mAdsObject.getNativeMaterial().duration * 1000;
            } catch (NoSuchMaterialException e) {
                e.printStackTrace();
            }
        }
        // thirdPartyInit runs only when feature "324" is present, because of short-circuit
        // evaluation; if it returns false, the internal player is built as a fallback.
        if (mAdsObject == null
                || !(mAdsObject.getExpFeature().contains("324") && thirdPartyInit(isDownload))) {
            internalInit(isDownload);
        }
    }

    /**
     * Replaces mPlayIcon and mPlayIconView but does not add the view to the layout; addPlayIcon
     * does that. Calling this again after init leaves the old icon view attached.
     */
    public void initPlayIcon() {
        switch (mPlayIconMode) {
            case 0:
                mPlayIcon = new PlayIcon(getContext());
                mPlayIconView = (View) mPlayIcon;
                break;
            case 2:
                mPlayIcon = new PlaySplashView(getContext());
                mPlayIconView = (View) mPlayIcon;
                break;
            case 1:
            default:
                mPlayIcon = new PlayIcon2(getContext());
                mPlayIconView = (View) mPlayIcon;
        }
    }

    /**
     * Builds the "AdVideoView" component from the Components singleton. Returns null when the
     * singleton is missing, when construction yields null, or when anything throws, including a
     * ClassCastException if the component is not a TrdPlayerView.
     */
    private TrdPlayerView initTrdPlayerView() {
        TrdPlayerView trdPlayerView = null;
        try {
            Components components = Components.getInstance();
            if (components == null) {
                return null;
            }
            trdPlayerView = (TrdPlayerView) components.newComponentsInstance("AdVideoView", getContext());
            if (trdPlayerView == null) {
                LogMan.crap(PlayerDeck.class,
                        "Got component but cannot make trdplayerview constructed!");
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            BugMan.AsyncReportException(this, tr);
        }
        return trdPlayerView;
    }

    /**
     * Wires the third-party engine's lifecycle callbacks into the same icon, end-view and
     * reporting logic that the internal player uses in setMPlayerViewEventListener.
     */
    private void initTrdPlayerViewClient(final TrdPlayerView trdPlayerView,
                                         final boolean isDownload) {
        mTrdPlayerViewClient = new TrdPlayerViewClient(trdPlayerView) {
            @Override
            public void onStartsPlayback(TrdPlayerView trdPlayerView,
                                         Bundle bundle) {
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onStartsPlayback");
            }

            @Override
            public void onStopPlayback(TrdPlayerView trdPlayerView,
                                       Bundle bundle) {
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onStopPlayback");
            }

            @Override
            public void onCompletePlayback(TrdPlayerView trdPlayerView,
                                           Bundle bundle) {
                super.onCompletePlayback(trdPlayerView, bundle);

        /* 视频播放完成，自行处理endview等相关逻辑 */
                Runnable rn = new ICliUtils.SafeRunnable() {
                    @Override
                    public void Run() {
                        // Feature "319" loops the video as an automatic replay (type 1); otherwise
                        // the end view covers the player and later touches become click reports.
                        if (mAdsObject != null
                                && mAdsObject.getExpFeature().contains("319")) {
                            mTrdPlayerType = 1;
                            trdPlayerView.startPlayback();
                        } else {
                            mShouldReportClkMagic = true;
                            mEndView.setVisibility(View.VISIBLE);
                        }
                        // Clearing the flag stops detach or hide events from killing a player that
                        // has already finished.
                        ifMonitorDetach = false;

                        // 无论是被动重新播放还是主动结束播放，都要展示播放按钮
                        mPlayIconView.setVisibility(View.VISIBLE);
                    }
                };

                post(rn);

                if (mAdsObject != null) {
                    if (!isFinishReported) {
                        NetUtils.AsyncRcvReport(
                                PlayerDeck.this.getContext(),
                                mAdsObject,
                                new ICliUtils.MapFactory()
                                        .append("t", "lpload")
                                        .append("op1", "BANNER_PLAYBACK_FINISH")
                                        .getMap());

                        isFinishReported = true;

                        // Unlike the internal path, the third-party path also sends a completion
                        // report, using the origin type of the current run.
                        mVideoReporter.reportComplete((int) (mDuration / 1000),
                                1,
                                mTrdPlayerType);// 完成播放
                    }
                }
            }

            @Override
            public void onErrorPlayback(TrdPlayerView trdPlayerView,
                                        String message, Bundle bundle) {
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onErrorPlayback, errorMsg=" + message
                                + "bundle=" + bundle);
            }

            @Override
            public void onMediaRenderingStart(TrdPlayerView trdPlayerView,
                                              Bundle bundle) {
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onMediaRenderingStart, bundle="
                                + bundle);

                // Each rendering start sends a start report and hides the icon, even when a start
                // report was already sent by the code that triggered playback.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoReporter.reportStart((int) (mDuration / 1000),
                                1,
                                mTrdPlayerType);// 开始播放
                        mPlayIconView.setVisibility(View.INVISIBLE);
                    }
                });


                // Self-rescheduling ticker: every second it reports the position in whole seconds
                // (for example 7400 ms becomes 7) and re-posts itself only while the view is still
                // playing, so a pause ends the loop and the next rendering start begins a new one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (trdPlayerView != null && mAdsObject != null) {
                                int position = (int) trdPlayerView
                                        .getCurrentPosition();
                                mAdsObject.onScaleShowedReportURL(position / 1000);
                                mAdsObject.onVideoExposeReport(trdPlayerView,
                                        mTrdPlayerType);
                                mVideoReporter
                                        .reportNum(
                                                (int) (mDuration / 1000),
                                                mTrdPlayerType,
                                                position / 1000);
                                if (trdPlayerView.isPlaying()) {
                                    //每秒一次回调
                                    postDelayed(this, 1000);
                                }
                                LogMan.crap(this, "ticking, position=" + position / 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BugMan.AsyncReportException(this, e);
                        }

                    }
                });
            }

            @Override
            public void onMediaRenderingStop(TrdPlayerView trdPlayerView, Bundle bundle) {
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onMediaRenderingStop, bundle=" + bundle);

                post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(View.VISIBLE);
                    }
                });

                // The pause report is sent on the callback thread, without waiting for the posted
                // icon change.
                mVideoReporter.reportPause((int) (mDuration / 1000),
                        mTrdPlayerType);// 暂停播放
            }

            @Override
            public void onPlaybackStepping(TrdPlayerView trdPlayerView,
                                           long steppingTime, long totalTime, Bundle bundle) {
                super.onPlaybackStepping(trdPlayerView, steppingTime, totalTime,
                        bundle);
                LogMan.crap(PlayerDeck.this,
                        "trdPlayerView onPlaybackStepping, steppingTime="
                                + steppingTime + ", totalTime=" + totalTime
                                + ", bundle=" + bundle);
            }

            @Override
            public void onPlayerVisibilitySwitching(TrdPlayerView trdPlayerView,
                                                    int visibility) {
                LogMan.crap(PlayerDeck.this, "visibility changed to " + visibility
                        + " (via listener)");

                // GONE is mapped to INVISIBLE, so the player keeps its layout space; other values
                // are ignored.
                switch (visibility) {
                    case View.INVISIBLE:
                    case View.GONE:
                        trdPlayerView.setVisibility(View.INVISIBLE);
                        break;
                    case View.VISIBLE:
                        trdPlayerView.setVisibility(View.VISIBLE);
                        break;
                }

            }
        };

    }

    /**
     * Returns false without touching the layout when the component cannot be built, so init can
     * fall back to internalInit with no third-party children added.
     */
    private boolean thirdPartyInit(final boolean isDownload) {
        mTrdPlayerView = initTrdPlayerView();
        if (mTrdPlayerView != null) {
            addPlayerView(mTrdPlayerView);
            // A start from the play icon counts as user-initiated (type 2) and is reported before
            // playback begins.
            addPlayIcon(new PlayerCallBack.CallStart() {
                @Override
                public void callStart() {
                    mTrdPlayerType = 2;
                    mVideoReporter.reportStart((int) (mDuration / 1000),
                            1, mTrdPlayerType);
                    mTrdPlayerView.startPlayback();
                }
            });
            addEndView();
            // The component's own progress controller is turned off so only the deck's icon and
            // end view are shown over the video.
            mTrdPlayerView.toggleProgressController(false);
            initTrdPlayerViewClient(mTrdPlayerView, isDownload);
            return true;
        }

        return false;
    }

    /**
     * Feature "310" skips the play icon entirely. Without it the icon fills the deck, and it is
     * clickable only under feature "323"; otherwise its clicks are left to the deck.
     */
    private void addPlayIcon(final PlayerCallBack.CallStart callStart) {
        if (mAdsObject == null || !mAdsObject.getExpFeature().contains("310")) {
            final LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;

            try {
                // setTime takes the duration in seconds; a null ad or missing material throws
                // here, the error is printed, and the icon is still added.
                mPlayIcon.setTime(mAdsObject.getNativeMaterial().duration);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Runnable addPlayer = new Runnable() {
                @Override
                public void run() {
                    PlayerDeck.this.addView(mPlayIconView, lp);
                }
            };

            // With feature "322" the icon is added 2 s later, after the end view, so it then draws
            // above the end view instead of below it.
            if (mAdsObject != null && mAdsObject.getExpFeature().contains("322")) {
                postDelayed(addPlayer, 2000);
            } else {
                addPlayer.run();
            }

            if (mAdsObject != null && mAdsObject.getExpFeature().contains("323")) {
                mPlayIconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callStart.callStart();
                    }
                });
            }
        }
    }

    private void addPlayerView(View v) {
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        v.setLayoutParams(lp);
        addView(v);
    }

    /**
     * Builds the internal engine. The layers are added in order (player, icon, end view, optional
     * progress bar), then the event listener and a deck-wide click handler are installed.
     */
    private void internalInit(final boolean isDownload) {
        mPlayerView = new MPlayerView(getContext(), mAdsObject);

        addPlayerView(mPlayerView);

        addPlayIcon(new PlayerCallBack.CallStart() {
            @Override
            public void callStart() {
                mPlayerView.start(2);
            }
        });

        addEndView();

        // Read during construction, so showVideoProgress only has an effect if it was already true
        // by then; otherwise mInciteProgress stays null and startVideoProgress does nothing.
        if (showVideoProgress) {
            addProgressView();
        }

        setMPlayerViewEventListener(mPlayerView, isDownload);

        // A click on the deck reports the ad click and opens the material's h5_url; the touch
        // reaches this listener only through the default handling in onTouchEvent.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mAdsObject != null) {
                        mAdsObject.onClickedReport();
                        mAdsObject.doJumpSurfing(
                                PlayerDeck.this.getContext(),
                                null,
                                mAdsObject.native_material.h5_url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this,
                            e.getMessage(), e);

                }
            }
        });
    }

    public void showVideoProgress(boolean showVideoProgress) {
        this.showVideoProgress = showVideoProgress;
    }

    private void addProgressView() {
        // The bar is 6 dp tall, spans the full width and sits at the bottom edge.
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                ICliUtils.PixelUtils.dp2px(getContext(), 6.0f));

        lp.gravity = Gravity.BOTTOM;
        mInciteProgress = new InciteProgress(getContext());
        mInciteProgress.setVideoProgress();
        addView(mInciteProgress, lp);
    }

    /**
     * Added invisible and full-size; the completion callbacks show it, and onVideoBeginPlaying
     * hides it again.
     */
    private void addEndView() {
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        mEndView = new VideoEndView(getContext(), mAdsObject);
        mEndView.setVisibility(View.INVISIBLE);
        addView(mEndView, lp);

    }

    private void setMPlayerViewEventListener(
            final MPlayerView mPlayerView, final boolean isDownload) {
        mPlayerView.setMPlayerViewEventListener(new MPlayerView.MPlayerViewEventListener() {

            @Override
            public void onDurationElapsed(final MPlayerView mPlayerView) {

        /* 视频播放完成，自行处理endview等相关逻辑 */
                Runnable rn = new ICliUtils.SafeRunnable() {
                    @Override
                    public void Run() {
                        // Feature "319" restarts the internal player as an automatic replay (type
                        // 1) instead of showing the end view; here the play icon is not made
                        // visible.
                        if (mAdsObject != null
                                && mAdsObject.getExpFeature().contains("319")) {
                            LogMan.i("PlayerDeck", "instance " + Integer.toHexString(hashCode()) + ": replay on finish, current status=" + (mPlayerView.isPlaying() ? "PLAYING" : "STOPPED"));
                            mPlayerView.reanimate(1);
                        } else {
                            mShouldReportClkMagic = true;
                            mEndView.setVisibility(View.VISIBLE);
                        }
                        ifMonitorDetach = false;
                    }
                };

                post(rn);

                if (mAdsObject != null) {
                    if (!isFinishReported) {
                        NetUtils.AsyncRcvReport(
                                PlayerDeck.this.getContext(),
                                mAdsObject,
                                new ICliUtils.MapFactory()
                                        .append("t", "lpload")
                                        .append("op1", "BANNER_PLAYBACK_FINISH")
                                        .getMap());
                        isFinishReported = true;
                    }
                }
            }

            @Override
            public void onVideoStalled(MPlayerView mPlayerView) {
                Runnable rn = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(View.VISIBLE);
                    }
                };
                post(rn);
            }

            @Override
            public void onVideoBeginPlaying(MPlayerView mPlayerView) {

                Runnable rn = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(View.INVISIBLE);
                        if (mEndView != null) {
                            mEndView.setVisibility(View.INVISIBLE);
                        }
                        ifMonitorDetach = true;
                    }
                };
                // The 200 ms delay keeps the icon and end view visible briefly after playback
                // begins; only then does ifMonitorDetach enable the stop logic in killPlayback and
                // onDetachedFromWindow.
                postDelayed(rn, 200);

                if (showVideoProgress) {
                    startVideoProgress(mPlayerView);
                }
            }

        });
    }

    /**
     * Polls every 200 ms while playing and sets progress as position over duration; for example
     * 7500 ms of a 15 s video gives 7500 / 15000 = 0.5. The loop stops when playback pauses and
     * restarts on the next begin-playing callback.
     */
    private void startVideoProgress(final MPlayerView mPlayerView) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPlayerView != null && mInciteProgress != null) {

                        // The duration is taken from the material in seconds, not from mDuration,
                        // so setOverrideDuration does not change the bar.
                        int duration = (mAdsObject
                                .getNativeMaterial().duration) * 1000;
                        int cp = mPlayerView.getCurrentPosition();

                        mInciteProgress.setProgress(
                                (cp * 1.0f) / duration);

                        if (mPlayerView.isPlaying()) {
                            postDelayed(this, 200);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e);
                }

            }
        });
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        LogMan.crap(this, "dispatchVisibilityChanged ... changedView=" + changedView
                + ", visibility=" + visibility);
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAdsObject != null) {
            // Only the internal player is reported and stopped here; the report carries the
            // player's getFloatChamber value as op2.
            if (mPlayerView != null && ifMonitorDetach) {
                Map<String, String> data = new TreeMap<>();
                data.put("t", "clkmagic");
                data.put("op1", PLAYER_DECK_RECYCLED);
                data.put("op2", String.valueOf(mPlayerView.getFloatChamber()));
                NetUtils.AsyncRcvReport(getContext(),
                        mAdsObject,
                        data);
                // killPlayback 依赖 ifMonitorDetach，须在清除标记前调用
                killPlayback();
                ifMonitorDetach = false;
            }
        }
    }

    private String visibilityName(int visibility) {
        String vs = null;
        switch (visibility) {
            case View.VISIBLE:
                vs = "VISIBLE";
                break;
            case View.INVISIBLE:
                vs = "INVISIBLE";
                break;
            case View.GONE:
                vs = "GONE";
                break;
            default:
                vs = "UNKNOWN";
        }

        return vs;
    }

    /**
     * Both stops require ifMonitorDetach. The shown code sets that flag only in the internal
     * onVideoBeginPlaying or through setIfMonitorDetach, so the third-party view is stopped only
     * after a caller has set it.
     */
    private void killPlayback() {
        try {
            if (mPlayerView != null && mPlayerView.isPlaying() && ifMonitorDetach) {
                Log.i("MPlayerView", "leave screen, shut down playback");
                mPlayerView.stopPlayback();
            }

            if (mTrdPlayerView != null && mTrdPlayerView.isPlaying() && ifMonitorDetach) {
                LogMan.crap(this, "leave screen, shut down trdplayerview");
                mTrdPlayerView.stopPlayback();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            BugMan.AsyncReportException(this, ex);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView,
                                       int visibility) {
        LogMan.crap(this, "visibility=" + visibilityName(visibility) + ", changedView=" + changedView);

        // Hiding the deck stops playback but does not clear ifMonitorDetach, so a later detach can
        // still send the recycled report.
        switch (visibility) {
            case GONE:
            case INVISIBLE:
                killPlayback();
                break;
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Uses the first bitmap of the material as the internal player's splash image; nothing happens
     * with an empty list or with the third-party engine.
     */
    public void setSplashImage() {
        try {
            if (mPlayerView != null) {
                List<Bitmap> bm = mAdsObject.getNativeMaterial().getBmpReference();
                if (!ICliUtils.ContainerUtils.isEmptyCollection(bm)) {
                    mPlayerView.setSplashImage(bm.get(0));
                }
            }
        } catch (NoSuchMaterialException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only with the internal engine; mPlayerView is dereferenced without a null check.
     */
    public void setSplashImage(MPlayerView.SplashImageCallback cb) {
        mPlayerView.setSplashImage(cb);
    }

    /**
     * The int is widened to float for MediaPlayer.setVolume, so 0 mutes and 1 is full volume. Only
     * the deferred listener path and the third-party path check feature "316" (in feature_id), and
     * the third-party branch assumes mAdsObject is non-null, which holds because that engine is
     * only built with an ad present.
     */
    public void setVolume(final int volume) {
        // Will set a callback to MPlayerView if no MediaPlayer is stored yet,
        // otherwise set to the stored MediaPlayer
        if (null != mPlayerView) {
            if (null != mediaPlayer) {
                try {
                    mediaPlayer.setVolume(volume, volume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This listener also stores the MediaPlayer, so later calls take the immediate
                // branch above.
                mPlayerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        setMediaPlayer(mp);
                        // 带 316 特性时不设置音量
                        if (mAdsObject == null || !mAdsObject.feature_id.contains("316")) {
                            mp.setVolume(volume, volume);
                        }
                    }
                });
            }
        } else if (null != mTrdPlayerView) {
            if (!mAdsObject.feature_id.contains("316")) {
                mTrdPlayerView.setVolume(volume);
            }
        }
    }

    /**
     * Forwards to the internal player, which setVolume also configures through the same setter;
     * with the third-party engine this does nothing.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        if (null != mPlayerView) {
            mPlayerView.setOnPreparedListener(l);
        } else if (null != mTrdPlayerView) {
        }
    }

    /**
     * Updates mDuration, so later reports use the new value; for example 20000 ms makes reports
     * send 20. The third-party client receives it only when the client exists.
     */
    public void setOverrideDuration(long durationMs) {
        mDuration = durationMs;
        if (null != mPlayerView) {
            mPlayerView.setOverrideDuration(durationMs);
        } else if (null != mTrdPlayerView && mTrdPlayerViewClient != null) {
            mTrdPlayerViewClient.setUserDuration((int) durationMs);
        }
    }

    public void setVideoPath(String path) {
        if (null != mPlayerView) {
            mPlayerView.setVideoPath(path);
        } else if (null != mTrdPlayerView) {
            mTrdPlayerView.setVideoPath(path);
        }
    }

    /**
     * 按网络与实验特性决定是否自动播放
     */
    public void setVideoAutoStart() {
        if (shouldVideoAutoStart(getContext(), mAdsObject)) {
            if (null != mPlayerView) {
                mPlayerView.start(1);
            } else if (null != mTrdPlayerView) {
                mTrdPlayerType = 1;
                mVideoReporter.reportStart((int) (mDuration / 1000),
                        1,
                        mTrdPlayerType);
                mTrdPlayerView.startPlayback();
            }
        }
    }

    /**
     * Autoplay is allowed on Wi-Fi, or on any network when feature "309" is set, unless feature
     * "325" is set. Mobile data without "309" returns false. Any exception returns true; for
     * example, with no active network getActiveNetworkInfo yields null and the resulting exception
     * allows autoplay.
     */
    public static boolean shouldVideoAutoStart(Context context, AdsObject ao) {
        try {
            NetworkInfo cinfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // 仅在 wifi 或带 309 特性时自动播放（325 特性除外）
            if (cinfo.getType() == ConnectivityManager.TYPE_WIFI
                    || ao.getExpFeature().contains("309")) {
                if (!ao.getExpFeature().contains("325")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            BugMan.AsyncReportException(VideoStyle.class, String.valueOf(t.getMessage()), t);
            return true;
        }

        return false;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Takes effect only when initPlayIcon is called again; the constructors have already built the
     * icon with the default mode 1.
     */
    public void setmPlayIconMode(int mPlayIconMode) {
        this.mPlayIconMode = mPlayIconMode;
    }

}
