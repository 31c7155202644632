package com.sonyericsson.fmradio.ui.widget;

/**
 * Utility functions meant to simplify widget development.
 */
public class WidgetUtils {
    /**
     * Wrap a position if too large/small. This method is like the modulo operator (%) except that
     * it handles negative values correctly.
     *
     * @param position the position to wrap
     * @param listSize the size of the list
     *
     * @return the wrapped up position
     */
    public static int wrapPosition(int position, int listSize) {
        // -3 with size 10 gives 7, -10 gives 0, and 13 gives 3. listSize must not be 0, because
        // integer % by zero throws ArithmeticException.
        return position < 0 ? ((position % listSize) + listSize) % listSize
                            : position % listSize;
    }
}
