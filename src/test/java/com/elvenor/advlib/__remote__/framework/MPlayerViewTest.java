/*
 * Exercises MPlayerView under Robolectric through the listeners its shadow stores. The tests check
 * which reports reach the report address and which events the shared listener records. player
 * builds a shown player with that listener and a local path. renderingWithSplash also sets a
 * splash bitmap, starts with play type 1 and delivers rendering start, after which per-second
 * ticking is expected. Reports are matched and counted by substrings such as "op1=VIDEO_START".
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MPlayerViewTest extends PlayerTestBase {

    private MPlayerView player(AdsObject ad) {
        MPlayerView player = show(new MPlayerView(activity, ad));
        player.setMPlayerViewEventListener(listener);
        // A local path; noMaterialNoNetworkAndNullPath relies on it staying set when a null path
        // is passed later.
        player.setVideoPath("/sdcard/ad.mp4");
        return player;
    }

    /** A player with a splash image, started, its rendering just begun. */
    private MPlayerView renderingWithSplash() {
        MPlayerView player = player(ad());
        player.setSplashImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        player.start(1);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        return player;
    }

    @Test
    public void startReportsAndTellsListener() throws Exception {
        MPlayerView player = player(ad());
        // Plain start() reports play type 2, unlike start(1) elsewhere, which reports 1.
        player.start();
        assertTrue(player.isPlaying());
        assertEquals(1, count("op1=VIDEO_START", "duration=5", "play_type=2"));
        assertEquals(List.of("begin"), events);
    }

    @Test
    public void httpPathPlaysThroughTheCache() throws Exception {
        byte[] video = {1, 2, 3, 4};
        // A one-element array, so the handler lambda can count hits on the origin.
        int[] hits = {0};
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        origin.start();
        // nanoTime makes the URL, and so its MD5 cache file name, new on every run, so the first
        // read has to reach the origin.
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/v" + System.nanoTime() + ".mp4";
        MPlayerView player = player(ad());
        player.setVideoPath(url);
        String cacheUrl = shadowOf(player).getVideoPath();
        // The player was given the loopback cache URL rather than the origin URL.
        assertNotEquals(url, cacheUrl);
        for (int i = 0; i < 2; i++) {
            try (InputStream in = new URL(cacheUrl).openStream()) {
                assertArrayEquals(video, in.readAllBytes());
            }
        }
        // Two reads but one origin hit, because the second read is served from the cached file.
        assertEquals(1, hits[0]);
        origin.stop(0);
    }

    @Test
    public void feature321PlaysThePlainUrl() {
        MPlayerView player = player(ad("321"));
        // With feature 321 the URL goes to the player unchanged, bypassing VideoCache.
        player.setVideoPath("http://127.0.0.1:9/v.mp4");
        assertEquals("http://127.0.0.1:9/v.mp4", shadowOf(player).getVideoPath());
    }

    @Test
    public void tickingReportsEachSecondOnceAndStalls() throws Exception {
        MPlayerView player = renderingWithSplash();
        // Rendering start followed by idle(0) is expected to give two "begin" events and one
        // "stalled". The splash stays up until the position moves.
        idle(0);
        assertEquals(List.of("begin", "begin", "stalled"), events);
        assertTrue(player.getBackground() instanceof BitmapDrawable);
        play(player, 2);
        assertNull(player.getBackground());
        // A further second with no position change adds a second "stalled". Seconds 1 and 2, the
        // expose report and VIDEO_NUM each stay at one report.
        idle(1000);
        assertEquals(2, events.stream().filter("stalled"::equals).count());
        assertEquals(1, count("/scale?s=1"));
        assertEquals(1, count("/scale?s=2"));
        assertEquals(1, count("/expose"));
        assertEquals(1, count("op1=VIDEO_NUM", "position=2", "play_type=1"));
    }

    @Test
    public void durationCapStopsAndReportsTheLastSecond() throws Exception {
        MPlayerView player = player(ad());
        // A 2000 ms cap: after two played seconds, playback stops, "elapsed" is raised and second
        // 2 is still reported once.
        player.setOverrideDuration(2000);
        player.start(1);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        play(player, 2);
        assertFalse(player.isPlaying());
        assertTrue(events.contains("elapsed"));
        assertEquals(1, count("/scale?s=2"));
        assertEquals(1, count("op1=VIDEO_NUM", "position=2"));
        assertEquals(1, count("op1=VIDEO_PAUSE"));
        // Already finished at the limit tick, then replayed: the replay still ticks.
        player.reanimate(1);
        player.pause();
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        idle(0);
        // Seeking back to 0 and replaying makes second 1 due again, hence a second /scale?s=1
        // report.
        player.seekTo(0);
        player.reanimate(1);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        play(player, 1);
        assertEquals(2, count("/scale?s=1"));
    }

    @Test
    public void completionReportsPlayKind() throws Exception {
        MPlayerView player = player(ad());
        List<String> completions = new ArrayList<>();
        // The host's completion listener is set through the player. The device listener is taken
        // from the shadow to simulate the video ending.
        player.setOnCompletionListener(mp -> completions.add("done"));
        MediaPlayer.OnCompletionListener device = shadowOf(player).getOnCompletionListener();
        player.start(1);
        // The completion type follows how playback last began: start gives 1, reanimate gives 3
        // and resume gives 2.
        device.onCompletion(null);
        assertEquals(1, count("op1=VIDEO_COMPLETE", "type=1"));
        player.reanimate(1);
        device.onCompletion(null);
        assertEquals(1, count("op1=VIDEO_COMPLETE", "type=3"));
        player.resume();
        device.onCompletion(null);
        assertEquals(1, count("op1=VIDEO_COMPLETE", "type=2"));
        // Each completion reaches both the host listener and the event listener, as "elapsed".
        assertEquals(3, completions.size());
        assertEquals(3, events.stream().filter("elapsed"::equals).count());
    }

    @Test
    public void pauseResumeAndStopReportAndShowSplash() throws Exception {
        MPlayerView player = renderingWithSplash();
        // Pause brings the splash back and reports once. stopPlayback does both again, hence two
        // pause reports.
        player.pause();
        idle(0);
        assertTrue(player.getBackground() instanceof BitmapDrawable);
        assertEquals(1, count("op1=VIDEO_PAUSE"));
        player.resume();
        idle(0);
        assertNull(player.getBackground());
        player.stopPlayback();
        idle(0);
        assertFalse(player.isPlaying());
        assertTrue(player.getBackground() instanceof BitmapDrawable);
        assertEquals(2, count("op1=VIDEO_PAUSE"));
    }

    @Test
    public void replayAndErrorRetryStartFromTheOriginalPath() throws Exception {
        MPlayerView player = player(ad());
        String url = "http://127.0.0.1:9/v.mp4";
        player.setVideoPath(url);
        player.start(2);
        // An unknown error with extra MEDIA_ERROR_SYSTEM is handled (returns true) and puts the
        // original URL back as the player's path.
        assertTrue(shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM));
        assertEquals(url, shadowOf(player).getVideoPath());
        assertEquals(1, count("op1=VIDEO_START", "play_type=1"));
        // Replaying after that is expected to add one pause report and one more play-type-1 start
        // report, and to keep the original file name in the path.
        player.reanimate(1);
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(player).getVideoPath().endsWith("v.mp4"));
        assertEquals(1, count("op1=VIDEO_PAUSE"));
        assertEquals(2, count("op1=VIDEO_START", "play_type=1"));
    }

    @Test
    public void onlyTheUnknownMediaErrorRetries() throws Exception {
        MPlayerView player = player(ad());
        // Both errors are consumed, yet neither restarts playback nor reports a start; only the
        // unknown error with the system extra retries.
        assertTrue(shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertTrue(shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertFalse(player.isPlaying());
        assertEquals(0, count("op1=VIDEO_START"));
    }

    @Test
    public void splashShowsUntilRenderingStarts() {
        MPlayerView player = player(ad());
        player.setSplashImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(player.getBackground() instanceof BitmapDrawable);
        // Rendering start hides the splash, and NOT_PLAYING shows it again.
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        assertNull(player.getBackground());
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING);
        assertTrue(player.getBackground() instanceof BitmapDrawable);
        List<String> calls = new ArrayList<>();
        // With a callback instead of a bitmap, the same two signals become onStart and onStop
        // calls.
        player.setSplashImage(new MPlayerView.SplashImageCallback() {
            public void onStart() {
                calls.add("start");
            }

            public void onStop() {
                calls.add("stop");
            }
        });
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING);
        assertEquals(List.of("start", "stop"), calls);
    }

    @Test
    public void autoplayWhenBecomingVisibleOnWifi() throws Exception {
        // Connected Wi-Fi makes the player start by itself once shown, with play type 1.
        network(ConnectivityManager.TYPE_WIFI);
        MPlayerView player = player(ad());
        assertTrue(player.isPlaying());
        assertEquals(1, count("op1=VIDEO_START", "play_type=1"));
    }

    @Test
    public void noMaterialNoNetworkAndNullPath() throws Exception {
        // With no active network and no material, the test still expects playback and a start
        // report whose duration is 0.
        network(-1);
        AdsObject ad = ad();
        ad.native_material = null;
        MPlayerView player = player(ad);
        assertTrue(player.isPlaying());
        assertEquals(1, count("op1=VIDEO_START", "duration=0"));
        // A null path leaves the previous path in place.
        player.setVideoPath(null);
        assertEquals("/sdcard/ad.mp4", shadowOf(player).getVideoPath());
    }

    @Test
    public void aSecondStartsTickingRunsNoSecondTicker() {
        MPlayerView player = player(ad());
        player.start(1);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        idle(0);
        // A second StartsTicking while already ticking is expected to add no ticker, so one played
        // second keeps the "stalled" count at one.
        player.StartsTicking();
        play(player, 1);
        assertEquals(1, events.stream().filter("stalled"::equals).count());
        // Restarted within the second: the old session's queued tick runs no more.
        player.stopPlayback();
        player.start(1);
        info(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        idle(0);
        play(player, 2);
        assertEquals(1, events.stream().filter("stalled"::equals).count());
    }
}
