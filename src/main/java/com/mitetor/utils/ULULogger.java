/*
 * Singleton logger that forwards to android.util.Log when the static level meets each method's
 * threshold. level starts at LEVEL_VERBOSE, so every method logs. Methods taking a tag use the
 * caller's tag. Throwable-only overloads log an empty message under the fixed "ULU" tag.
 * Message-plus-Throwable overloads use that tag too, but log nothing when the message is null.
 */
package com.mitetor.utils;

import android.util.Log;

public class ULULogger {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_VERBOSE = 5;

    private static String tag = "ULU";
    /**
     * Compared with >=; for example, LEVEL_INFO (3) lets error, warn and info through but drops
     * debug and verbose.
     */
    private static int level = LEVEL_VERBOSE;

    private static ULULogger instance;

    private ULULogger() {

    }

    public static ULULogger getInstance() {
        if (instance == null) {
            instance = new ULULogger();
        }

        return instance;
    }

    /**
     * Sets level back to LEVEL_VERBOSE whatever string is passed.
     */
    public void resetLevel(String level_str) {
        level = LEVEL_VERBOSE;
    }

    public void verbose(String tag, String msg) {
        if (level >= LEVEL_VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public void debug(String tag, String msg) {
        if (level >= LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void info(String tag, String msg) {
        if (level >= LEVEL_INFO) {
            Log.i(tag, msg);
        }
    }

    public void warn(String tag, String msg) {
        if (level >= LEVEL_WARN) {
            Log.w(tag, msg);
        }
    }

    public void warn(Throwable tr) {
        if (level >= LEVEL_WARN) {
            Log.w(tag, "", tr);
        }
    }

    public void warn(String msg, Throwable tr) {
        if (level >= LEVEL_WARN && msg != null) {
            Log.w(tag, msg, tr);
        }
    }

    public void error(String tag, String msg) {
        if (level >= LEVEL_ERROR) {
            Log.e(tag, msg);
        }
    }

    public void error(Throwable tr) {
        if (level >= LEVEL_ERROR) {
            Log.e(tag, "", tr);
        }
    }

    public void error(String msg, Throwable tr) {
        if (level >= LEVEL_ERROR && msg != null) {
            Log.e(tag, msg, tr);
        }
    }
}
