/*
 * Tests that drive PlayerDeck under Robolectric and check its children, its player state and the
 * reports it sends. Each test builds a deck from an ad with the given feature ids, usually
 * attaches it to the activity with show(), and then plays the device's part. That part includes
 * completion, prepare and info callbacks, playback ticks, taps and network changes. Assertions
 * then read the view tree, MPlayerView or AdVideoView state, and the requests counted on the local
 * report server. The base class gives each test a fresh server and activity with a mobile network,
 * so results depend only on what the test itself sets.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlaySplashView;
import com.elvenor.advlib.trdparty.components.AdVideoView;
import com.elvenor.advlib.trdparty.components.Components;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class PlayerDeckTest extends PlayerTestBase {

    /** The device's end of the video on the deck's player. */
    private static void complete(PlayerDeck deck) {
        // The completion listener is taken from the player's shadow and called with a null
        // MediaPlayer. idle(0) then runs whatever the deck posted in reaction, so later assertions
        // see the result.
        shadowOf(deck.mPlayerView).getOnCompletionListener().onCompletion(null);
        idle(0);
    }

    /** The player's MediaPlayer, at volume 1 until prepared after setVolume(volume). */
    private static MediaPlayer prepareAfterSetVolume(PlayerDeck deck, int volume) {
        // The volume is set before prepare, so the deck can only apply it from its prepared
        // listener. The fresh MediaPlayer starts at 1, so reading 0 afterwards shows the stored
        // volume was applied, and reading 1 shows it was left alone.
        deck.setVolume(volume);
        MediaPlayer mp = new MediaPlayer();
        mp.setVolume(1, 1);
        shadowOf(deck.mPlayerView).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /**
     * The mode is set inside init, ahead of super.init, because the children checked right after
     * construction are already in place by then.
     */
    private static PlayerDeck withIconMode(Context context, AdsObject ad, int mode) {
        return new PlayerDeck(context, false, ad) {
            @Override
            protected void init(boolean isDownload) {
                setmPlayIconMode(mode);
                super.init(isDownload);
            }
        };
    }

    @Test
    public void generatorBuildsPlayerIconAndHiddenEndView() {
        // A plain deck has the player at index 0, PlayIcon2 at index 1 and the end view at index
        // 2, hidden. Icon modes 0 and 2 switch the icon class, and generator returns null when
        // either the parent or the ad is null.
        PlayerDeck deck = deck();
        assertTrue(deck.getChildAt(0) instanceof MPlayerView);
        assertTrue(deck.getChildAt(1) instanceof PlayIcon2);
        assertTrue(deck.getChildAt(2) instanceof VideoEndView);
        assertEquals(View.INVISIBLE, deck.getChildAt(2).getVisibility());
        assertTrue(withIconMode(activity, ad(), 0).getChildAt(1) instanceof PlayIcon);
        assertTrue(withIconMode(activity, ad(), 2).getChildAt(1) instanceof PlaySplashView);
        assertNull(PlayerDeck.generator(null, ad(), false));
        assertNull(PlayerDeck.generator(new LinearLayout(activity), null, false));
    }

    @Test
    public void deckWithoutAdPlaysOnTapAndSetsVolume() {
        // The one-argument constructor builds the same player and icon without any ad.
        PlayerDeck deck = show(new PlayerDeck(activity));
        assertTrue(deck.getChildAt(0) instanceof MPlayerView);
        assertTrue(deck.getChildAt(1) instanceof PlayIcon2);
        // Playback is stopped first, so a true isPlaying after the tap can only come from the tap.
        deck.mPlayerView.stopPlayback();
        deck.setVideoPath("/sdcard/ad.mp4");
        tap(deck);
        assertTrue(deck.mPlayerView.isPlaying());
        // The volume still reaches the player without an ad: 0 after prepare.
        assertEquals(0f, shadowOf(prepareAfterSetVolume(deck, 0)).getLeftVolume(), 0f);
    }

    @Test
    public void tapSendsClickAndOpensTheLandingPage() throws Exception {
        PlayerDeck deck = show(deck());
        // One tap gives one hit on the ad's click URL and starts an activity whose data is the
        // h5_url set in ad().
        tap(deck);
        assertEquals(1, count("/click"));
        assertEquals(server.url("/landing"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishShowsEndViewReportsOnceThenTapSendsClkmagic() throws Exception {
        PlayerDeck deck = show(deck());
        // The zero baseline shows the later clkmagic report comes from the tap after the end, not
        // from building or showing the deck.
        assertEquals(0, count("t=clkmagic"));
        deck.setVideoAutoStart();
        complete(deck);
        // A second completion must not repeat the finish report, which is counted as exactly 1
        // below.
        complete(deck);
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        assertEquals(1, count("op1=BANNER_PLAYBACK_FINISH"));
        tap(deck);
        assertEquals(1, count("t=clkmagic", "op1=CLICK_ON_PLAYER_DECK"));
    }

    @Test
    public void progressBarShowsTheFractionPlayed() {
        PlayerDeck deck = show(new PlayerDeck(activity, false, ad()) {
            @Override
            protected void init(boolean isDownload) {
                // showVideoProgress runs before super.init, so the progress bar is built as a
                // fourth child at index 3.
                showVideoProgress(true);
                super.init(isDownload);
            }
        });
        InciteProgress progress = (InciteProgress) deck.getChildAt(3);
        // 2500 ms into the 5 s ad from ad() is half of it, so the tick run by idle(0) must leave
        // mFraction at 0.5.
        deck.mPlayerView.seekTo(2500);
        deck.mPlayerView.start(1);
        idle(0);
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(progress, "mFraction"), 0f);
    }

    @Test
    public void volumeAndSettingsReachThePlayer() throws Exception {
        PlayerDeck deck = deck();
        MediaPlayer mp = prepareAfterSetVolume(deck, 0);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        // Once the player is prepared, a later setVolume reaches the MediaPlayer directly, with no
        // new prepare.
        deck.setVolume(1);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        MediaPlayer.OnPreparedListener prepared = p -> { };
        deck.setOnPreparedListener(prepared);
        // The deck hands the caller's listener to the player as the same object.
        assertSame(prepared, shadowOf(deck.mPlayerView).getOnPreparedListener());
        deck.setVideoPath("/sdcard/ad.mp4");
        assertEquals("/sdcard/ad.mp4", shadowOf(deck.mPlayerView).getVideoPath());
        // An override of 2000 ms is reported in whole seconds, so the start report carries
        // duration=2.
        deck.setOverrideDuration(2000);
        deck.mPlayerView.start(1);
        assertEquals(1, count("op1=VIDEO_START", "duration=2"));
    }

    @Test
    public void feature316LeavesVolumeAlone() {
        // With feature 316, setVolume(0) before prepare leaves the player at 1.
        assertEquals(1f, shadowOf(prepareAfterSetVolume(deck("316"), 0)).getLeftVolume(), 0f);
    }

    @Test
    public void leavingTheScreenReportsRecycleAndStops() throws Exception {
        PlayerDeck deck = show(deck());
        deck.setVideoAutoStart();
        // Rendering start followed by two played seconds leaves the position at 2000 ms, and that
        // position is what the recycle report carries as op2.
        info(deck.mPlayerView, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        play(deck.mPlayerView, 2);
        ((ViewGroup) deck.getParent()).removeView(deck);
        assertFalse(deck.mPlayerView.isPlaying());
        assertEquals(1, count("op1=PLAYER_DECK_RECYCLED", "op2=2000"));
        PlayerDeck hidden = show(deck());
        hidden.setVideoAutoStart();
        idle(200);
        // Hiding the deck with GONE also stops the player, even without detaching it.
        hidden.setVisibility(View.GONE);
        assertFalse(hidden.mPlayerView.isPlaying());
    }

    @Test
    public void splashFromTheFirstCover() throws Exception {
        AdsObject ad = ad();
        PlayerDeck deck = PlayerDeck.generator(new LinearLayout(activity), ad, false);
        // The splash becomes the player's background and wraps the very Bitmap object that is the
        // first cover in the ad's material.
        deck.setSplashImage();
        assertSame(ad.getNativeMaterial().getBmpReference().get(0),
                ((BitmapDrawable) deck.mPlayerView.getBackground()).getBitmap());
    }

    @Test
    public void autoplayNeedsWifiOr309AndNever325() throws Exception {
        PlayerDeck deck = deck();
        // The base class leaves a mobile network, so a plain deck does not autoplay here. Feature
        // 309 autoplays anyway.
        deck.setVideoAutoStart();
        assertFalse(deck.mPlayerView.isPlaying());
        deck = deck("309");
        deck.setVideoAutoStart();
        assertTrue(deck.mPlayerView.isPlaying());
        // Wifi is set before the next deck is built, and with it a plain deck autoplays.
        network(ConnectivityManager.TYPE_WIFI);
        deck = deck();
        deck.setVideoAutoStart();
        assertTrue(deck.mPlayerView.isPlaying());
        // Feature 325 blocks autoplay even on wifi, yet a tap still starts playback, reported once
        // with play_type=2.
        deck = show(deck("325"));
        deck.setVideoAutoStart();
        assertFalse(deck.mPlayerView.isPlaying());
        tap(deck);
        assertTrue(deck.mPlayerView.isPlaying());
        assertEquals(1, count("op1=VIDEO_START", "play_type=2"));
    }

    @Test
    public void playIconFeatures310To323() {
        PlayerDeck deck = deck("310");
        // Feature 310 leaves two children instead of the usual three.
        assertEquals(2, deck.getChildCount());
        deck = show(deck("322"));
        // With feature 322 the end view sits at index 1 at first. After 2000 ms of looper time the
        // icon is added at index 2.
        assertTrue(deck.getChildAt(1) instanceof VideoEndView);
        idle(2000);
        assertSame(deck.mPlayIconView, deck.getChildAt(2));
        deck = deck();
        // A plain deck's icon has no click listener of its own, while feature 323 gives it one
        // that starts the player.
        assertFalse(deck.mPlayIconView.hasOnClickListeners());
        deck = deck("323");
        deck.mPlayIconView.performClick();
        assertTrue(deck.mPlayerView.isPlaying());
    }

    @Test
    public void feature319ReplaysInsteadOfEnding() throws Exception {
        PlayerDeck deck = show(deck("319"));
        deck.setVideoAutoStart();
        deck.mPlayerView.start(1);
        // With feature 319, completion restarts the video instead of showing the end view. The
        // restart is reported as a start, so two play_type=1 starts are counted.
        complete(deck);
        assertTrue(deck.mPlayerView.isPlaying());
        assertEquals(View.INVISIBLE, deck.mEndView.getVisibility());
        assertEquals(2, count("op1=VIDEO_START", "play_type=1"));
        deck = show(deck("319", "324"));
        // With feature 324 added, index 0 holds the third-party AdVideoView, and completion of its
        // inner VideoView must not show the end view either.
        AdVideoView trd = (AdVideoView) deck.getChildAt(0);
        trd.startPlayback();
        shadowOf((VideoView) trd.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        idle(0);
        assertEquals(View.INVISIBLE, deck.mEndView.getVisibility());
    }

    @Test
    public void noMaterialStillBuildsAndReports() throws Exception {
        AdsObject ad = ad();
        // Without native material the deck is still built. setSplashImage sets no background and
        // the start report carries duration=0.
        ad.native_material = null;
        PlayerDeck deck = PlayerDeck.generator(new LinearLayout(activity), ad, false);
        deck.setSplashImage();
        deck.mPlayerView.start(1);
        assertNull(deck.mPlayerView.getBackground());
        assertEquals(1, count("op1=VIDEO_START", "duration=0"));
    }

    @Test
    public void thirdPartyPlayerDrivesReportsAndEndView() throws Exception {
        // Wifi is set before the deck is built so that setVideoAutoStart starts the third-party
        // player.
        network(ConnectivityManager.TYPE_WIFI);
        PlayerDeck deck = show(deck("324"));
        AdVideoView trd = (AdVideoView) deck.getChildAt(0);
        VideoView video = (VideoView) trd.getChildAt(0);
        deck.setVideoAutoStart();
        assertTrue(trd.isPlaying());
        // idle(0) after rendering start runs the deck's first tick. play(video, 2) then moves the
        // position to 2000 ms, one second per looper second.
        info(video, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        idle(0);
        play(video, 2);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle(0);
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        assertEquals(2, count("op1=VIDEO_START", "play_type=1"));
        // One VIDEO_NUM report at position 2 and one hit on the second-1 scale URL come out of
        // those two seconds of playback.
        assertEquals(1, count("op1=VIDEO_NUM", "position=2"));
        assertEquals(1, count("/scale?s=1"));
        assertEquals(1, count("op1=BANNER_PLAYBACK_FINISH"));
        assertEquals(1, count("op1=VIDEO_COMPLETE"));
        // A GONE on the third-party view comes back as INVISIBLE once its visibility change is
        // passed on.
        trd.setVisibility(View.GONE);
        assertEquals(View.INVISIBLE, trd.getVisibility());
    }

    @Test
    public void thirdPartyUserDurationAndTapStart() throws Exception {
        PlayerDeck deck = show(deck("324", "325"));
        AdVideoView trd = (AdVideoView) deck.getChildAt(0);
        // The 2000 ms override ends playback after two played seconds, before the ad's 5 s. The
        // deck then pauses, shows the end view and reports completion with duration=2.
        deck.setOverrideDuration(2000);
        tap(deck);
        assertTrue(trd.isPlaying());
        assertEquals(1, count("op1=VIDEO_START", "play_type=2"));
        play((VideoView) trd.getChildAt(0), 2);
        assertFalse(trd.isPlaying());
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        assertEquals(1, count("op1=VIDEO_PAUSE"));
        assertEquals(1, count("op1=VIDEO_COMPLETE", "duration=2"));
    }

    /**
     * The component lookup always gives null here, so no third-party player can be made.
     */
    @Implements(Components.class)
    public static class ShadowNoComponents {
        @Implementation
        protected Object newComponentsInstance(String name, Context context) {
            return null;
        }
    }

    /**
     * instrumentedPackages is needed because Robolectric only applies shadows to classes it
     * instruments, and Components is not an Android class.
     */
    @Test
    @Config(shadows = ShadowNoComponents.class, instrumentedPackages = "com.elvenor.advlib.trdparty")
    public void feature324FallsBackWhenTheComponentIsAbsent() {
        // Without the component, feature 324 falls back to the built-in MPlayerView at index 0.
        assertTrue(deck("324").getChildAt(0) instanceof MPlayerView);
    }
}
