package com.sonyericsson.fmradio.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

import com.sonyericsson.fmradio.ui.scale.ScaleBackgroundAdapter;
import com.sonyericsson.fmradio.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Glue layer between {@link ScaleBackgroundAdapter} and the screen. Handles touch feedback and
 * notifies of changes.
 */
public class VernissageView extends View {

    /**
     * Show the FPS count being displayed on screen.
     */
    private static final boolean DEBUG_FPS = false;

    /**
     * Maximum width for the bitmap tiles.
     */
    private static final int TILE_WIDTH = 1000;

    /**
     * The number of pixels width of the guide.
     */
    private static final int GUIDE_WIDTH = 1;

    /**
     * The state of not being touched.
     */
    private static final int TOUCH_STATE_RESTING = 0;

    /**
     * The state of being touched, but not yet dragged.
     */
    private static final int TOUCH_STATE_CLICK = 1;

    /**
     * The state of being touched and dragged.
     */
    private static final int TOUCH_STATE_SCROLL = 2;

    /**
     * Scale the velocity from pixels per millisecond into pixels per second.
     */
    private static final int PIXELS_PER_SECOND = 1000;

    /**
     * The allowed deviation from a position.
     */
    private static final float POSITION_TOLERANCE = 0.5f;

    /**
     * The allowed deviation from a velocity.
     */
    private static final float VELOCITY_TOLERANCE = 0.5f;

    /**
     * Identifies the dynamics update message.
     */
    private static final int ID_DYNAMICS_UPDATE = 0;

    /**
     * Adapter providing the backgrounds to be displayed.
     */
    private ScaleBackgroundAdapter mAdapter;

    /**
     * Listeners get every position and touch-state change. Duplicates are kept, so a listener
     * added twice is called twice, and remove drops one entry per call.
     */
    private LinkedList<OnPositionChangedListener> mOnPositionChangedListeners =
            new LinkedList<OnPositionChangedListener>();

    /**
     * Listener that gets updated when layout changes.
     */
    private OnLayoutChangedListener mOnLayoutChangedListener;

    /**
     * The current touch state.
     */
    private int mTouchState = TOUCH_STATE_RESTING;

    /**
     * List position when scrolling started.
     */
    private int mScrollStart;

    /**
     * X-coords when touch was initiated.
     */
    private int mTouchStartX;

    /**
     * The current position, i.e. a cumulative value from the initial size.
     */
    private int mListPosition;

    /**
     * Velocity tracker for touch events.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Handler for posting animation messages to.
     */
    private Handler mHandler;

    /**
     * Drawing tool for the guide lines.
     */
    private Paint mGuidePaint;

    /**
     * Describes the motion of the VernissageView, i.e. its position and velocity.
     */
    private Dynamics mDynamics;

    /**
     * Minimum velocity to initiate a fling, in pixels per second.
     */
    private int mMinimumFlingVelocity;

    /**
     * Whether the tiles need to be rebuilt before the next draw.
     */
    private boolean mRebuildTiles;

    /**
     * The tiles that make up the band.
     */
    private List<Tile> mTiles;

    /**
     * The source of the last movement. Animation means going exponentially towards a position,
     * Touch means dragging or the movement following a drag.
     */
    private MovementSource mMovementSource;

    /**
     * The total width of the contents without wrapping.
     */
    private int mVirtualWidth;

    private Paint mDebugFpsPaint;
    private long mDebugTimeOfLastDraw;
    private int mDebugAverageFps;

    /**
     * Constructor. Initializes some basic features and reads settings.
     * @param context The context
     * @param attrs The attributes that indicates which style should be used.
     */
    public VernissageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        mMinimumFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();

        setWillNotDraw(false);

