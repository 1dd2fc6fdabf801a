package com.syvimex.home;

import com.syvimex.oha_api.API.ApiConfig;

/**
 * Application-wide settings, kept as static fields so that any class can
 * read or change them. applyToApi() copies the ones the API layer needs
 * into ApiConfig.
 */
public class AppConfig {

    /**
     * The fields below are read once when the class is initialised to set the derived flags
     * further down, and read again by applyToApi().
     */
    public static boolean analyticsEnabled;
    public static boolean crashReportingEnabled;
    public static boolean shareEnabled = true;
    public static boolean cacheEnabled = true;
    public static boolean testMode;

    /** Default name handed to the API layer. */
    public static String defaultName = "DemoUser";

    public static final boolean legacyMode = false;
    public static boolean showIntro;
    public static boolean networkEnabled = true;
    public static boolean voiceEnabled;
    public static boolean soundEnabled = true;
    public static boolean expectedSearch = true;
    public static boolean fullScreen;
    public static boolean showBanner;
    public static boolean betaFeatures = true;
    public static boolean showRating;
    public static boolean strictMode;
    public static boolean releaseBuild = true;
    public static boolean autoConnect = true;
    public static boolean proxyAutoSync;
    public static boolean vibrationEnabled = true;
    public static boolean debugMode;
    public static boolean apiEnabled;
    public static boolean apiDebug;
    public static boolean darkTheme;
    public static boolean awakeModeEnabled;
    public static boolean bannerEnabled;
    public static boolean freezeAll;
    public static String extraInfo = "";
    public static boolean sessionValid;
    public static boolean proxyEnabled;
    public static boolean verboseLog;
    public static boolean locationEnabled = true;
    public static boolean historyEnabled = true;
    public static boolean updateCheckEnabled = true;
    public static int configLevel = 1;
    public static boolean pushEnabled;
    public static boolean rememberLogin;
    public static boolean defaultTimerEnabled;
    // Device pages (OHA): controller options, sub-devices, page limit, local home page.
    public static boolean ohaConfigEnabled = true;
    public static boolean controllerUrlEnabled = true;
    public static boolean subDevSupport = true;
    public static boolean skipDeviceReady;
    public static boolean simulationMode;
    public static boolean singlePageMode;
    public static boolean pageLimitEnabled;
    public static int maxPageCount = 10;
    public static boolean retainOnDestroy;
    public static boolean checkLocalHome;
    public static String localHomeUrl = "file:///android_asset/html/main.html";

    /** Display name of the app. */
    public static String appName = "oMass";
    public static String appUrl = "http://www.vendor.example/app/oMass";
    public static String companyUrl = "http://www.company.example/";
    public static String testPageUrl = "http://www.company.example/test/index.html";
    public static String supportEmail = "support@company.example";
    public static String updateUrl = "http://www.vendor.example/app/android_app_update/";
    public static boolean notificationsEnabled = true;
    public static boolean keepScreenOn = true;

    // Flags derived from the ones above; they must be declared after them.
    public static boolean disableAds = !locationEnabled;
    /**
     * These flags are not compile-time constants. They take the value releaseBuild has at class
     * initialisation and do not follow later changes to it.
     */
    public static final boolean showHelp = !releaseBuild;
    public static final boolean showHelpMenu = !releaseBuild;
    public static boolean showTips = !releaseBuild;
    public static final boolean showBannerFlag = !releaseBuild;
    public static final boolean showRatingFlag = !releaseBuild;

    /**
     * Writes the current settings, together with a few fixed values,
     * into ApiConfig. Call it before the API is used.
     */
    public static void applyToApi() {
        // Values are copied at call time. A setting changed after this call reaches ApiConfig only
        // when this method runs again.
        ApiConfig.isRelease = releaseBuild;
        // This copies showTips, not !releaseBuild, so setting releaseBuild at run time does
        // not change ApiConfig.debugLog.
        ApiConfig.debugLog = showTips;
        ApiConfig.authorName = defaultName;
        // These fixed values overwrite ApiConfig on every call, whatever the AppConfig fields
        // hold. For example, soundOn is set to true even when soundEnabled is false.
        ApiConfig.waveformName = "TENS";
        ApiConfig.useDeviceType = true;
        ApiConfig.modeLow = 1;
        ApiConfig.modeMid = 2;
        ApiConfig.modeHigh = 3;
        ApiConfig.autoStart = true;
        ApiConfig.demoMode = false;
        ApiConfig.soundOn = true;
        ApiConfig.trialMode = false;
        ApiConfig.keyExtra = "F_EX";
        ApiConfig.sessionValid = sessionValid;
        ApiConfig.proxyEnabled = proxyEnabled;
        ApiConfig.disableAds = disableAds;
        ApiConfig.configLevel = configLevel;
        ApiConfig.appUrl = appUrl;
        ApiConfig.appName = appName;
    }
}
