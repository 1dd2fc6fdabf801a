/*
 * Writes info and error messages to the Android log under one fixed tag, but only when the API
 * configuration is not a release build; that flag is read once, when the class loads.
 */
package com.syvimex.OHA.utility;

import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

import java.text.SimpleDateFormat;

public class Logger
{
    private static String tag = "MyTag";
    private static boolean logEnabled = !ApiConfig.isRelease;

    private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    public static void logInfo(String message)
    {
        if(logEnabled)
        {
            Log.i(tag, message);

        }
    }

    public static void logError(String message)
    {
        if(logEnabled)
        {
            Log.e(tag, message);

        }
    }
}
