/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors the scalar settings
 * in public static fields, so other code can read them without going to storage. loadPreferences
 * must run before any other method, because it is the only place that opens the file; until then
 * prefs is null and every getter or setter fails. Each scalar setter commits one key synchronously
 * and then assigns its mirrored field, whether or not the commit succeeded. Keyed families build
 * their key from a prefix, an underscore and a caller value, covering per-address Bluetooth state,
 * favorite pages, per-package page indexes, titles and subtitles, and per-index device URLs.
 */
package com.syvimex.oha_api.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

public class AppPreferences{

    /**
     * Opened once by loadPreferences and shared by every other method; it stays null until that
     * first call.
     */
    private static SharedPreferences prefs;

    /**
     * These mirrors hold Java defaults (false, 0, null) until loadPreferences fills them, and they
     * stay in step with storage only when changed through the matching setter; assigning a field
     * directly is never written to the file.
     */
    public static boolean sleepMode;
    public static boolean sleepModeChecked;
    public static String appVersion;
    public static int appVersionCode;
    public static boolean initialDone;
    public static boolean homePageNetLoadDone;
    public static boolean initialTermsAgreed;
    public static boolean showEndMessage;
    public static String soundName;
    public static boolean enableEndSound;
    public static boolean enableEndVibrate;
    public static boolean usbOtgHostOk;
    public static int usbOtgStatus; //0 not yet checked otg Status, 1: otg status ok, -1: otg status fail.
    public static String sentOkDeviceInfo;
    public static int lastTab;
    public static boolean haveOmassPro;
    public static int tabOmassProIndex;
    public static int homeWebViewHeight;
    public static int gridViewWidth;

    public static boolean inChina;
    public static boolean forYm;
    public static boolean autoUpdateMode;

    public static int donotUpdateVersionCode;
    public static String donotUpdateDate;
    public static String lastCheckUpdateDate;

    public static boolean initAppShowOtgErrorDialog;

    public static boolean forGmp;

    public static String lon;
    public static String lat;
    public static int batteryAlarm;
    public static int batteryTemperatureAlarm;

    //values stored under the Bluetooth address keys.
    public static String bluetoothConnectValue = "Bluetooth_connect";
    /**
     * Stored under "BluetoothAdd_<address>" keys; getBluetoothConnectState also returns it for an
     * address that was never stored.
     */
    static String bluetoothDisconnectValue = "Bluetooth_disconnect";
    /**
     * Key stem for loadPageIndexes: "strOhaIndexName1_size" holds the count and
     * "strOhaIndexName1_0", "strOhaIndexName1_1", ... hold the entries.
     */
    static String indexNamePrefix = "strOhaIndexName1";
    static String favoritePagePrefix = "FaroritePage";
    static String bluetoothAddressPrefix = "BluetoothAdd";

    //oha page index.
    static String ohaPageIndexPrefix = "OhaPageIndex";
    /**
     * Title and subtitle keys nest under the page index stem, e.g. package "p" and index 3 give
     * "OhaPageIndex_p_Title_3" and "OhaPageIndex_p_SubTitle_3".
     */
    static String pageTitlePrefix = "Title";
    static String pageSubTitlePrefix = "SubTitle";

    static String devOrgUrlPrefix = "DevOrgUrl";
    static String devLastUrlPrefix = "DevLasterUrl";

