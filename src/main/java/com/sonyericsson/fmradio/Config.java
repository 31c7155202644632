package com.sonyericsson.fmradio;

/**
 * @brief Contains static config settings for conditional compilation
 *
 */
public class Config {
    /**
     * Compile-time constant, so code inside if (DEBUG) is dropped while false.
     */
    public static final boolean DEBUG = false;
}
