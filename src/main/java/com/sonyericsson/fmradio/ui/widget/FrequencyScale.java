/*
 * Forwards every touch on the frequency scale to its scale_background child, shifted into that
 * child's coordinates, while also checking whether the gesture is a tap. A tap is a down and an up
 * with no move beyond the touch slop on either axis, at least 750 ms after the last accepted tap.
 * On a tap, the event sent to the background is turned into a cancel, and the down point is
 * offered first to the stations StairView and then to the favorites StairView. onLayout finds the
 * three children and the background's offset; before the first layout, touches are consumed
 * without being forwarded.
 */
package com.sonyericsson.fmradio.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.sonyericsson.fmradio.R;

/**
 * Container for the stations and favorites in the scale view. Touch events are
 * passed on to the scale background, and taps are dispatched to the station
 * and favorite views.
 */
public class FrequencyScale extends FrameLayout {
    /**
     * Minimum gap between accepted taps. For example, with a tap accepted at 1000 ms, an up at
     * 1600 ms gives a gap of 600, which is not more than 750, so that gesture goes to the
     * background as a normal gesture.
     */
    private static final long TAP_MIN_DELAY_MS = 750;
    private int mTouchSlop;
    private StairView mStationView;
    private StairView mFavoritesView;
    private long mLastTapTime = 0;
    private int mTapX;
    private int mTapY;
    private boolean mTrackTap;
    private View mDelegate;
    private Point mDelegateOffset;

    public FrequencyScale(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public FrequencyScale(final Context context) {
        this(context, null);
    }

    public FrequencyScale(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled;
        boolean handleTap = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Every down starts a new candidate tap and records where it began.
            mTrackTap = true;
            mTapX = (int)event.getX();
            mTapY = (int)event.getY();
            break;

        case MotionEvent.ACTION_UP:
            if (mTrackTap) {
                // mLastTapTime is updated only for accepted taps, so rejected quick taps do not
                // push the next allowed time further out.
                if (event.getEventTime() - mLastTapTime > TAP_MIN_DELAY_MS) {
                    mLastTapTime = event.getEventTime();
                    handleTap = true;
                }
                mTrackTap = false;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (mTrackTap) {
                final int deltaX = (int)event.getX() - mTapX;
                final int deltaY = (int)event.getY() - mTapY;
                // Once movement passes the slop on either axis, the gesture can no longer become a
                // tap, even if it returns to its starting point.
                if (Math.abs(deltaY) > mTouchSlop || Math.abs(deltaX) > mTouchSlop) {
                    mTrackTap = false;
                }
            }
            break;

        default:
            break;
        }

        if (mDelegate != null) {
            // offsetLocation changes the event in place, so doTap later receives the shifted
            // event. The tap position itself still uses the unshifted down coordinates.
            event.offsetLocation(mDelegateOffset.x, mDelegateOffset.y);
            if (handleTap) {
                // Turning the up into a cancel ends the background's gesture without it also
                // treating the tap as its own release.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            handled = mDelegate.dispatchTouchEvent(event);
        } else {
            handled = true;
        }

        if (handleTap) {
            doTap(mTapX, mTapY, event);
        }
        return handled;
    }

    private void doTap(final int x, final int y, final MotionEvent event) {
        /* Ask the stations first, then the favorites. */
        if (!tryTap(mStationView, x, y, event)) {
            tryTap(mFavoritesView, x, y, event);
        }
    }

    /**
     * offsetRectIntoDescendantCoords turns this layout's origin into the StairView's coordinates.
     * Example: a StairView placed 40 px down gives offset.top = -40, so a tap at y 100 becomes y
     * 60 inside it.
     */
    private boolean tryTap(final StairView view, final int x, final int y, final MotionEvent event) {
        final Rect offset = new Rect(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(view, offset);
        return view.dispatchTap(offset.left + x, offset.top + y, event);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        super.onLayout(changed, l, t, r, b);
        // The children and the background offset are looked up again on every layout, so the
        // offset follows the background if it moves.
        mStationView = (StairView)findViewById(R.id.scale_stations_view);
        mFavoritesView = (StairView)findViewById(R.id.scale_favorites_view);
        mDelegate = findViewById(R.id.scale_background);
        final Rect offset = new Rect(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(mDelegate, offset);
        mDelegateOffset = new Point(offset.left, offset.top);
    }
}
