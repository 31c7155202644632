package com.sonyericsson.fmradio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

/**
 * Utility class for checking status of trackId and launching it.
 */
public class TrackIdUtil {

    private static final String APP_NAME = "com.sonyericsson.fmradio";

    /**
     * These intents are shared static instances, and their extras are set once in the static block
     * below.
     */
    private static final Intent sTrackIdIntent =
            new Intent("com.sonyericsson.trackid.intent.action.LAUNCH");

    private static final Intent sLikeIntent =
            new Intent("com.sonyericsson.trackid.intent.action.LIKE");

    static {
        // Audio source 9 is the FM radio receiver
        sTrackIdIntent.putExtra("AUTO_START", true);
        sTrackIdIntent.putExtra("source", APP_NAME);
        sTrackIdIntent.putExtra("audiosource", 9);

        sLikeIntent.putExtra("source", APP_NAME);
        sLikeIntent.putExtra("audiosource", 9);
    }

    /**
     * Checks if trackID app is available on the device.
     * @param context the context.
     * @return <code>true</code> if application is on the device, <code>false</code> otherwise.
     */
    public static boolean trackIdAvailable(Context context) {
        return isAppInstalled(context, sTrackIdIntent);
    }

    private static boolean isAppInstalled(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that startActivity can reach with this
        // implicit intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * Launches trackID. Launch is done to "app flow" on Google analytics.
     * @param context the context.
     */
    public static void launchTrackId(Context context) {
        // The view is reported to Google Analytics before the activity is started.
        Tracker defaultTracker = EasyTracker.getTracker();
        defaultTracker.sendView("/main/trackID");
        context.startActivity(sTrackIdIntent);
    }

    /**
     * Launches Facebook like. Launch is done to "app flow" on Google analytics.
     * @param context the context.
     */
    public static void launchLike(Context context) {
        Tracker defaultTracker = EasyTracker.getTracker();
        defaultTracker.sendView("/main/fbLike");
        context.startActivity(sLikeIntent);
    }
}
