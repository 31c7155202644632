/*
 * Gives the user feedback from the tuner: toasts that prompt for or confirm favourites, and an
 * ongoing status-bar notification that shows the current station with previous, next and shut-down
 * buttons. The constructor prepares the launch PendingIntent and the control PendingIntents once.
 * Each showBackgroundInfo call builds a fresh RemoteViews from them and hands the notification to
 * the service so it can run in the foreground. setFmService must be called before
 * showBackgroundInfo has any visible effect, because nothing is posted without a service.
 */
package com.sonyericsson.fmradio.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.service.FmService;
import com.sonyericsson.fmradio.service.Tuner;
import com.sonyericsson.fmradio.util.FrequencyFormatter;

/**
 * Simple UI-driven feedback provider which will display a toast when requesting the user to add a favorite.
 */
public class FmRadioFeedback implements Tuner.FeedbackProvider {

    private FmService mFmService;
    private Context mContext;
    private PendingIntent mLaunchIntent;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    private static final int ID_BG_INFO = 2;
    private PendingIntent mPreviousStationIntent;
    private PendingIntent mNextStationIntent;
    private PendingIntent mShutDownIntent;

    /**
     * Create new fm radio feedback instance with instance of UI.
     *
     * @param context to use for context on feedback.
     */
    public FmRadioFeedback(Context context) {
        // The application context is kept so that this long-lived object does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(mContext, FmRadioActivity.class);
        mLaunchIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // The three control intents target the same service and differ only in the action extra.
        // Extras are not part of PendingIntent matching, so only the distinct request codes 1, 2
        // and 3 keep them from collapsing into one.
        Intent prevStationIntent = new Intent(mContext, FmService.class);
        prevStationIntent.putExtra(RICH_NOTIFICATION_ACTION, RICH_NOTIFICATION_ACTION_PREV_STATION);
        mPreviousStationIntent = PendingIntent.getService(mContext, 1, prevStationIntent, 0);

        Intent nextStationIntent = new Intent(mContext, FmService.class);
        nextStationIntent.putExtra(RICH_NOTIFICATION_ACTION, RICH_NOTIFICATION_ACTION_NEXT_STATION);
        mNextStationIntent = PendingIntent.getService(mContext, 2, nextStationIntent, 0);

        Intent shutDownIntent = new Intent(mContext, FmService.class);
        shutDownIntent.putExtra(RICH_NOTIFICATION_ACTION, RICH_NOTIFICATION_ACTION_SHUT_DOWN);
        mShutDownIntent = PendingIntent.getService(mContext, 3, shutDownIntent, 0);
    }

    @Override
    public void setFmService(FmService fmService) {
        mFmService = fmService;
    }

    @Override
    public void hideBackgroundInfo() {
        mNotificationManager.cancel(ID_BG_INFO);
    }

    @Override
    public void showBackgroundInfo(FrequencyFormatter ff, int frequency, String displayName,
                                   boolean isFavorite) {
        CharSequence channelInfo = makeDisplayString(ff, frequency, displayName);
        RemoteViews rv = setUpRichNotificationView(channelInfo, isFavorite);

        // The builder is created once and then reused. Each call replaces its content view, so
        // only the latest station text is shown.
        if (mBuilder == null) {
            mBuilder = new Notification.Builder(mContext);
        }

        mBuilder.setContent(rv);
        mBuilder.setContentIntent(mLaunchIntent);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.radio_stat_icon);
        // Nothing is posted when no service has been set. The notification reaches the status bar
        // only through the service's foreground start.
        if (mFmService != null) {
            mFmService.startServiceInForeground(mBuilder.getNotification());
        }
    }

    private String makeDisplayString(FrequencyFormatter ff, int frequency, String displayName) {
        String formattedFreq = ff.format(frequency);
        String displayText;

        // A null or empty name falls back to the frequency-only string. For example, an empty name
        // gives just the formatted frequency, while a non-empty name gives the frequency together
        // with the name.
        if (TextUtils.isEmpty(displayName)) {
            displayText = mContext.getString(
                    R.string.fmradio_strings_notification_frequency_txt,
                    formattedFreq);
        } else {
            displayText = mContext.getString(
                    R.string.fmradio_strings_notification_frequency_with_name_txt,
                    formattedFreq, displayName);
        }
        return displayText;
    }

    private RemoteViews setUpRichNotificationView(CharSequence channelInfo,
                                                  boolean isFavorite) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.statusbar_notification);
        rv.setTextViewText(R.id.rds, channelInfo);
        // GONE, rather than INVISIBLE, frees the indicator's space in the layout for stations that
        // are not favourites.
        rv.setViewVisibility(R.id.favorite_indicator, isFavorite ? View.VISIBLE : View.GONE);

        rv.setOnClickPendingIntent(R.id.prev, mPreviousStationIntent);
        rv.setOnClickPendingIntent(R.id.next, mNextStationIntent);
        rv.setOnClickPendingIntent(R.id.shutDown, mShutDownIntent);

        return rv;
    }

    @Override
    public void requestAddFavorite() {
        showToast(R.string.fmradio_strings_nav_favorites_toast_txt);
    }

    @Override
    public void favoriteAdded() {
        showToast(R.string.fmradio_strings_favorite_added_toast_txt);
    }

    private void showToast(final int resId) {
        // Uses the application context, so no activity is needed. The toast is long and centred.
        Toast toast = Toast.makeText(mContext, resId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
