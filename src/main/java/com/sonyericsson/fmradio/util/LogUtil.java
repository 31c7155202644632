package com.sonyericsson.fmradio.util;

import android.util.Log;

/**
 * Utility class to help with logging by enabling/disabling messages to be logged.
 */
public class LogUtil {
    private static final String TAG = "FmRadio";

    /**
     * Logs the message as debug. This method does nothing.
     * @param message the message to log.
     */
    public static void logd(Object... message) {
    }

    /**
     * Logs the message as warn.
     * @param message the message.
     */
    public static void logw(Object... message) {
        // Each argument is appended after a space, so a null argument prints as "null".
        StringBuilder sb = new StringBuilder(getCallingMethodName());
        for (Object obj : message) {
            sb.append(" " + obj);
        }
        Log.w(TAG, sb.toString());
    }

    private static String getCallingMethodName() {
        // Index 4 is taken as logw's caller, counting frames for getStackTrace, this method and
        // logw. Adding another wrapper layer shifts the index.
        StackTraceElement parentFrame = Thread.currentThread().getStackTrace()[4];
        // Methods named access$… only forward calls between nested classes, so the next frame up
        // is reported instead.
        if (parentFrame.getMethodName().startsWith("access$")) {
            parentFrame = Thread.currentThread().getStackTrace()[5];
        }
        return unQualify(parentFrame.getClassName()) + '.' + parentFrame.getMethodName() + "()";
    }

    private static String unQualify(String string) {
        // "a.b.Outer$Inner" becomes "Outer$Inner".
        String[] splitArr = string.split("\\.");
        return splitArr[splitArr.length - 1];
    }

}
