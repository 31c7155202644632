/*
 * Shows a dimmed floating list of candidate views near a touch point and reports which one the
 * user picks. The constructor wraps the given views in ClusterAdapter, which draws each row from
 * the view's StairView.LayoutParams as a name plus an optional tinted indicator. show() inflates
 * and measures the list, puts it inside a ContentView and adds that directly to the WindowManager.
 * A row click hands the chosen view to the OnViewSelectedListener and then calls dismiss(), which
 * ContentView also calls on a Back release or a touch released outside its bounds. show() has to
 * run before dismiss(), because dismiss() uses the views that show() creates.
 */
package com.sonyericsson.fmradio.ui.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.fmradio.R;

import java.util.List;

public class ClusterWindow {

    private Context mContext;
    /**
     * Screen coordinates of the press: the window is centred horizontally on mPressX and its
     * bottom edge is placed at mPressY.
     */
    private int mPressX;
    private int mPressY;
    private WindowManager mWindowManager;
    private ClusterAdapter mAdapter;
    private ViewGroup mContentView;
    private ListView mListView;
    private OnViewSelectedListener mOnViewSelectedListener;

    public interface OnViewSelectedListener {
        void onViewSelected(View view);
    }

    /**
     * pressX and pressY are raw screen coordinates. The resource id is 0 because getView inflates
     * its own row layout instead of using ArrayAdapter's default row.
     */
    public ClusterWindow(final Context context, final List<View> targets, int pressX, int pressY) {
        mContext = context;
        mPressX = pressX;
        mPressY = pressY;
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mAdapter = new ClusterAdapter(context, 0, targets);
    }

    public void setOnViewSelectedListener(final OnViewSelectedListener l) {
        mOnViewSelectedListener = l;
    }

    public void show() {
        // Inflated with no parent, so the list has no layout params until it is added to the
        // ContentView below.
        mListView = (ListView)LayoutInflater.from(mContext).inflate(R.layout.cluster_list, null);
        mListView.setBackgroundResource(R.drawable.scale_cluster_bg);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                if (mOnViewSelectedListener != null) {
                    // getItem returns the original target view, not the row shown in the list, so
                    // the listener receives one of the views passed to the constructor.
                    mOnViewSelectedListener.onViewSelected(mAdapter.getItem(position));
                }
                dismiss();
            };
        });

        // The list is measured with unlimited width and a height cap of 10000 px so that it
        // reports its full content height. The window width comes from the background drawable's
        // intrinsic width, not from the measured width.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec =
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
        mListView.measure(widthSpec, heightSpec);
        final int height = mListView.getMeasuredHeight();
        final int width = mListView.getBackground().getIntrinsicWidth();

        final DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        // margin keeps the window 50 px from every screen edge. extraVerticalMargin adds another
        // 100 px at the top and bottom only, so the vertical limit is 150 px from each edge.
        final int margin = 50;
        final int extraVerticalMargin = 100;

        final FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(width, height);
        mContentView = new ContentView(mContext);
        mContentView.addView(mListView, listParams);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: a 480 px wide screen and a 200 px window give x limits of 50 to 230. A press at
        // x 60 gives 60 - 100 = -40, which is clamped to 50.
        params.x = clamp(margin, mPressX - (width / 2), dm.widthPixels - width - margin);
        // The window sits above the press point with its bottom at mPressY. Example: a height of
        // 300 and a press at y 200 give -100, which is raised to the top limit of 150.
        params.y = clamp(margin + extraVerticalMargin, mPressY - height,
                dm.heightPixels - height - margin - extraVerticalMargin);
        // FLAG_DIM_BEHIND works with dimAmount 0.5 to darken the activity behind the list. The
        // layout flags let x and y be taken against the whole screen.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.dimAmount = 0.5f;
        params.format = PixelFormat.TRANSLUCENT;
        // Reuses the platform input-method slide animation for the popup window.
        params.windowAnimations = android.R.style.Animation_InputMethod;

        mWindowManager.addView(mContentView, params);
    }

    /**
     * When max is below min, for example on a screen too short for the list, Math.max makes the
     * result min.
     */
    private int clamp(final int min, final int x, final int max) {
        return Math.max(min, Math.min(max, x));
    }

    /**
     * The window is removed first, then the click listener and views are dropped. A second
     * dismiss() without a new show() would hit the nulled fields.
     */
    protected void dismiss() {
        mWindowManager.removeView(mContentView);
        mListView.setOnItemClickListener(null);
        mListView = null;
        mContentView.removeAllViews();
        mContentView = null;
    }

    /**
     * Root view of the popup window. It closes the popup when Back is released or when a touch
     * ends outside it.
     */
    public class ContentView extends FrameLayout {
        public ContentView(final Context context) {
            this(context, null);
        }

        public ContentView(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ContentView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean dispatchKeyEvent(final KeyEvent event) {
            boolean handled = false;

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                final KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state == null) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    handled = true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (state == null || (!state.isTracking(event) || event.isCanceled())) {
                        handled = super.dispatchKeyEvent(event);
                        return handled;
                    }
                    dismiss();
                    handled = true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            } else {
                handled = super.dispatchKeyEvent(event);
            }

            return handled;
        };

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            boolean handled = false;
            final int x = (int)event.getX();
            final int y = (int)event.getY();

            if ((event.getAction() == MotionEvent.ACTION_UP)
                    && (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
                dismiss();
                handled = true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                handled = true;
            } else {
                handled = super.onTouchEvent(event);
            }
            return handled;
        }
    }

    /**
     * Rows are built from each target's layout params, so every target view must carry
     * StairView.LayoutParams, or the cast in getView fails.
     */
    static class ClusterAdapter extends ArrayAdapter<View> {
        private LayoutInflater mInflater;

        public ClusterAdapter(final Context context, final int textViewResourceId,
                final List<View> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A recycled row is reused as it is. The indicator visibility is set on both branches
            // below, so a reused row never keeps the previous item's colour.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cluster_list_item, parent, false);
            }
            final TextView name = (TextView)view.findViewById(R.id.name);
            final ImageView indicator = (ImageView)view.findViewById(R.id.indicator);

            final View item = getItem(position);
            final StairView.LayoutParams params = (StairView.LayoutParams)item.getLayoutParams();

            name.setText(params.mDisplayName);

            if (params.mDisplayColor != null) {
                indicator.setVisibility(View.VISIBLE);
                final ColorFilter colorFilter =
                        new PorterDuffColorFilter(params.mDisplayColor.intValue(),
                                PorterDuff.Mode.MULTIPLY);
                indicator.setColorFilter(colorFilter);
            } else {
                indicator.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
