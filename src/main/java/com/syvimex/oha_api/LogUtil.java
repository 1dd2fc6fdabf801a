/*
 * Static wrappers over android.util.Log that write under one fixed tag. They do nothing when
 * ApiConfig.isRelease was true at the moment this class was initialized, because enabled is read
 * only once.
 */
package com.syvimex.oha_api;

import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

import java.text.SimpleDateFormat;


public class LogUtil {
    private static String TAG = "MyTag";

    private static boolean enabled = !ApiConfig.isRelease;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

}
