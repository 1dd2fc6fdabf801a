/*
 * Holds process-wide settings as public static fields that any code may read or change at runtime.
 * These cover service base addresses, feature switches, an environment name and the last error
 * text. It also defines protocol control characters and relative folder paths for the on-disk
 * cache.
 */
package com.syvimex.oha_api.API;

import java.io.File;

public class AppConfig {
    public static String serverUrl = "http://203.0.113.74/OHA";
    public static String partnerUrl = "http://www.partner.example/OHA";
    public static String partnerAltUrl = "http://www.vendor.example/OHA/partner";
    public static String massUrl = "http://www.vendor.example/OHA/oMass";
    public static String clientUrl = "http://www.vendor.example/OHA/client";
    public static String laserUrl = "http://www.vendor.example/OHA/oLaser";
    public static String tgiUrl = "http://www.vendor.example/OHA/oLaserTGI";
    public static String thermoUrl = "http://www.vendor.example/OHA/oThermo";
    public static String baseUrl = "http://www.vendor.example/OHA";
    public static boolean logEnabled = true;
    public static boolean cacheEnabled = true;
    public static boolean offlineMode = false;
    public static boolean pollEnabled = true;
    public static boolean syncEnabled = true;
    public static boolean retryEnabled = true;
    public static boolean debugEnabled = false;
    public static boolean testMode = false;
    public static boolean autoUpdate = false;
    public static boolean useProxy = false;
    /** oMass models share the page folder OHA_API/oMass. */
    public static boolean omassEnabled = true;
    /** Config and page URLs on the server get the envName folder. */
    public static boolean envFolderEnabled = false;
    public static final boolean releaseBuild = ApiConfig.isRelease ? false : true;
    public static boolean trustAll = false;
    public static String envName = "Test";
    public static boolean showDialog = false;
    public static boolean fileLogging = ApiConfig.isRelease ? false : true;
    /**
     * Copied from ApiConfig once, when this class initializes; later changes to the ApiConfig
     * fields do not reach these copies.
     */
    public static String logTag = ApiConfig.waveformName;
    public static boolean verbose = ApiConfig.debugLog;
    public static String lastError = "";

    /**
     * The ASCII EOT (4) and ETX (3) control characters, each as a one-character string.
     */
    public static final String eotChar = String.valueOf((char)4);
    public static final String etxChar = String.valueOf((char)3);
    /**
     * Every folder constant starts with the platform separator, so it can be appended directly to
     * a base directory path, for example giving base + "/OhaCache" where the separator is "/".
     */
    public static final String cacheDir = File.separator + "OhaCache";
    public static final String prevDir = File.separator + "Prev";
    public static final String curDir = File.separator + "Cur";
    public static final String nextDir = File.separator + "Next";
    public static final String newDir = File.separator + "New";
    public static final String cacheSuffix = File.separator + "Cache";
    /**
     * Built by concatenation. With a "/" separator, prevCacheDir is "/Prev/Cache" and newCacheDir
     * is "/New/Cache".
     */
    public static final String prevCacheDir = prevDir + cacheSuffix;
    public static final String curCacheDir = curDir + cacheSuffix;
    public static final String nextCacheDir = nextDir + cacheSuffix;
    public static final String newCacheDir = newDir + cacheSuffix;
    public static final String imgDir = File.separator + "img";

}
