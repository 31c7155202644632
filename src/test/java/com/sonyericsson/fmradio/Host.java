package com.sonyericsson.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The phone's part, which Robolectric does not play by itself: a wired headset, the decoder that
 * knows the app's clips, and the clock.
 */
public final class Host {

    private Host() {
    }

    /** Plugs the wired headset in or pulls it out (the sticky broadcast PhfHandler reads). */
    public static void headset(boolean plugged) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state",
                plugged ? 1 : 0));
    }

    /** Starts the phone and launches the radio screen. */
    public static ActivityController<FmRadioActivity> launch(boolean headset) {
        phone(headset, false);
        ActivityController<FmRadioActivity> controller =
                Robolectric.buildActivity(FmRadioActivity.class).setup();
        run(100);
        return controller;
    }

    /**
     * A fresh phone: no service left from an earlier test, headset as given, clips known, and the
     * TrackID app installed or not.
     */
    public static void phone(boolean headset, boolean trackId) {
        PhoneContextImpl.reset();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        headset(headset);
        if (!trackId) {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                    "com.sonyericsson.trackid.intent.FB_LIKE_ALLOWED_SERVICE");
        }
    }

    /** Launches with the headset in and waits out the first start and scan. */
    public static FmRadioActivity radio() {
        FmRadioActivity activity = launch(true).get();
        run(8000);
        return activity;
    }

    /** Lets the clock run for the given time, giving background threads their turn. */
    public static void run(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
