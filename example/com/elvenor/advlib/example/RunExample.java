/*
 * Drives ExampleActivity under Robolectric against a local ReportServer and prints what the ad
 * library sent. It marks the network as connected Wi-Fi before the activity starts and fires the
 * player's rendering-start signal. It then advances playback a second at a time while the main
 * looper runs the deck's timers, completes playback and taps the deck. Finally it lists the
 * received requests, the landing intent and which deck children are visible.
 */
package com.elvenor.advlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elvenor.advlib.stubs.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Runs ExampleActivity (mvn -q test -Dtest=RunExample -Dfeatures=319,324) and does the device's
 * part: Wi-Fi, rendering start, one second of video a second until playback ends, one tap.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ReportServer server = new ReportServer();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Set before the activity is built, so anything that reads the active network during setup
        // already sees connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", server.url(""))
                .putExtra("features", System.getProperty("features", ""));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        ViewGroup deck = activity.mPlayerDeck;
        View player = deck.getChildAt(0);
        // The deck's first child is either the VideoView itself or a group whose first child is
        // the VideoView.
        VideoView video = (VideoView) (player instanceof VideoView ? player : ((ViewGroup) player).getChildAt(0));
        System.out.println("player: " + player.getClass().getSimpleName());

        // VideoView keeps its info listener in a private field, so reflection delivers rendering
        // start as the device would.
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(video, "mOnInfoListener").onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Each of at most 12 rounds moves the position 1000 ms forward and lets the looper run one
        // second of posted work, so the deck sees one new second per round. Once the position
        // reaches 5000, the ad's duration, the completion listener fires instead and the loop
        // ends.
        for (int second = 1; second <= 12 && video.isPlaying(); second++) {
            if (video.getCurrentPosition() < 5000) {
                video.seekTo(video.getCurrentPosition() + 1000);
            } else {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later, both at (10, 10) on the deck, form one tap.
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the click request arrives, the sleep gives later requests time to land before the
        // list is printed.
        server.await("/click");
        Thread.sleep(500);

        System.out.println("reports received:");
        for (String request : server.getRequests()) {
            System.out.println("  " + request);
        }
        // The landing page opens through a started ACTION_VIEW intent, so its data is the landing
        // URL; "none" means no activity was started.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        System.out.println("landing page opened: " + (landing == null ? "none" : landing.getData()));
        for (int i = 0; i < deck.getChildCount(); i++) {
            View child = deck.getChildAt(i);
            System.out.println("deck child " + child.getClass().getSimpleName() + ": "
                    + (child.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        server.stop();
    }
}
