// Plain stand-in for the analytics SDK's EasyTracker (not served by Maven Central): it sends nothing
// anywhere. Its tracker is usable once a context is set.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    private static final Tracker sTracker = new Tracker();

    private Context mContext;

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        if (sInstance.mContext == null) {
            throw new IllegalStateException("no context set");
        }
        return sTracker;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
