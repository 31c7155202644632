/*
 * Drives a frequency label and a station-info label that share one spot, cross-fading between
 * them. Info text is shown only when there is some and the user is not interacting. setFrequency,
 * setInfo and setInteracting each record their input and call update. update decides whether info
 * should show and then starts, reverses or cancels a 250 ms animator whose value feeds setAlpha.
 * Frequency changes are also announced for accessibility.
 */
package com.sonyericsson.fmradio.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.util.FontUtils;
import com.sonyericsson.fmradio.util.FrequencyFormatter;
import com.stericsson.hardware.fm.FmBand;

/**
 * A class for managing the frequency display
 */
public class FrequencyDisplay {
    private TextView mFrequencyView;
    private TextView mInfoView;
    private boolean mShowingInfo;
    private boolean mIsInteracting;
    private String mDelayedInfo;
    private String lastFrequency;

    private ValueAnimator mAnimator;

    /**
     * Construct a frequency display
     *
     * @param context the current context
     * @param frequencyView the text view for frequency
     * @param infoView the text view for info
     */
    public FrequencyDisplay(Context context, TextView frequencyView, TextView infoView) {
        mFrequencyView = frequencyView;
        mInfoView = infoView;
        lastFrequency = "";
        mFrequencyView.setTypeface(FontUtils.getDigitLightFont(context));
        mInfoView.setTypeface(FontUtils.getLightFont(context));
        // Starts fully on the frequency view, with the info view invisible.
        setAlpha(0);
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float x = (Float) animation.getAnimatedValue();
                setAlpha(x);
            }
        });
    }

    /**
     * Update fixed width to insure smooth animation
     *
     * @param band
     * @param ff
     */
    public void updateWidth(FmBand band, FrequencyFormatter ff) {
        int min = band.getMinFrequency();
        int max = band.getMaxFrequency();
        int step = band.getChannelOffset();
        int width = 0;
        Paint p = mFrequencyView.getPaint();
        // Measures every channel the band allows and keeps the widest, so the label never changes
        // size while tuning. This assumes a positive channel offset. Adding 0.99 before truncating
        // rounds up, so for example 41.3 px becomes 42.
        for (int i = min; i <= max; i += step) {
            String s = ff.format(i);
            width = Math.max(width, (int) (p.measureText(s) + 0.99f));
        }
        ViewGroup.LayoutParams params = mFrequencyView.getLayoutParams();
        params.width = width;
        mFrequencyView.setLayoutParams(params);
    }

    /**
     * Animate between a frequency view and info view.
     *
     * @param x normalized value from 0-1
     */
    protected void setAlpha(float x) {
        mFrequencyView.setAlpha(fadeAlpha(1 - x));
        mInfoView.setAlpha(fadeAlpha(x));
    }

    private float fadeAlpha(float x) {
        // Maps the lower half of the range to zero. For example, setAlpha(0.75) gives the
        // frequency view fadeAlpha(0.25) = 0 and the info view 0.5, so the two views are never
        // both visible. At x = 0.5 both are hidden.
        return x < 0.5f ? 0 : 2 * (x - 0.5f);
    }

    /**
     * Set frequency text
     *
     * @param frequency to show in message notification
     */
    public void setFrequency(String frequency) {

        mFrequencyView.setText(frequency);
        if (!lastFrequency.equals(frequency)) {
            // Nothing is announced for the first frequency after start, or when switching to or
            // from an empty value.
            if (!lastFrequency.equals("") && !frequency.equals("")) {
                accessibilitySayCurrentFrequency(frequency);
            }
            lastFrequency = frequency;
        }
        update();
        mFrequencyView.bringToFront();
    }

    /**
     * Set Accessibility voice about current frequency
     *
     * @param frequency freq
     */
    public void accessibilitySayCurrentFrequency(String frequency) {
        String talkbackfrequency;
        // An empty argument announces the last recorded frequency instead.
        if (TextUtils.isEmpty(frequency)) {
            talkbackfrequency = mFrequencyView.getResources().getString(
                                    R.string.talkback_frequency_changed, lastFrequency);
        } else {
            talkbackfrequency = mFrequencyView.getResources().getString(
                                    R.string.talkback_frequency_changed, frequency);
        }

        mFrequencyView.setContentDescription(talkbackfrequency);
        mFrequencyView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    /**
     * Set Station info
     *
     * @param info to show in message notification
     */
    public void setInfo(String info) {
        if (info == null) {
           info = "";
        }
        // Stored as pending rather than shown at once. update copies it to the view only when info
        // may be displayed.
        mDelayedInfo = info.trim();
        update();
    }

    private void setInfoText(String info) {
        mInfoView.setText(info, TextView.BufferType.SPANNABLE);
        mInfoView.bringToFront();
    }

    /**
     * Set interacting GUI
     *
     * @param isInteracting boolean
     */
    public void setInteracting(boolean isInteracting) {
        mIsInteracting = isInteracting;
        update();
    }

    private void update() {
        // When pending info exists, it decides visibility ahead of what the view shows now, so an
        // empty pending value hides the info.
        CharSequence infoText = (mDelayedInfo == null) ? mInfoView
                .getText() : mDelayedInfo;
        boolean showInfo = !mIsInteracting && !TextUtils.isEmpty(infoText);

        if (showInfo && mDelayedInfo != null) {
            setInfoText(mDelayedInfo);
            mDelayedInfo = null;
        }

        // Hiding is immediate: the fade is cancelled and alpha is reset. Showing fades in,
        // reversing a running animator instead of restarting it.
        if (mShowingInfo && !showInfo) {
            mAnimator.cancel();
            setAlpha(0);
        } else if (!mShowingInfo && showInfo) {
            if (mAnimator.isRunning()) {
                mAnimator.reverse();
            } else {
                mAnimator.start();
            }
        }
        mShowingInfo = showInfo;
    }
}
