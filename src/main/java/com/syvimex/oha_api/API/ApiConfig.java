/*
 * Holds mutable static settings shared across the app: debug and logging switches, retry and
 * timeout values, command key names, mode numbers and the page-layout options read elsewhere.
 * Every field is public and non-final, so any class can change any of them at run time.
 */
package com.syvimex.oha_api.API;

public class ApiConfig {
    public static boolean debugMode = false;
    public static int retryCount = 1;

    public static String namespaceUrl = "http://www.vendor.example/OHA/oMass";
    public static String moduleName = "oMass";
    public static String keyCmd = "F_CMD";
    public static String keyResponse = "F_RE";
    public static String keyExtra = "F_EX";

    public  static  boolean isRelease = false;
    public  static  boolean isEmulator = false;
    public static boolean useUsbHost = true;
    public static boolean isRunning = false;
    public static String authorName = "JohnSample";
    public static int timeoutMs = 5000;
    public static boolean isLogging = false;
    public static boolean isVerbose =false;
    public static boolean autoStart = true;
    public static boolean autoReconnect = true;
    public static boolean autoPoll = true;

    public static String waveformName = "TENS";
    public static boolean enableNotice = true;

    /**
     * Mode numbers are plain mutable ints rather than constants, so any code comparing against
     * them sees a reassignment made anywhere else.
     */
    public  static  int modeLow  = 1;
    public  static  int modeMid  = 2;
    public  static  int modeHigh = 3;

    public static String lastError = "";
    public static boolean logEnabled = true;
    public static boolean isPaused = false;
    public static boolean checkEnabled = true;
    public static boolean isDualMode =false;
    public static boolean isStreaming = false;
    // Written by home.AppConfig.applyToApi().
    public static boolean useDeviceType, demoMode, soundOn, trialMode, sessionValid, proxyEnabled, disableAds;
    public static int configLevel;
    public static String appUrl, appName;
    // Read by home.DataMainList: GMP mode compares '&' pages by config URL, unifyConfigUrl maps
    // those to <module>/<subtype>/Config.html, and page icons live under the iconDirSuffix folder.
    public static boolean isGmpMode = false, unifyConfigUrl = false;
    public static String subtype = "", iconDirSuffix = "/Icon";

    /**
     * Computed once, when the class initialises, from isRelease as it stands then (false), so
     * debugLog starts true and does not follow later changes to isRelease.
     */
    public static boolean debugLog = !isRelease;
}
