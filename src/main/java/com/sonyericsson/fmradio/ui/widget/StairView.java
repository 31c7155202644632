/*
 * Places children along a horizontal strip that repeats every mWrap pixels and can be scrolled,
 * moving overlapping children down in steps of mStairHeight. addChildView stores a child's
 * placement in its LayoutParams and lays the child out at once through setupChild. The exception
 * is a child whose height matches the parent's, which onLayout sets up with the view's current
 * height instead. scroll() and setPosition() shift every child, wrap it around, and select the
 * child that covers the centre. dispatchTap uses findChildrenCloseTo to collect children near a
 * point; it reports a single hit to the OnTapListener, or opens a ClusterWindow for several hits
 * and reports the pick to the same listener. setupChild and scroll both use mWrap, so setWrap must
 * be called before children are placed.
 */
package com.sonyericsson.fmradio.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.fmradio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * StairView is a view group that lays out its views in a stairs-like manner,
 * moving a child down one stair level at a time while it overlaps another child.
 * The horizontal positions wrap around at the configured wrap width.
 *
 * It is up to the users of this class to specify which child goes where.
 */
public class StairView extends ViewGroup {
    /**
     * Passing this as the offset centres the child on its position, using half of its measured
     * width.
     */
    public static final int CHILD_DEFAULT_OFFSET = Integer.MIN_VALUE;
    /**
     * This has the same value as ViewGroup.LayoutParams.MATCH_PARENT. The height == UNDEFINED checks
     * in onLayout and addChildView therefore select match-parent children.
     */
    private static final int UNDEFINED = -1;

    /**
     * Strip length in pixels. Horizontal positions repeat after this many pixels.
     */
    private int mWrap;
    /**
     * Height of one stair level. While it is UNDEFINED, collisions are not resolved and children
     * are measured without a height cap.
     */
    private int mStairHeight = UNDEFINED;
    /**
     * Sum of all scroll deltas. New children are placed relative to it, and setPosition subtracts
     * it to get the needed delta.
     */
    private int mTotalScroll;
    private OnTapListener mOnTapListener;
    /**
     * Pixel margin added on every side of a child's rectangle when matching taps.
     */
    private int mTapSlop;

    public interface OnTapListener {
        void onTapped(View view);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * mLeft and mRight hold the child's current horizontal extent after scrolling and
         * wrapping.
         */
        public int mLeft;
        public int mRight;
        /**
         * mPosition, mOffset, mStairLevel and mResolveCollisions keep the addChildView arguments,
         * so onLayout can place the child again.
         */
        public int mPosition;
        public int mOffset;
        public int mStairLevel;
        public boolean mResolveCollisions;
        /**
         * The child's rectangle before its height is stretched. It is used for collision checks
         * and tap hit tests.
         */
        public Rect mPreStretchRect;
        /**
         * Shown by ClusterWindow rows. A null colour hides the row indicator.
         */
        public String mDisplayName;
        public Integer mDisplayColor;

        public LayoutParams(final int w, final int h) {
            super(w, h);
        }

        public LayoutParams(final ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
        }
    }

