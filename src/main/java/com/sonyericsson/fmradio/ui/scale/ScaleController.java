/*
 * Maps an FM band onto a horizontally wrapping pixel scale and keeps that scale and the tuned
 * frequency in step in both directions. The constructor derives the pixels per channel, builds the
 * tick background, the frequency labels and the station and favorite rows, and makes the three
 * stair views follow the background view's position. While the user drags, each position change
 * retargets a spring onto the middle of the channel slot under the view's centre and reports a new
 * frequency to the listeners. Taps on markers and calls to moveScaleToFrequency drive the scale
 * from a frequency instead. mPreviousFrequency is shared by both paths: it holds the last reported
 * frequency, or a target waiting until the view has a width.
 */
package com.sonyericsson.fmradio.ui.scale;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.ui.widget.SpringDynamics;
import com.sonyericsson.fmradio.ui.widget.StairView;
import com.sonyericsson.fmradio.ui.widget.VernissageView;
import com.sonyericsson.fmradio.ui.widget.WidgetUtils;
import com.sonyericsson.fmradio.util.FrequencyFormatter;
import com.stericsson.hardware.fm.FmBand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Controls the interaction with the scale for selecting frequency, also handles the setting of
 * frequency, i.e. scrolling the scale to specific frequency.
 */
public class ScaleController {

    /**
     * The snap spring is used after a drag and is softer and less damped than the move spring used
     * by moveScaleToFrequency animations.
     */
    private static final float SPRING_STIFFNESS_SNAP = 100f;

    private static final float SPRING_DAMPING_RATIO_SNAP = 0.5f;

    private static final float SPRING_STIFFNESS_MOVE = 200f;

    private static final float SPRING_DAMPING_RATIO_MOVE = 1.0f;

    private static final int STATION_START_LEVEL = 0;

    /**
     * Passed to SpringDynamics.setFriction and governs how quickly a fling slows down.
     */
    private static final float SCROLL_FRICTION = 3.0f;

    /**
     * Different level of animation to be applied when moving the scale to a specific frequency.
     */
    public enum AnimationType {
        /**
         * NONE stops any fling and sets the position at once, with no animation.
         */
        NONE, /**
         * Animate directly at the target position.
         */
        CLOSEST, /**
         * Animates to a higher position and then jumps to the target position with the start
         * aligned with the screen position.
         */
        UP, /**
         * Animates to a lower position and then jumps to the target position with the end aligned
         * with the screen position.
         */
        DOWN
    }

    private VernissageView mScaleBackgroundView;

    /**
     * The three offsets are the horizontal distances from each stair view's left edge to the
     * background view's left edge. They are measured after layout and added to the background
     * position so that markers line up with the ticks.
     */
    private int mStationsOffset;

    private int mFavoritesOffset;

    private int mFrequencyTextsOffset;

    private StairView mFrequencyTextsView;

    private StairView mFavoritesView;

    private StairView mStationsView;

    private SpringDynamics mScaleDynamics;

    /**
     * Pixel width of one channel slot, forced to be odd.
     */
    private int mSelectableFrequencyWidth;

    /**
     * Frequency units covered by one pixel. For example, a channel offset of 100 over a 31 pixel
     * slot gives about 3.2258.
     */
    private float mFrequenciesPerPixel;

    /**
     * Pixel length of one full lap of the scale: every channel slot plus a trailing gap. All stair
     * views wrap at this length.
     */
    private int mTotalScaleWidth;

    private Context mContext;

    /**
     * Frequency at scale pixel 0, half a slot below the band minimum, so the first channel sits in
     * the middle of its slot.
     */
    private int mExactMin;

    private Set<ScaleControllerListener> mScaleControllerListeners =
            new HashSet<ScaleControllerListener>();

    private VernissageView.OnPositionChangedListener mOnPositionChangedListener;

    private ViewGroup mScaleLayout;

    private FrequencyFormatter mFrequencyFormatter;

    private SortedMap<Integer, Favorite> mCurrentFavorites = new TreeMap<Integer, Favorite>();