        // Opaque white, one pixel wide, used for the lines along the top and bottom edges in
        // onDraw.
        mGuidePaint = new Paint();
        mGuidePaint.setColor(0xFFFFFFFF);
        mGuidePaint.setStrokeWidth(GUIDE_WIDTH);
    }

    /**
     * Both edges always fade at full strength, whatever the position, because the band wraps and
     * never reaches an end.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        return 1.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1.0f;
    }

    /**
     * A new adapter always restarts at position 0, and its tiles are built on the next draw.
     */
    public void setAdapter(ScaleBackgroundAdapter adapter) {
        mAdapter = adapter;
        mRebuildTiles = true;

        mListPosition = 0;
        requestLayout();
    }

    public View getSelectedView() {
        return null;
    }

    /**
     * Updates the dynamics. This method is quite central in the dynamics system. If the
     * dynamics is about to be replaced, the new dynamics is given the same position and
     * velocity as the old dynamics, i.e. the motion will not appear to start from the beginning.
     * 
     * @param dynamics the new dynamics
     */
    public void setDynamics(Dynamics dynamics) {

        // Carry the running position and velocity over to the new dynamics so a motion in progress
        // continues instead of jumping.
        if (mDynamics != null && dynamics != null) {
            dynamics.setState(
                    mDynamics.getPosition(),
                    mDynamics.getVelocity(),
                    AnimationUtils.currentAnimationTimeMillis());
        }
        mDynamics = dynamics;
        // The handler is created once, on the first call, and reused by later calls. The
        // no-argument Handler binds to the calling thread's Looper, so updates run on that thread.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mDynamics == null
                            || mAdapter == null
                            || mAdapter.getCount() < 1) {
                        return;
                    }

                    // Setting mScrollStart to the current position makes scrollList apply the
                    // rounded dynamics position as an absolute value.
                    mScrollStart = mListPosition;
                    mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
                    scrollList(Math.round(mDynamics.getPosition()) - mScrollStart);

                    // Keep polling about every 15 ms until both position and velocity fall within
                    // 0.5 of rest. No further message is queued after that.
                    if (!mDynamics.isAtRest(POSITION_TOLERANCE, VELOCITY_TOLERANCE)) {
                        // send message again with a delay of 15 ms
                        mHandler.sendEmptyMessageDelayed(ID_DYNAMICS_UPDATE, 15);
                    } else {
                        mDynamics.adjustPositionAndVelocity();

                    }
                }    
            };
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // Without an adapter, touches are not consumed and pass on to other views.
        if (mAdapter == null) {
            result = false;
        } else {
            final int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    startTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    float velocity = 0.0f;
                    // Velocity is measured only after a real drag. A plain tap ends with zero
                    // velocity, so it never flings.
                    if (mTouchState == TOUCH_STATE_SCROLL) {
                        mVelocityTracker.addMovement(event);
                        mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
                        velocity = mVelocityTracker.getXVelocity();
                    }
                    endTouch(velocity);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move after a down switches from click to scroll.
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        startScroll();
                    }
                    if (mTouchState == TOUCH_STATE_SCROLL) {
                        mVelocityTracker.addMovement(event);
                        // The band moves half the finger distance: a 100 px drag shifts the
                        // position by 50.
                        scrollList(((int) event.getX() - mTouchStartX) / 2);
                    }
                    break;
                // Cancel and any other action end the touch without a fling.
                default:
                    endTouch(0.0f);
                    break;
            }
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed && mOnLayoutChangedListener != null) {
            mOnLayoutChangedListener.onLayoutChanged();
        }
        // Tiles are rebuilt only when the bounds change, because their height follows getHeight().
        // The rebuild itself waits until the next onDraw.
        if (changed) {
            mRebuildTiles = true;
        }

        if (mAdapter != null) {
            invalidate();
        }
    }

    /**
     * Removing pending updates stops a running fling under the finger. Moves are measured from the
     * x and position saved here.
     */
    private void startTouch(MotionEvent event) {
        // The handler exists once setDynamics has been called.
        if (mHandler != null) {
            mHandler.removeMessages(ID_DYNAMICS_UPDATE);
        }
        mTouchStartX = (int) event.getX();
        mScrollStart = mListPosition;
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);

        mTouchState = TOUCH_STATE_CLICK;

        notifyOnTouchState(true);
    }

    private void endTouch(float velocity) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        // Speeds below the system fling threshold count as zero, so the dynamics only settle from
        // where the finger let go.
        if (Math.abs(velocity) < mMinimumFlingVelocity) {
            velocity = 0.0f;
        }

        if (mDynamics != null) {
            // Restart the dynamics from the released position, then start the update loop.
            mDynamics.setState(mListPosition, velocity, AnimationUtils.currentAnimationTimeMillis());
            mHandler.sendEmptyMessage(ID_DYNAMICS_UPDATE);
        }

        mTouchState = TOUCH_STATE_RESTING;

        // Listeners hear a position change here even if the touch never moved.
        notifyOnPositionChangedListeners();
        notifyOnTouchState(false);
    }

    private void scrollList(int scrolledDistance) {
        setPosition(mScrollStart + scrolledDistance);
    }

    /**
     * Sets the position of the view.
     * 
     * @param newListPosition the position that should be set
     */
    public void setPosition(int newListPosition) {
        // Setting the same position does nothing and notifies no one.
        if (newListPosition != mListPosition) {
            mListPosition = newListPosition;

            notifyOnPositionChangedListeners();
            // Passing false redraws without forcing a tile rebuild.
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    public void animateToPosition(int newListPosition) {
        if (mDynamics != null) {
            // Pinning both bounds to the target makes the dynamics pull toward it. The motion
            // starts from the current position at zero velocity.
            mDynamics.setMinPosition(newListPosition);
            mDynamics.setMaxPosition(newListPosition);
            mDynamics.setState(
                    mListPosition,
                    0.0f,
                    AnimationUtils.currentAnimationTimeMillis());
            // Clear any queued update first so only one update chain runs.
            mHandler.removeMessages(ID_DYNAMICS_UPDATE);
            mHandler.sendEmptyMessage(ID_DYNAMICS_UPDATE);
            mMovementSource = MovementSource.ANIMATE_TO_POSITION;
        }
    }

    /**
     * Adds a listener for changes in position.
     * @param listener the listener
     */
    public void addOnPositionChangedListener(OnPositionChangedListener listener) {
        mOnPositionChangedListeners.add(listener);
    }

    public void removeOnPositionChangedListener(OnPositionChangedListener listener) {
        mOnPositionChangedListeners.remove(listener);
    }

    private void notifyOnPositionChangedListeners() {
        for (OnPositionChangedListener listener : mOnPositionChangedListeners) {
            listener.onPositionChanged(mMovementSource);
        }
    }

    private void notifyOnTouchState(boolean touchActive) {
        for (OnPositionChangedListener listener : mOnPositionChangedListeners) {
            listener.onTouchState(touchActive);
        }
    }

    private void startScroll() {
        mTouchState = TOUCH_STATE_SCROLL;
        // animateToPosition left the bounds pinned to its target. They are widened here so a drag
        // is not pulled back to that target.
        if (mMovementSource == MovementSource.ANIMATE_TO_POSITION) {
            mDynamics.setMinPosition(-Integer.MAX_VALUE);
            mDynamics.setMaxPosition(Integer.MAX_VALUE);
        }
        mMovementSource = MovementSource.TOUCH;
    }

    /**
     * Returns the current position of the VernissageView.
     * @return the position
     */
    public int getPosition() {
        return mListPosition;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        mOnLayoutChangedListener = listener;
    }

    /**
     * Stops any current fling.
     */
    public void stopFling() {
        mHandler.removeMessages(ID_DYNAMICS_UPDATE);
    }

    /**
     * The size of the whole band, seen as a wrapping snake.
     * 
     * @return the virtual width
     */
    private int getVirtualWidth() {
        // Sum of all adapter widths, or 0 with no adapter. With 0, no tiles are built.
        int width = 0;
        if (mAdapter != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                width += mAdapter.getWidth(i);
            }
        } else {
            LogUtil.logw("Adapter is null");
        }
        return width;
    }

    /**
     * Discard current bitmaps, re-create them and fill them with data from the adapter.
     */
    private void rebuildTiles() {
        // Recycle the old bitmaps before the list is replaced. Widths split into chunks of at most
        // TILE_WIDTH: 2500 gives tiles of 1000, 1000 and 500.
        mVirtualWidth = getVirtualWidth();
        if (mTiles != null) {
            for (Tile t : mTiles) {
                t.bitmap.recycle();
            }
        }
        mTiles = new ArrayList<Tile>();
        for (int x = 0; x < mVirtualWidth;) {
            int curWidth = Math.min(mVirtualWidth - x, TILE_WIDTH);
            Bitmap b = Bitmap.createBitmap(curWidth, getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            fillTile(c, x, curWidth);
            Tile t = new Tile();
            t.bitmap = b;
            t.x = x;
            t.width = curWidth;
            mTiles.add(t);
            x += curWidth;
        }
    }

    private void fillTile(Canvas c, int start, int bmWidth) {
        // Skip all backgrounds completely left of the interesting area.
        if (mAdapter != null) {
            int cx = 0;
            int count = mAdapter.getCount();
            int i = 0;
            while (cx + mAdapter.getWidth(i) < start && i < count) {
                cx += mAdapter.getWidth(i);
                i++;
            }
            // Skip some pixels to avoid overstriking with borders.
            final int top = GUIDE_WIDTH;
            // Drawables start one pixel below the top so the top guide line does not strike
            // through them.
            final int height = getHeight() - 2 * GUIDE_WIDTH;

            // Now render all images that overlap with the interesting area
            while (cx < start + bmWidth && i < count) {
                Drawable d = mAdapter.getDrawable(i);
                int w = mAdapter.getWidth(i);
                if (d != null) {
                    // Bounds are shifted by -start into the tile's own coordinates.
                    d.setBounds(cx - start, top, cx - start + w, height);
                    d.draw(c);
                }
                cx += w;
                i++;
            }
        }
    }

    private void drawTiles(Canvas canvas) {
        int start;
        if (mVirtualWidth == 0) {
            start = 0;
        } else {
            // Maps the position into [0, mVirtualWidth). With width 3000 and position 500: -500 %
            // 3000 = -500, plus 3000 = 2500.
            start = (-mListPosition % mVirtualWidth);
        }
        if (start < 0) {
            start += mVirtualWidth;
        }
        int width = getWidth();
        for (Tile t : mTiles) {
            int left = t.x - start;
            // A tile lying wholly left of the screen is moved one band width right. Continuing the
            // example, the tile at x 0 goes from -2500 to 500, while the tile at x 2000 stays at
            // -500 and is drawn partly.
            if (left + t.width < 0) {
                left += mVirtualWidth;
            }
            if (left < width) {
                canvas.drawBitmap(t.bitmap, left, 0, null);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilding here, rather than in onLayout, means the tiles use the final view height.
        if (mRebuildTiles) {
            rebuildTiles();
            mRebuildTiles = false;
        }
        drawTiles(canvas);
        canvas.drawLine(0, 0, getWidth(), 0, mGuidePaint);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mGuidePaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Checks if the touch state is idle/resting (not currently touched).
     * @return {@code true} if the touch state is idle, {@code false} otherwise.
     */
    public boolean isTouchIdle() {
        return mTouchState == TOUCH_STATE_RESTING;
    }

    /**
     * True while an update message is queued, which covers flings and animations.
     */
    public boolean isAnimatingForTest() {
        return mHandler.hasMessages(ID_DYNAMICS_UPDATE);
    }

    /**
     * An intermediate bitmap together with information about its on-screen position.
     */
    private static class Tile {
        /** The bitmap. */
        Bitmap bitmap;
        /** Virtual x-position. */
        int x;
        /** Width in pixels. */
        int width;
    }

    /**
     * Possible sources of movement.
     */
    public enum MovementSource {
        /**
         * Movement has occured because of dragging the View or a preceding drag.
         */
        TOUCH,
        /**
         * Movement has occured because of exponential animation.
         */
        ANIMATE_TO_POSITION
    }

    /**
     * Subscriber to position change events.
     */
    public interface OnPositionChangedListener {
        /**
         * Notifies the listener of a position change.
         * 
         * @param source the source of the movement
         */
        void onPositionChanged(MovementSource source);

        /**
         * Notifies the listener of a touch state change.
         * 
         * @param isTouched {@code true} if the view is currently touched or being scrolled, {@code
         *            false} otherwise.
         */
        void onTouchState(boolean isTouched);
    }

    /**
     * Subscriber for state changes due to layout.
     */
    public interface OnLayoutChangedListener {
        /**
         * Notifies subscriber of a change.
         */
        void onLayoutChanged();
    }
}