    //loads all settings once from the "omassage" preferences file.
    public static void loadPreferences(Context context) {
        // The null check turns every later call into a no-op, so the file is read into the fields
        // only once per process.
        if (prefs == null)
        {
            String file = "omassage";
            // MODE_PRIVATE keeps the file readable only by this app.
            prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);

            // Defaults apply only when a key is absent; sleep mode, end message, end sound, end
            // vibrate, OTG host ok, in-China, auto-update and the OTG error dialog all default to
            // true, so a fresh install starts with them on.
            sleepMode = prefs.getBoolean("IsSleepMode", true);
            sleepModeChecked = prefs.getBoolean("mbIsChkDoneSleepMode", false);
            appVersion = prefs.getString("mstrAppVersion", "1.0");
            appVersionCode = prefs.getInt("mnAppVersionCode", 0);
            initialDone = prefs.getBoolean("IsInitialDone", false);
            homePageNetLoadDone = prefs.getBoolean("mbIsHomePageNetLoadDone3", false);
            initialTermsAgreed = prefs.getBoolean("mbIsInitialTermsAgree", false);
            showEndMessage = prefs.getBoolean("mbIsShowEndMdssage", true);

            soundName = prefs.getString("mstrSounds", "crrect_answer3.ogg");

            enableEndSound = prefs.getBoolean("mbIsEnableEndSound", true);
            enableEndVibrate = prefs.getBoolean("mbIsEnableEndVibrate", true);
            usbOtgHostOk = prefs.getBoolean("mbIsUSB_OTG_HostOk", true);

            usbOtgStatus = prefs.getInt("mUsbOtgStatus", 0);
            // String defaults here are the literal text "null", not a Java null, so an unset value
            // reads back as that four-letter string.
            sentOkDeviceInfo = prefs.getString("mStrSentOkDeviceInfo", "null");

            lastTab = prefs.getInt("mnLastTab", 0);
            // -1 marks this tab index as unset, unlike the other int settings, which default to 0.
            tabOmassProIndex = prefs.getInt("mnTabOmassProIndex", -1);
            gridViewWidth = prefs.getInt("mnGridViewWidth2", 0);
            homeWebViewHeight = prefs.getInt("nHomeWebViewHieght", 0);
            haveOmassPro = prefs.getBoolean("mbIsHaveOmassPro", false);

            inChina = prefs.getBoolean("mbIsInChina", true);
            forYm = prefs.getBoolean("bIsForYm", false);
            autoUpdateMode = prefs.getBoolean("mbIsAutoUpdateMode_ver3", true);
            donotUpdateVersionCode = prefs.getInt("mnDonotUpdateVersionCode", 0);
            donotUpdateDate = prefs.getString("mStrDonotUpdateDate", "null");
            lastCheckUpdateDate = prefs.getString("mStrLastCheckUpdateDate", "null");
            initAppShowOtgErrorDialog = prefs.getBoolean("mbIsInitAppShowOtgErrorDlog", true);

            forGmp = prefs.getBoolean("mbIsForGmp", false);

            lon = prefs.getString("mStrLON", "0");
            lat = prefs.getString("mStrLAT", "0");
            batteryAlarm = prefs.getInt("mnBatteryAlarm", 20);
            batteryTemperatureAlarm = prefs.getInt("mnBatteryTemperatureAlarm", 50);
        }
    }

    /**
     * Rebuilds an int array from string entries: it reads the count, then each
     * "strOhaIndexName1_i" string, and parses it as decimal. A missing size gives an empty array;
     * every entry below the count must hold a decimal integer string or Integer.parseInt throws
     * NumberFormatException. Example: size 2 with entries "5" and "7" returns {5, 7}.
     */
    public static int[] loadPageIndexes() {
        int size = prefs.getInt(indexNamePrefix + "_size", 0);
        String array[] = new String[size];
        int[] nArray = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = prefs.getString(indexNamePrefix + "_" + i, null);
            nArray[i] = Integer.parseInt(array[i]);
            if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (load): " + indexNamePrefix + "_" + i + ":" + nArray[i]);
        }
        return nArray;
    }

    public static void setAppVersion(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mstrAppVersion", value);
        // commit writes synchronously and returns whether it succeeded; the scalar setters ignore
        // that result and assign the field below either way.
        editor.commit();

        appVersion = value;
    }

    public static void setSleepMode(boolean bvalue)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsSleepMode", bvalue);
        editor.commit();

        sleepMode = bvalue;
    }

    public static void setSoundName(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mstrSounds", value);
        editor.commit();

        soundName = value;
    }

    public static void setSleepModeChecked(boolean bvalue)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsChkDoneSleepMode", bvalue);
        editor.commit();

        sleepModeChecked = bvalue;
    }

    public static void setHaveOmassPro(boolean bvalue) {
        // While ApiConfig.isRunning is true the call is dropped: neither the stored value nor
        // haveOmassPro changes.
        if(ApiConfig.isRunning) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsHaveOmassPro", bvalue);
        editor.commit();

        haveOmassPro = bvalue;
    }

    public static void setTabOmassProIndex(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mnTabOmassProIndex", value);
        editor.commit();

        tabOmassProIndex = value;
    }

    public static void setInChina(boolean bvalue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsInChina", bvalue);
        editor.commit();

        inChina = bvalue;
    }

    public static void setForYm(boolean bvalue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bIsForYm", bvalue);
        editor.commit();

        forYm = bvalue;
    }

    public static void setAutoUpdateMode(boolean bvalue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsAutoUpdateMode_ver3", bvalue);
        editor.commit();

        autoUpdateMode = bvalue;
    }

    public static void setDonotUpdateVersionCode(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mnDonotUpdateVersionCode", value);
        editor.commit();

        donotUpdateVersionCode = value;
    }

    public static void setDonotUpdateDate(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mStrDonotUpdateDate", value);
        editor.commit();

        donotUpdateDate = value;
    }

    public static void setLastCheckUpdateDate(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mStrLastCheckUpdateDate", value);
        editor.commit();

        lastCheckUpdateDate = value;
    }

    public static void setInitAppShowOtgErrorDialog(boolean bvalue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsInitAppShowOtgErrorDlog", bvalue);
        editor.commit();

        initAppShowOtgErrorDialog = bvalue;
    }

    public static void setForGmp(boolean bvalue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsForGmp", bvalue);
        editor.commit();

        forGmp = bvalue;
    }

    public static void setAppVersionCode(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mnAppVersionCode", value);
        editor.commit();

        appVersionCode = value;
    }

    public static void setLon(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mStrLON", value);
        editor.commit();

        lon = value;
    }

    public static void setLat(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mStrLAT", value);
        editor.commit();

        lat = value;
    }

    /**
     * Returns whether the commit succeeded; the value is not mirrored in any field, so it is only
     * read back through getDevOrgUrl with the same index.
     */
    public static boolean setDevOrgUrl(int index, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        String key = String.format("%s_%d", devOrgUrlPrefix, index);    // ie, "DevOrgUrl_0", "DevOrgUrl_1", ...
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Same pattern as setDevOrgUrl under its own prefix, so the two URLs for one index are
     * separate entries.
     */
    public static boolean setDevLastUrl(int index, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        String key = String.format("%s_%d", devLastUrlPrefix, index);    // ie, "DevLasterUrl_0", "DevLasterUrl_1", ...
        editor.putString(key, value);
        return editor.commit();
    }

    public static void setInitialTermsAgreed(boolean bvalue)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsInitialTermsAgree", bvalue);
        editor.commit();

        initialTermsAgreed = bvalue;
    }

    public static void setHomePageNetLoadDone(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsHomePageNetLoadDone3", value);
        editor.commit();

        homePageNetLoadDone = value;
    }

    public static void setInitialDone(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsInitialDone", value);
        editor.commit();

        initialDone = value;
    }

    public static void setShowEndMessage(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsShowEndMdssage", value);
        editor.commit();

        showEndMessage = value;
    }

    public static void setEnableEndSound(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsEnableEndSound", value);
        editor.commit();

        enableEndSound = value;
    }

    public static void setEnableEndVibrate(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsEnableEndVibrate", value);
        editor.commit();

        enableEndVibrate = value;
    }

    /**
     * Writes the boolean and the tri-state status in a single commit, so the status becomes 1 for
     * true and -1 for false; the 0 "not checked" state lasts only until the first call.
     */
    public static void setUsbOtgHostOk(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsUSB_OTG_HostOk", value);

        usbOtgStatus = value ? 1:-1;
        editor.putInt("mUsbOtgStatus", usbOtgStatus);
        editor.commit();


        usbOtgHostOk = value;
    }

    public static void setSentOkDeviceInfo(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mStrSentOkDeviceInfo", value);
        editor.commit();

        sentOkDeviceInfo = value;
    }

    /**
     * An index that was never written returns the text "null".
     */
    public static String getDevOrgUrl(int index) {
        String key = String.format("%s_%d", devOrgUrlPrefix, index);
        String state = prefs.getString(key, "null");
        return state;
    }


    /**
     * Reads the key written by setDevLastUrl; unset indexes also give "null".
     */
    public static String getDevLastUrl(int index) {
        String key = String.format("%s_%d", devLastUrlPrefix, index);
        String state = prefs.getString(key, "null");
        return state;
    }

    //local sharedpreferences setting ---- Bluetooth state
    public static boolean setBluetoothConnectState(String address, boolean state)
    {
        SharedPreferences.Editor editor = prefs.edit();
        String value = "null";

        // Both branches build the same "BluetoothAdd_<address>" key and differ only in the stored
        // text, so a later call for the same address overwrites the earlier state.
        if(state == true) {
            value = bluetoothAddressPrefix + "_" + address;
            editor.putString(value, bluetoothConnectValue);
        }
        else {
            value = bluetoothAddressPrefix + "_" + address;
            editor.putString(value, bluetoothDisconnectValue);
        }

        return editor.commit();
    }

    //local sharedpreferences call ---- Bluetooth state
    public static String getBluetoothConnectState(String address)
    {
        String packageName = bluetoothAddressPrefix + "_" + address;
        // Defaulting to the disconnect text means an address with no stored entry reads as
        // disconnected.
        String state = prefs.getString(packageName, bluetoothDisconnectValue);

        return state;
    }

    //local sharedpreferences setting ---- Favorite page
    public static boolean saveFavoritePage(String index, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();

        // Key is "FaroritePage_" + index, the same one getFavoritePage reads; saving again under
        // an index overwrites it.
        editor.putString(favoritePagePrefix + "_" + index, value);
        return editor.commit();
    }

    //local sharedpreferences call
    public static String getFavoritePage(String index)
    {
        String packageName = favoritePagePrefix + "_" + index;

        // An index with nothing saved returns the text "null".
        String state = prefs.getString(packageName, "null");
        return state;
    }

    public static boolean setPageIndex(String packagename, int nIndex, int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Key is "OhaPageIndex_<package>_<nIndex>", e.g. package "p" and index 2 give
        // "OhaPageIndex_p_2".
        editor.putInt(ohaPageIndexPrefix + "_" + packagename + "_" + String.format("%d", nIndex), value);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (save): " + packagename + "_" + String.format("%d", nIndex) + ":" + value);
        return editor.commit();
    }

    public static boolean setPageSubTitle(String packagename, int nIndex, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Subtitles use their own key segment, so they never overwrite the int stored by
        // setPageIndex for the same package and index.
        editor.putString(ohaPageIndexPrefix + "_" + packagename + "_" + pageSubTitlePrefix + "_" + String.format("%d", nIndex), value);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (save): " + packagename + "_" + value + "_" + String.format("%d", nIndex) + ":" + value);
        return editor.commit();
    }

    public static int getPageIndex(String packagename, int nIndex)
    {
        // Returns -1 when no index was saved for this package and slot.
        int value = prefs.getInt(ohaPageIndexPrefix + "_" + packagename + "_" + String.format("%d", nIndex), -1);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (get): " + packagename + "_" + String.format("%d", nIndex) + ":" + value);
        return value;
    }

    public static String getPageSubTitle(String packagename, int nIndex)
    {
        // Reads the key written by setPageSubTitle; unset slots give the text "null".
        String value = prefs.getString(ohaPageIndexPrefix + "_" + packagename + "_" + pageSubTitlePrefix + "_" + String.format("%d", nIndex), "null");
        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (get): " + packagename + "_" + String.format("%d", nIndex) + ":" + value);

        return value;
    }

    public static boolean setPageTitle(String packagename, int nIndex, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Same layout as setPageSubTitle with the Title segment, e.g. "OhaPageIndex_p_Title_2".
        editor.putString(ohaPageIndexPrefix + "_" + packagename + "_" + pageTitlePrefix + "_" + String.format("%d", nIndex), value);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (save): " + packagename + "_" + value + "_"  + String.format("%d", nIndex) + ":" + value);
        return editor.commit();
    }

    public static String getPageTitle(String packagename, int nIndex)
    {
        // Unset titles read as the text "null".
        String value = prefs.getString(ohaPageIndexPrefix + "_" + packagename + "_"  + pageTitlePrefix + "_" + String.format("%d", nIndex), "null");
        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (get): " + packagename + "_" + String.format("%d", nIndex) + ":" + value);

        return value;
    }

    public static int getPageIndex2(String packagename, String sesion, int nIndex)
    {
        // The session sits between package and index, e.g. package "p", session "s" and index 2
        // give "OhaPageIndex_p_s_2"; -1 when unset.
        int value = prefs.getInt(ohaPageIndexPrefix + "_" + packagename + "_" + sesion + "_" + String.format("%d", nIndex), -1);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (get): " + packagename + "_" + sesion + "_" + String.format("%d", nIndex) + ":" + value);
        return value;
    }

    //saves the index both without and with the session in the key.
    public static boolean setPageIndex2(String packagename, String sesion, int nIndex, int value)
    {
        // Stores the same value under the session-free key first, so getPageIndex(packagename,
        // nIndex) sees the latest value whichever session wrote it. That call commits separately
        // and its result is discarded; the return value reflects only the second commit.
        setPageIndex(packagename, nIndex, value);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(ohaPageIndexPrefix + "_" + packagename + "_" + sesion + "_" + String.format("%d", nIndex), value);

        if(ApiConfig.debugLog) Log.d("TAG", "oha_page_index (save): " + packagename + "_" + sesion + "_" + String.format("%d", nIndex) + ":" + value);
        return editor.commit();
    }

}