    private SortedMap<Integer, RadioStation> mCurrentRadioStations =
            new TreeMap<Integer, RadioStation>();

    /**
     * Last frequency reported to listeners, or the target stored while the view cannot move yet.
     * The layout listener replays it.
     */
    private int mPreviousFrequency;

    private FmBand mFmBand;

    private StairView.OnTapListener mStationTapListener = new StairView.OnTapListener() {

        @Override
        public void onTapped(View view) {
            // The tag is the Integer frequency set when the marker was built in
            // updateStationsAndFavorites.
            int frequency = (Integer)view.getTag();
            tapMove(frequency);
        }
    };

    private StairView.OnTapListener mFavoriteTapListener = new StairView.OnTapListener() {

        @Override
        public void onTapped(View view) {
            int frequency = (Integer)view.getTag();
            tapMove(frequency);
        }
    };

    /**
     * Creates a new instance. Includes setting up the scale view and initializing it with the stair
     * views for display.
     * 
     * @param scaleLayout The base view for the full scale
     * @param fmBand The frequency band
     * @param initialFrequency The initial station
     * @param frequencyFormatter The formatter use to convert frequency to string
     */
    public ScaleController(ViewGroup scaleLayout, FmBand fmBand, int initialFrequency,
            FrequencyFormatter frequencyFormatter) {
        mFmBand = fmBand;
        mFrequencyFormatter = frequencyFormatter;

        mContext = scaleLayout.getContext();
        Resources resources = mContext.getResources();
        mSelectableFrequencyWidth = resources.getDimensionPixelSize(
                R.dimen.scale_selectable_frequency_width);

        // Making the width odd gives each slot one middle pixel with width / 2 pixels on each
        // side. A 30 pixel dimension becomes 31, which leaves 15 pixels on each side.
        if (mSelectableFrequencyWidth % 2 == 0) {
            mSelectableFrequencyWidth++;
        }
        mFrequenciesPerPixel = mFmBand.getChannelOffset() / (float)mSelectableFrequencyWidth;

        int selectableHalfWidth = mSelectableFrequencyWidth / 2;
        // With half width 15 and 3.2258 units per pixel, delta is round(48.39) = 48, so a band
        // minimum of 87500 gives mExactMin = 87452.
        int delta = Math.round(selectableHalfWidth * mFrequenciesPerPixel);
        mExactMin = mFmBand.getMinFrequency() - delta;

        ScaleBackgroundResources backgroundResources = new ScaleBackgroundResources(resources);

        int gapWidth = resources.getDimensionPixelSize(R.dimen.scale_gap_width);
        // mExactMin and mFrequenciesPerPixel are set by now, which the model builder relies on.
        ArrayList<ScaleBackgroundModelItem> backgroundModel = createBackgroundModel(
                backgroundResources.getDrawableWidth(), gapWidth);
        mScaleBackgroundView = (VernissageView)scaleLayout.findViewById(R.id.scale_background);

        ScaleBackgroundAdapter scaleBackgroundAdapter = new ScaleBackgroundAdapter(backgroundModel,
                backgroundResources);
        mScaleBackgroundView.setAdapter(scaleBackgroundAdapter);
        mScaleBackgroundView.setVisibility(View.VISIBLE);

        mScaleDynamics = new SpringDynamics();
        mScaleDynamics.setFriction(SCROLL_FRICTION);
        mScaleBackgroundView.setDynamics(mScaleDynamics);

        // A band of 87500 to 108000 with offset 100 has 206 channels. At 31 pixels each plus a 40
        // pixel gap, one lap is 6426 pixels.
        int nbrSelectableFrequencies = ((mFmBand.getMaxFrequency() - mFmBand.getMinFrequency()) /
                mFmBand.getChannelOffset()) + 1;
        mTotalScaleWidth = (mSelectableFrequencyWidth * nbrSelectableFrequencies) + gapWidth;
        mScaleLayout = scaleLayout;

        // mTotalScaleWidth must already be set here, because the labels view wraps on it.
        mFrequencyTextsView = (StairView)scaleLayout.findViewById(R.id.scale_frequency_texts);
        setupFrequencyTextsView(mFrequencyTextsView);

        mStationsView = (StairView)scaleLayout.findViewById(R.id.scale_stations_view);
        mStationsView.setWrap(mTotalScaleWidth);
        mStationsView.setOnTapListener(mStationTapListener);

        mFavoritesView = (StairView)scaleLayout.findViewById(R.id.scale_favorites_view);
        mFavoritesView.setWrap(mTotalScaleWidth);
        mFavoritesView.setStairHeight(resources
                .getDimensionPixelSize(R.dimen.favorites_row_height));
        mFavoritesView.setOnTapListener(mFavoriteTapListener);

        mOnPositionChangedListener = new VernissageView.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(VernissageView.MovementSource movementSource) {
                // The background position moves opposite to the scale, so the scale coordinate
                // under the view's centre is -position + width / 2.
                int currentPosition = mScaleBackgroundView.getPosition();
                mFrequencyTextsView.setPosition(mFrequencyTextsOffset + currentPosition);
                mStationsView.setPosition(mStationsOffset + currentPosition);
                mFavoritesView.setPosition(mFavoritesOffset + currentPosition);

                // Only user drags snap and report a frequency. Programmatic moves only reposition
                // the stair views.
                if (movementSource == VernissageView.MovementSource.TOUCH) {
                    int centerPosition = -currentPosition + mScaleBackgroundView.getWidth() / 2;
                    int wrappedCenterPosition = WidgetUtils.wrapPosition(centerPosition,
                            mTotalScaleWidth);
                    // Moves from the centre to the middle pixel of the slot containing it. For a
                    // wrapped centre of 100 with 31 pixel slots, 100 % 31 = 7, so the result is
                    // 100 - 7 + 15 = 108, the middle of slot 3.
                    int centerPositionOfSelectedFrequency = centerPosition
                            - (wrappedCenterPosition % mSelectableFrequencyWidth)
                            + mSelectableFrequencyWidth / 2;
                    int snapPosition = centerPositionOfSelectedFrequency
                            - mScaleBackgroundView.getWidth() / 2;
                    // Setting the minimum and maximum to the same value makes the spring settle
                    // exactly on the snapped slot.
                    mScaleDynamics.setSpring(SPRING_STIFFNESS_SNAP, SPRING_DAMPING_RATIO_SNAP);
                    mScaleDynamics.setMinPosition(-snapPosition);
                    mScaleDynamics.setMaxPosition(-snapPosition);

                    int wrappedDotPosition = WidgetUtils.wrapPosition(
                            centerPositionOfSelectedFrequency, mTotalScaleWidth);
                    // Continuing the example, round(108 × 3.2258) = 348, and 348 + 87452 = 87800,
                    // which is channel 3 above 87500. Positions in the trailing gap yield
                    // frequencies that isFrequencyValid rejects, so nothing is reported there.
                    int frequency = Math.round(wrappedDotPosition * mFrequenciesPerPixel)
                            + mExactMin;
                    // Listeners hear each frequency once, not on every pixel of the drag.
                    if (fmBand.isFrequencyValid(frequency) && frequency != mPreviousFrequency) {
                        for (ScaleControllerListener l : mScaleControllerListeners) {
                            l.onFrequencyChanged(frequency);
                        }
                        mPreviousFrequency = frequency;
                    }
                }
            }

            @Override
            public void onTouchState(boolean isActive) {
                for (ScaleControllerListener l : mScaleControllerListeners) {
                    l.onTouchState(isActive);
                }
            }
        };
        mScaleBackgroundView.addOnPositionChangedListener(mOnPositionChangedListener);

