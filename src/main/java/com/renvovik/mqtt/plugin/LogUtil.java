/*
 * Wraps android.util.Log so that every message is dropped unless the static DEBUG flag is true;
 * the one-argument forms log under the shared TAG.
 */
package com.renvovik.mqtt.plugin;

import android.util.Log;

public class LogUtil {

    /**
     * Public and mutable: changing it redirects every later one-argument call, but not calls that
     * pass their own tag.
     */
    public static String TAG = "console";

    //是否打印日志
    public static boolean DEBUG = false;

    /**
     * Same as d(tag, msg): writes at debug level.
     */
    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.e(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }


    /**
     * Each one-argument form delegates to its two-argument form with the current TAG, so the DEBUG
     * check happens there.
     */
    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

}
