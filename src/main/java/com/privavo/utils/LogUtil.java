/*
 * Gates logcat output and stack-trace printing on a boolean resource, so every call here does
 * nothing when that flag is off. Each log method passes its tag, message and optional throwable
 * unchanged to the matching android.util.Log level.
 */
package com.privavo.utils;

import android.content.Context;
import android.util.Log;

import com.privavo.BaseApp;
import com.privavo.collegemoji.R;

public class LogUtil {

    /**
     * Re-reads the resource on every call. When no application context is available yet, it
     * reports false rather than failing.
     */
    public static boolean isLoggingEnabled() {
        Context context = BaseApp.getContext();
        return context != null && context.getResources().getBoolean(R.bool.enable_logging);
    }

    /**
     * Accepts null, in which case nothing is printed.
     */
    public static void printStackTrace(Throwable e) {
        if (isLoggingEnabled()) {
            if (e != null) e.printStackTrace();
        }
    }

    public static void logV(String tag, String msg) {
        if (isLoggingEnabled()) Log.v(tag, msg);
    }

    public static void logV(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) Log.v(tag, msg, tr);
    }

    public static void logD(String tag, String msg) {
        if (isLoggingEnabled()) Log.d(tag, msg);
    }

    public static void logD(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) Log.d(tag, msg, tr);
    }

    public static void logW(String tag, String msg) {
        if (isLoggingEnabled()) Log.w(tag, msg);
    }

    public static void logW(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) Log.w(tag, msg, tr);
    }

    public static void logI(String tag, String msg) {
        if (isLoggingEnabled()) Log.i(tag, msg);
    }

    public static void logI(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) Log.i(tag, msg, tr);
    }

    public static void logE(String tag, String msg) {
        if (isLoggingEnabled()) Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) Log.e(tag, msg, tr);
    }

}