    public StairView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Drawing is turned on so that the fading edges set up below are painted.
        setWillNotDraw(false);
        final Resources r = context.getResources();
        mTapSlop = r.getDimensionPixelSize(R.dimen.stairview_tap_slop);
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return 1.f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1.f;
    }

    public void setStairHeight(final int stairHeight) {
        mStairHeight = stairHeight;
    }

    public void setWrap(final int wrap) {
        mWrap = wrap;
    }

    /**
     * Each child is shifted by dx, then wrapped once by mWrap if its right edge passes mWrap or
     * drops below 0. Example with mWrap 1000: a child at 950..1010 scrolled by +20 becomes
     * 970..1030, and because r > 1000 it wraps to -30..30.
     */
    public void scroll(final int dx) {
        mTotalScroll += dx;
        final int width = getWidth();
        final int center = width / 2;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams params = (LayoutParams)child.getLayoutParams();

            /* Figure out if it was visible before. */
            int l = params.mLeft;
            int r = params.mRight;
            // The before-move test uses the stored extent, before dx and wrapping are applied.
            final boolean visBefore = r < width || l < width;
            l += dx;
            r += dx;
            params.mLeft += dx;
            params.mRight += dx;

            if (r > mWrap) {
                r -= mWrap;
                l -= mWrap;
            } else if (r < 0) {
                r += mWrap;
                l += mWrap;
            }

            /* Check if it's visible after the move. */
            final boolean visAfter = r <= width || l <= width;
            params.mLeft = l;
            params.mRight = r;
            // Only children that pass one of the tests are moved on screen. The others get new
            // params only, and onLayout applies those when the layout changes.
            if (visBefore || visAfter) {
                child.offsetLeftAndRight(l - child.getLeft());

                /* The child is selected if the center is inside of it. */
                child.setSelected(l <= center && r >= center);
            }
        }
        invalidate();
    }

    public void setPosition(final int position) {
        // Turns an absolute position into a delta. Example: with mTotalScroll 300,
        // setPosition(500) calls scroll(200).
        scroll(position - mTotalScroll);
    }

    /**
     * fixedHeight UNDEFINED means the child's height is capped by the stair height. Any other
     * value measures the child at exactly that height.
     */
    public void setupChild(final View child, final int position, final int offset,
            final int stairLevel, final boolean resolveCollisions, final int fixedHeight) {
        int measureHeight;
        if (fixedHeight != UNDEFINED) {
            // OR-ing the mode with the size works like MeasureSpec.makeMeasureSpec, because the
            // mode uses only the top two bits.
            measureHeight = MeasureSpec.EXACTLY | fixedHeight;
        } else if (mStairHeight != UNDEFINED) {
            measureHeight = MeasureSpec.AT_MOST | mStairHeight;
        } else {
            measureHeight = MeasureSpec.UNSPECIFIED;
        }
        child.measure(MeasureSpec.UNSPECIFIED, measureHeight);
        final int dx = offset == CHILD_DEFAULT_OFFSET ? child.getMeasuredWidth() / 2 : offset;
        final Rect childRect = new Rect();

        // Example: position 500, a child 80 px wide with the default offset (dx 40), and
        // mTotalScroll -100 give 360. The loops bring the left edge into the range -cw to mWrap -
        // cw; with mWrap 1000, a value of 960 becomes -40, so the child straddles the start.
        int deltaX = position - dx + mTotalScroll;
        final int cw = child.getMeasuredWidth();
        while (deltaX < -cw) {
            deltaX += mWrap;
        }
        while (deltaX + cw > mWrap) {
            deltaX -= mWrap;
        }
        childRect.left = deltaX;
        childRect.right = childRect.left + child.getMeasuredWidth();
        // The child starts at its requested level and moves down one stair at a time until it
        // meets no child's pre-stretch rectangle, including wrapped copies. Example with stair
        // height 30: it tries top 0, then 30, then 60, and so on.
        if (resolveCollisions && mStairHeight != UNDEFINED) {
            childRect.top = mStairHeight * stairLevel;
            childRect.bottom = childRect.top + child.getMeasuredHeight();
            boolean validPosition = false;
            while (validPosition == false) {
                if (findOverlapping(childRect)) {
                    childRect.offset(0, mStairHeight);
                } else {
                    validPosition = true;
                }
            }
        } else {
            childRect.top = 0;
            childRect.bottom = child.getMeasuredHeight();
        }

        final LayoutParams params = (LayoutParams)child.getLayoutParams();
        params.mPreStretchRect = new Rect(childRect);
        // The child is measured again at an exact height equal to its stair bottom. Since it is
        // laid out from top 0, it fills the space from the top of the strip down to its stair.
        int heightWithStretch = MeasureSpec.EXACTLY | childRect.bottom;
        child.measure(MeasureSpec.UNSPECIFIED, heightWithStretch);

        final View favoriteText = child.findViewById(R.id.scale_favorite_text);
        if (favoriteText != null) {
            // The favourite text keeps its background only when the pre-stretch rectangle meets
            // some child's current hit rectangle, which reflects the stretched layout already
            // applied.
            if (findOverlappingWithStretch(childRect) == false) {
                favoriteText.setBackgroundDrawable(null);
            }
        }

        /* Store these somewhere when we calculate the layout so that
         * we can use them again in onLayout(). */
        params.mLeft = childRect.left;
        params.mRight = childRect.right;
        child.layout(childRect.left, 0, childRect.right, childRect.bottom);
    }

    /**
     * Only pre-stretch rectangles are compared, so tall stretched children do not push new ones
     * down. Children that have no rectangle yet are skipped.
     */
    private boolean findOverlapping(final Rect childRect) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams params = (LayoutParams)child.getLayoutParams();
            if (params.mPreStretchRect != null) {
                if (intersectWithWrap(params.mPreStretchRect, childRect)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean findOverlappingWithStretch(final Rect childRect) {
        final Rect tmp = new Rect(0, 0, 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.getHitRect(tmp);
            if (intersectWithWrap(tmp, childRect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * b is also tested shifted by plus and minus mWrap, so a child near the end collides with one
     * near the start. Example with mWrap 1000: b at 980..1030 shifted to -20..30 meets a at 0..50.
     */
    private boolean intersectWithWrap(final Rect a, final Rect b) {
        return a.intersects(b.left, b.top, b.right, b.bottom)
        || a.intersects(b.left + mWrap, b.top, b.right + mWrap, b.bottom)
        || a.intersects(b.left - mWrap, b.top, b.right - mWrap, b.bottom);
    }

    public void addChildView(final View child, final int position,
            final int offset, final int stairLevel, final boolean resolveCollisions,
            final String displayName) {
        // Without a colour, the child's ClusterWindow row shows no indicator.
        addChildView(child, position, offset, stairLevel, resolveCollisions, displayName, null);
    }

    public void addChildView(final View child, final int position,
            final int offset, final int stairLevel, final boolean resolveCollisions,
            final String displayName, final Integer displayColor) {
        // addViewInLayout does not request a new layout. The index -1 appends the child after the
        // existing ones.
        addViewInLayoutWithParams(child, -1);
        final LayoutParams params = (LayoutParams)child.getLayoutParams();
        params.mPosition = position;
        params.mOffset = offset;
        params.mStairLevel = stairLevel;
        params.mResolveCollisions = resolveCollisions;
        params.mDisplayName = displayName;
        params.mDisplayColor = displayColor;

        /* Do layout now if possible. */
        if (params.height != UNDEFINED) {
            setupChild(child, position, offset, stairLevel, resolveCollisions, UNDEFINED);
        }
    }

    /**
     * Adds the child during layout, keeping its current layout parameters or
     * generating default ones if it has none.
     *
     * @param child the child view to add
     * @param index the position at which to add the child
     */
    private void addViewInLayoutWithParams(final View child, final int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            if (params == null) {
                throw new IllegalArgumentException(
                        "generateDefaultLayoutParams() cannot return null");
            }
        }
        addViewInLayout(child, index, params, true);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();

            /* Children matching the parent's height are set up with the current height. */
            if (lp.height == UNDEFINED) {
                // Its rectangle from the last pass is dropped, so it does not collide with itself.
                lp.mPreStretchRect = null;
                setupChild(child, lp.mPosition, lp.mOffset, lp.mStairLevel, lp.mResolveCollisions,
                        getHeight());
            }

            // On a changed layout, the stored left and right edges are applied again. This
            // restores children that scroll() updated only in their params.
            if (changed) {
                child.setLeft(lp.mLeft);
                child.setRight(lp.mRight);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getPreferredHeight(heightMeasureSpec));
    }

    /**
     * For AT_MOST and UNSPECIFIED, the result is the lowest child bottom that lies below the spec
     * size, using bottoms from the last layout. Example: with size 200 and bottoms 90, 150 and
     * 250, the result is 150. With size 0, no bottom qualifies and the result is 0.
     */
    private int getPreferredHeight(final int heightMeasureSpec) {
        int result;

        // If we are only allowed to be a certain size, then that is all we should be!
        final int specMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:

                // No specific measure, count the lowest child instead.
                result = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    final int bottom = getChildAt(i).getBottom();
                    if (bottom < specSize) {
                        result = Math.max(result, bottom);
                    }
                }
                break;

            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
        }

        return result;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass the check. Other params are converted by
        // generateLayoutParams(p), which keeps only width and height.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Each hit rectangle uses the child's current scrolled left and right with its pre-stretch top
     * and bottom, grown by slop on every side. The keys are negated positions, so the TreeMap
     * lists the highest position first, and a later child with the same position replaces an
     * earlier one.
     */
    public void findChildrenCloseTo(final int x, final int y, final int slop,
            final SortedMap<Integer, View> results) {
        final Rect hitRect = new Rect(0, 0, 0, 0);
        final int width = getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams params = (LayoutParams)child.getLayoutParams();
            final boolean visAfter = params.mRight < width || params.mLeft < width;
            final Rect ps = params.mPreStretchRect;
            if (ps != null && visAfter) {
                hitRect.set(params.mLeft, ps.top, params.mRight, ps.bottom);
                hitRect.inset(-slop, -slop);
                if (hitRect.contains(x, y)) {
                    results.put(-params.mPosition, child);
                }
            }
        }
    }

    public void setOnTapListener(final OnTapListener l) {
        mOnTapListener = l;
    }

    /**
     * x and y are in this view's coordinates. It returns false when there is no listener or no
     * child is close, which lets FrequencyScale try the next view.
     */
    public boolean dispatchTap(final int x, final int y, final MotionEvent event) {
        boolean result = false;
        if (mOnTapListener != null) {
            final SortedMap<Integer, View> targets = new TreeMap<Integer, View>();

            findChildrenCloseTo(x, y, mTapSlop, targets);

            /* Depending on how many targets were found, select the correct Action. */
            if (targets.size() == 1) {
                /* There's only one choice. */
                final View target = targets.get(targets.firstKey());
                mOnTapListener.onTapped(target);
                result = true;
            } else if (targets.size() > 1) {
                /* Create a popup window with a list of options. */
                final int[] location = new int[2];
                getLocationOnScreen(location);
                // The popup is anchored at the finger's raw x and at the top of this view on
                // screen. Because ClusterWindow puts its bottom at that y, the list opens above
                // the strip.
                createClusterWindow(
                        new ArrayList<View>(targets.values()),
                        (int)event.getRawX(),
                        location[1]);
                result = true;
            }
        }
        return result;
    }

    private void createClusterWindow(
            final List<View> targets, final int rawX, final int rawY) {

        // The listener is read when the choice is made, so the listener set at that time is the
        // one notified.
        final ClusterWindow w = new ClusterWindow(getContext(), targets, rawX, rawY);
        w.setOnViewSelectedListener(new ClusterWindow.OnViewSelectedListener() {
            @Override
            public void onViewSelected(final View view) {
                if (mOnTapListener != null) {
                    mOnTapListener.onTapped(view);
                }
            }
        });
        w.show();
    }

}
