/*
 * Wraps Logcat info, warning and error calls under one fixed tag and drops them all in release
 * builds.
 */
package com.syvimex.OHA.logging;

import android.util.Log;

import com.syvimex.home.AppConfig;

import java.text.SimpleDateFormat;

/**
 * Logcat helpers that only log when this is not a release build.
 */

public class Logger {
    private static String tag = "MyTag";
    /**
     * Set once when the class loads, so it keeps the release flag's value from that moment.
     */
    private static boolean enabled = !AppConfig.releaseBuild;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void info(String contents) {
        if(enabled) Log.i(tag, contents);
    }

    public static void warn(String contents) {
        if(enabled) Log.w(tag, contents);
    }

    public static void error(String contents) {
        if(enabled) Log.e(tag, contents);
    }
}
