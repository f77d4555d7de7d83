/*
 * Shared setup and device helpers for player tests under Robolectric. Before each test a new
 * ReportServer and a started Activity are created and the network is set to mobile, and the server
 * is stopped after the test. ad() builds an ad whose tracking and landing URLs all point at that
 * server, and deck() and show() turn it into an attached PlayerDeck. The helpers play the device's
 * part through the main looper, which the tests advance by hand with idle(). count() reads the
 * server's request log once pending async reports are flushed.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.stubs.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A host screen, the report stand-in, and the device's part: network, rendering start, time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    protected ReportServer server;

    protected Activity activity;

    protected final List<String> events = new ArrayList<>();

    protected final MPlayerView.MPlayerViewEventListener listener = new MPlayerView.MPlayerViewEventListener() {
        public void onVideoBeginPlaying(MPlayerView player) {
            events.add("begin");
        }

        public void onVideoStalled(MPlayerView player) {
            events.add("stalled");
        }

        public void onDurationElapsed(MPlayerView player) {
            events.add("elapsed");
        }
    };

    /**
     * A fresh mark number for each count() call keeps each mark path distinct, so await waits for
     * this call's mark and not an earlier one.
     */
    private int mMarks = 0;

    @Before
    public void setUpHost() throws Exception {
        server = new ReportServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mobile is the default, so wifi-gated behaviour is off until a test calls
        // network(TYPE_WIFI).
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A 5 s ad with one cover, its addresses on the report stand-in. */
    protected AdsObject ad(String... features) {
        AdsObject ad = new AdsObject();
        ad.report_url = server.url("/report");
        ad.click_urls.add(server.url("/click"));
        ad.video_expose_urls.add(server.url("/expose"));
        // There are six entries for seconds 0 to 5 of the 5 s ad. Each path ends in its second, so
        // count("/scale?s=1") picks out exactly one of them: with no second above 5, there is no
        // "s=10" that would also match.
        for (int second = 0; second <= 5; second++) {
            ad.scale_showed_urls.put(second, Collections.singletonList(server.url("/scale?s=" + second)));
        }
        ad.feature_id.addAll(Arrays.asList(features));
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.duration = 5;
        ad.native_material.h5_url = server.url("/landing");
        // A single 4x4 bitmap serves as the one cover that setSplashImage reads.
        ad.native_material.getBmpReference().add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return ad;
    }

    protected PlayerDeck deck(String... features) {
        // generator needs a non-null parent, so each deck gets a new empty LinearLayout.
        return PlayerDeck.generator(new LinearLayout(activity), ad(features), false);
    }

    protected <T extends View> T show(T view) {
        activity.setContentView(view);
        // idle(0) runs the work posted while attaching, so the deck is settled when it is
        // returned.
        idle(0);
        return view;
    }

    /** A connected network of that type, or none for -1. */
    protected void network(int type) {
        // A negative type gives no active network at all. Otherwise the network is connected and
        // available, with subtype 0.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static void idle(long ms) {
        // The main looper is paused under Robolectric, so posted and delayed tasks run only when
        // idleFor moves its clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends an info event; after rendering start the first tick runs at the next idle. */
    protected static void info(VideoView video, int what) {
        // The listener is read by reflection from the VideoView's own field and called with a null
        // MediaPlayer and extra 0.
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(video, "mOnInfoListener").onInfo(null, what, 0);
    }

    /** The position moves 1000 ms for each second of looper time. */
    protected static void play(VideoView video, int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each step seeks 1000 ms ahead and then runs one second of looper time, so a 1000 ms
            // tick sees the new position. For example, play(video, 2) from 0 ends at 2000 ms after
            // two ticks.
            video.seekTo(video.getCurrentPosition() + 1000);
            idle(1000);
        }
    }

    protected static void tap(View view) {
        // Down at time 0 and up at time 10, both at (1, 1), make a click. A View posts its click,
        // so idle(0) is needed before the listener has run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }

    /** How many reports so far hold all the parts; all sent before this call have arrived. */
    protected int count(String... parts) throws InterruptedException {
        // The mark goes out through the same NetUtils.AsyncGet path as the reports, and await
        // blocks up to 5 s until the server has logged it.
        String mark = "/mark?n=" + (++mMarks);
        NetUtils.AsyncGet(server.url(mark));
        server.await(mark);
        int n = 0;
        for (String request : server.getRequests()) {
            boolean all = true;
            for (String part : parts) {
                // Every part must be contained. With no parts at all, every logged request counts,
                // mark requests included.
                all &= request.contains(part);
            }
            n += all ? 1 : 0;
        }
        return n;
    }
}