        mScaleBackgroundView.setOnLayoutChangedListener(new VernissageView.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged() {
                // Reapplies the stored target now that the view may have a width.
                moveScaleToFrequency(mPreviousFrequency, AnimationType.NONE);

                // Posted so that the offsets are measured after the layout pass has placed the
                // child views.
                mScaleLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect(0, 0, 0, 0);
                        mScaleLayout.offsetDescendantRectToMyCoords(mScaleBackgroundView, r);
                        mFavoritesOffset = offsetToScale(mFavoritesView, r);
                        mFrequencyTextsOffset = offsetToScale(mFrequencyTextsView, r);
                        mStationsOffset = offsetToScale(mStationsView, r);
                        // Reuses the position callback to apply the new offsets. The
                        // ANIMATE_TO_POSITION source keeps it from snapping or notifying
                        // listeners.
                        mOnPositionChangedListener
                                .onPositionChanged(VernissageView.MovementSource.ANIMATE_TO_POSITION);
                    }
                });
            }
        });
        // If the view has no width yet, this only records the frequency, and the layout listener
        // moves the scale later.
        moveScaleToFrequency(initialFrequency, AnimationType.NONE);
    }

    /**
     * Converts the empty rect's origin into scale layout coordinates for both views and returns
     * the difference between their left edges.
     */
    private int offsetToScale(View target, Rect scaleRect) {
        Rect r = new Rect(0, 0, 0, 0);
        mScaleLayout.offsetDescendantRectToMyCoords(target, r);
        return scaleRect.left - r.left;
    }

    private void setupFrequencyTextsView(StairView stairView) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        stairView.setWrap(mTotalScaleWidth);

        int frequency = mFmBand.getMinFrequency();
        // Rounds up to the next multiple of 1000, so 87500 becomes 88000. Labels then show whole
        // numbers such as 88 up to 108.
        if (frequency % 1000 != 0) {
            frequency += 1000 - (frequency % 1000);
        }

        for (; frequency <= mFmBand.getMaxFrequency(); frequency += 1000) {
            // Same frequency-to-pixel mapping as the ticks. For example, (88000 - 87452) / 3.2258
            // ≈ 169.9, which rounds to pixel 170.
            int position = Math.round((frequency - mExactMin) / mFrequenciesPerPixel);
            TextView child = (TextView)layoutInflater.inflate(R.layout.scale_frequency_text,
                    stairView, false);
            child.setText(Integer.toString(frequency / 1000));
            stairView.addChildView(child, position, StairView.CHILD_DEFAULT_OFFSET, 0, false, null);
        }
    }

    /**
     * Update the view with stations and favorites. If one of the sorted maps doesn't equal the
     * previous one, that view will be updated. If a view launches this, the other view should also
     * be updated, regardless of changes.
     * 
     * @param newRadioStations Sorted map of stations
     * @param newFavorites Sorted map of favorites
     */
    public void updateStationsAndFavorites(SortedMap<Integer, RadioStation> newRadioStations,
            SortedMap<Integer, Favorite> newFavorites) {
        // A null map is treated as empty, so all markers of that kind are removed.
        if (newRadioStations == null) {
            newRadioStations = new TreeMap<Integer, RadioStation>();
        }
        if (newFavorites == null) {
            newFavorites = new TreeMap<Integer, Favorite>();
        }

        boolean favoritesChanged = favoritesChanged(newFavorites, mCurrentFavorites);
        // Stations count as changed only when the set of frequencies differs. Changes in station
        // values alone do not rebuild the views.
        boolean radioStationsChanged = !mCurrentRadioStations.keySet().equals(
                newRadioStations.keySet());

        if (favoritesChanged || radioStationsChanged) {
            // Whichever map did not change is kept, and both rows are then rebuilt from the
            // current maps.
            mCurrentFavorites = favoritesChanged ? newFavorites : mCurrentFavorites;
            mCurrentRadioStations = radioStationsChanged ? newRadioStations : mCurrentRadioStations;

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            mStationsView.removeAllViews();
            mFavoritesView.removeAllViews();

            for (Map.Entry<Integer, RadioStation> entry : mCurrentRadioStations.entrySet()) {

                int frequency = entry.getKey();
                int position = Math.round((frequency - mExactMin) / mFrequenciesPerPixel);
                ImageView child = new ImageView(mContext);

                // mutate() gives each marker its own drawable state, so a state change on one
                // marker does not alter the others.
                Drawable stationDrawable = mContext.getResources()
                        .getDrawable(R.drawable.scale_indicator_selector).mutate();
                child.setImageDrawable(stationDrawable);
                child.setTag(frequency);

                String clusterName = mFrequencyFormatter.format(frequency) + " MHz";
                mStationsView.addChildView(child, position, StairView.CHILD_DEFAULT_OFFSET, 0,
                        false, clusterName);
            }

            Drawable favoriteBar = mContext.getResources().getDrawable(
                    R.drawable.scale_indicator_white);
            // Half the indicator width is passed as the child offset so the favorite bar is
            // centred on its frequency pixel.
            int offset = favoriteBar.getIntrinsicWidth() / 2;
            int numEmptyRows = mContext.getResources().getInteger(R.integer.favorites_empty_rows);
            // Favorites are added from the highest frequency to the lowest, using a copy of the
            // map.
            for (Map.Entry<Integer, Favorite> entry : new TreeMap<Integer, Favorite>(mCurrentFavorites)
                    .descendingMap().entrySet()) {

                int frequency = entry.getKey();
                int position = Math.round((frequency - mExactMin) / mFrequenciesPerPixel);
                View child = layoutInflater.inflate(R.layout.scale_favorite, mFavoritesView, false);

                String favoriteName = entry.getValue().getName();
                String clusterName = favoriteName;
                // A favorite without a name is labelled with its formatted frequency, and its
                // cluster name gets the " MHz" suffix. A named favorite uses its name for both.
                if (TextUtils.isEmpty(favoriteName)) {
                    favoriteName = mFrequencyFormatter.format(frequency);
                    clusterName = favoriteName + " MHz";
                }

                TextView favoriteText = (TextView)child.findViewById(R.id.scale_favorite_text);
                favoriteText.setText(favoriteName);

                int barColor = entry.getValue().getColor();
                ImageView bar = (ImageView)child.findViewById(R.id.scale_favorite_bar);
                // MULTIPLY tints the bar drawable with the favorite's colour.
                bar.setColorFilter(new PorterDuffColorFilter(barColor, PorterDuff.Mode.MULTIPLY));

                child.setDrawingCacheEnabled(true);
                child.setTag(frequency);
                mFavoritesView.addChildView(child, position, offset, numEmptyRows,
                        true, clusterName, barColor);
            }
        }
    }

    /**
     * A size difference counts as a change. Maps that are equal are further compared colour by
     * colour in key order, because a colour change alone must also trigger a rebuild. Any other
     * inequality counts as a change.
     */
    private static boolean favoritesChanged(SortedMap<Integer, Favorite> newMap,
            SortedMap<Integer, Favorite> oldMap) {
        int nbrNew = newMap.size();
        int nbrOld = oldMap.size();

        if (nbrNew != nbrOld) {
            return true;
        }
        else if (newMap.equals(oldMap)) {
            Collection<Favorite> newVals = newMap.values();
            Collection<Favorite> oldVals = oldMap.values();

            Object[] newFavs = newVals.toArray();
            Object[] oldFavs = oldVals.toArray();
            for (int i = 0; i < nbrNew; i++) {
                int newColor = ((Favorite)newFavs[i]).getColor();
                int oldColor = ((Favorite)oldFavs[i]).getColor();

                if (newColor != oldColor) {
                    return true;
                }
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Add a {@link ScaleControllerListener} which is visited each time a frequency change is
     * approved by the controller. The listener will not be notified if the controller doesn't
     * approve of the change.
     * 
     * @param scaleControllerListener The listener to add
     */
    public void addScaleControllerListener(ScaleControllerListener scaleControllerListener) {
        mScaleControllerListeners.add(scaleControllerListener);
    }

    /**
     * Removes a {@link ScaleControllerListener} which isn't visited anymore.
     * 
     * @param scaleControllerListener The listener to remove
     */
    public void removeScaleControllerListener(ScaleControllerListener scaleControllerListener) {
        mScaleControllerListeners.remove(scaleControllerListener);
    }

    /**
     * Clears up any allocations.
     */
    public void onDestroy() {
        // Must be the last call on this controller, because the listener set is null afterwards.
        mScaleBackgroundView.removeOnPositionChangedListener(mOnPositionChangedListener);
        mScaleBackgroundView.setOnLayoutChangedListener(null);
        mScaleBackgroundView.setAdapter(null);
        mScaleControllerListeners.clear();
        mScaleControllerListeners = null;
        mFavoritesView.removeAllViews();
        mFrequencyTextsView.removeAllViews();
    }

    /**
     * Move the scale to the selected target. If the scale is not ready to handle this request then
     * the {@link #mPreviousFrequency} is updated. An un-scaled target frequency is expected.
     * 
     * @param frequency The target frequency
     * @param animationType Indicates the type of animation.
     */
    public void moveScaleToFrequency(int frequency, AnimationType animationType) {
        // A scale with no width or a drag in progress cannot be moved. The target is only stored
        // and listeners are not notified.
        if (mScaleBackgroundView.getWidth() == 0 || !mScaleBackgroundView.isTouchIdle()) {
            mPreviousFrequency = frequency;
            return;
        }
        // Background position that puts the frequency's pixel at the view centre. For a width of
        // 480 and frequency 87800, it is 240 - round(107.88) = 132.
        int modTarget = mScaleBackgroundView.getWidth() / 2
                - Math.round((frequency - mExactMin) / mFrequenciesPerPixel);

        if (animationType == AnimationType.NONE) {
            mScaleBackgroundView.stopFling();
            mScaleBackgroundView.setPosition(modTarget);
        }
        else {
            // The scale repeats every mTotalScaleWidth pixels, so any modTarget + k × lap shows
            // the same frequency. This value measures how many laps away the current position is.
            float scalesFromTargetToPosition = (float)(mScaleBackgroundView.getPosition() - modTarget)
                    / mTotalScaleWidth;
            int multiplier;
            if (animationType == AnimationType.DOWN) {
                // DOWN rounds up, picking the copy at or above the current position. UP rounds
                // down, picking the copy at or below it. CLOSEST picks the nearest copy. For a
                // position of -2868, modTarget 132 and lap 6426, the ratio is about -0.467.
                // CLOSEST and DOWN give k = 0, while UP gives -1, so the target is 132 - 6426 =
                // -6294.
                multiplier = (int)FloatMath.ceil(scalesFromTargetToPosition);
            }
            else if (animationType == AnimationType.UP) {
                multiplier = (int)FloatMath.floor(scalesFromTargetToPosition);
            }
            else {
                multiplier = Math.round(scalesFromTargetToPosition);
            }

            mScaleDynamics.setSpring(SPRING_STIFFNESS_MOVE, SPRING_DAMPING_RATIO_MOVE);
            mScaleBackgroundView.animateToPosition(modTarget
                    + mTotalScaleWidth * multiplier);
        }
    }

    /**
     * Trigger a tap move to the specified frequency.
     * 
     * @param frequency The frequency to move to
     */
    protected void tapMove(int frequency) {
        // The tapped marker's frequency is reported to listeners right away, even if
        // moveScaleToFrequency could only store it.
        if (mFmBand.isFrequencyValid(frequency) && frequency != mPreviousFrequency) {
            moveScaleToFrequency(frequency, AnimationType.CLOSEST);

            for (ScaleControllerListener l : mScaleControllerListeners) {
                l.onFrequencyChanged(frequency);
            }
            mPreviousFrequency = frequency;
        }
    }

    /**
     * Builds one tick item every 100 frequency units, from the first multiple of 100 at or above
     * mExactMin up to exactMax. Each tick is centred on its pixel, and the space between ticks is
     * filled with empty items (NO_PEG). Needs mExactMin and mFrequenciesPerPixel to be set before
     * it is called.
     */
    private ArrayList<ScaleBackgroundModelItem> createBackgroundModel(int drawableWidth, int gapWidth) {
        ArrayList<ScaleBackgroundModelItem> backgroundModel =
                new ArrayList<ScaleBackgroundModelItem>();
        int selectableHalfWidth = mSelectableFrequencyWidth / 2;
        int delta = Math.round(selectableHalfWidth * mFrequenciesPerPixel);
        int exactMax = mFmBand.getMaxFrequency() + delta;

        // Shifts each peg left by half its width so that the peg is centred on its frequency
        // pixel.
        int positionOffset = -drawableWidth / 2;
        int frequency = mExactMin;
        // Starts at the first multiple of 100 at or above mExactMin, so 87452 becomes 87500.
        if (frequency % 100 != 0) {
            frequency += 100 - (frequency % 100);
        }

        int scalePosition = 0;
        while (frequency <= exactMax) {
            // With a 10 pixel drawable, 87500 maps to -5 + round(48 / 3.2258) = 10. A 10 pixel
            // filler comes first, then the peg, which leaves scalePosition at 20. Ticks closer
            // together than the drawable width would throw.
            int position = positionOffset +
                    Math.round((frequency - mExactMin) / mFrequenciesPerPixel);
            if (position < scalePosition) {
                throw new RuntimeException("Scale background graphics overlaps");
            }
            else if (position > scalePosition) {
                // Fill the space up to the next tick with an empty item
                ScaleBackgroundModelItem item = new ScaleBackgroundModelItem(
                        ScaleBackgroundModelItem.NO_PEG, (position - scalePosition));
                backgroundModel.add(item);
                scalePosition += item.width;
            }

            ScaleBackgroundModelItem item;
            // Multiples of 1000 get the large peg and other multiples of 500 the medium peg. For
            // example, 88000 is large, 88500 is medium and 87600 is small.
            if (frequency % 1000 == 0) {
                item = new ScaleBackgroundModelItem(ScaleBackgroundModelItem.LARGE_PEG,
                        drawableWidth);
            }
            else if (frequency % 500 == 0) {
                item = new ScaleBackgroundModelItem(ScaleBackgroundModelItem.MEDIUM_PEG,
                        drawableWidth);
            }
            else {
                item = new ScaleBackgroundModelItem(ScaleBackgroundModelItem.SMALL_PEG,
                        drawableWidth);
            }
            backgroundModel.add(item);
            scalePosition += item.width;
            frequency += 100;
        }

        int nbrSelectableFrequencies = ((mFmBand.getMaxFrequency() - mFmBand.getMinFrequency()) /
                mFmBand.getChannelOffset()) + 1;
        // Pads the model out to exactly one lap, the same length as mTotalScaleWidth, so the
        // background wraps in step with the stair views.
        ScaleBackgroundModelItem item = new ScaleBackgroundModelItem(
                ScaleBackgroundModelItem.NO_PEG,
                (mSelectableFrequencyWidth * nbrSelectableFrequencies)
                        + gapWidth
                        - scalePosition);
        backgroundModel.add(item);
        return backgroundModel;
    }

    /*
     * Getters and Setters
     */

    int getFrequencyForTest() {
        // Returns the stored value, which may be a target the scale has not reached yet.
        return mPreviousFrequency;
    }

    /*
     * Classes/Interfaces
     */

    /**
     * Listener interface for the {@link ScaleController}.
     */
    public interface ScaleControllerListener {
        /**
         * The frequency has changed to a new value.
         * 
         * @param frequency The new frequency
         */
        void onFrequencyChanged(int frequency);

        /**
         * The scale widget touch state has changed.
         * 
         * @param isTouchActive If finger/pointer is active on the widget.
         */
        void onTouchState(boolean isTouchActive);
    }
}
