/*
 * Keeps app settings, and per-device cookie and sub-device records, in one private
 * SharedPreferences file named "SETTING". loadSettings must run before any other method, because
 * every method reads or writes through the static prefs it opens. Plain settings are read once
 * into public static fields, and each setter commits the new value and then updates its field.
 * Cookies live under keys built from a foreground or background prefix, a device index, an
 * optional sub-device index and the cookie key. Beside them, an "_"-terminated key list for each
 * device or sub-device lets the clear methods find every stored cookie.
 */
package com.syvimex.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvimex.OHA.logging.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingStore {
    // Separators used in the stored sub-device list: model name and soft url, then record end
    public static final String fieldSeparator = String.valueOf((char) 3);
    public static final String recordSeparator = String.valueOf((char) 4);
    /**
     * Null until loadSettings opens it; every other method dereferences it without a check.
     */
    private static SharedPreferences prefs;
    /**
     * Prefix for foreground cookie values, e.g. cookie "sid" on device 0 is stored under
     * "strCookie_flag_0_sid".
     */
    static String cookieFlagKey = "strCookie_flag";
    /**
     * Prefix for the foreground key list, kept per device as "strCookieKey_list_<ohaIndex>" and
     * per sub-device with a further "_<subIndex>".
     */
    static String cookieKeyListKey = "strCookieKey_list";
    /**
     * Background counterpart of cookieFlagKey; the isBg flag on each cookie method picks between
     * the two.
     */
    static String cookieFlagBgKey = "strCookie_flag_bg";
    static String cookieKeyListBgKey = "strCookieKey_list_bg";
    /**
     * Per-device list of model/soft-url records, stored as "SubDevList_<ohaIndex>"; a record's
     * position in it is the sub-device index used in cookie keys.
     */
    static String subDevListKey = "SubDevList";
    static String ohaConfigPrefix = "OhaConfig_";
    static String urlCacheSavePrefix = "UrlCacheSave_";

    /**
     * Cached copies of stored settings, filled by loadSettings and kept in step by the matching
     * setters.
     */
    public static boolean initialized;
    public static boolean alertMsgShow;
    public static boolean hideOpenAlert;
    /**
     * -1 when no destroy time has been stored.
     */
    public static Long destroyTime;
    public static int prevMinCounter;
    public static int prevSecCounter;
    public static int intensity;
    public static int frequency;
    public static int pulseWidth;
    public static int hour;
    public static int minute;
    public static int second;
    public static boolean burnChkMsgShow;
    public static boolean testUrlApp;
    public static boolean initUiFail;
    public static String apiUiIntegratedVersion;
    public static String ohaCtrlOption;

    /**
     * Returns the 0-based position of the model/soft-url pair in this device's sub-device list. If
     * the pair is absent, it is registered and its position, the last one, is returned.
     */
    public static int findOrAddSubDevIndex(int ohaIndex, String strSubDevModelName, String strSubDevSoftUrl) {

        // A stored list such as "m1<field>u1<rec>m2<field>u2<rec>" splits into two records,
        // because String.split drops the trailing empty string. An empty stored value yields one
        // empty string, which the next check catches.
        String[] strSubDevList = prefs.getString(subDevListKey + "_" + ohaIndex, "").split(recordSeparator);

        if (strSubDevList == null || strSubDevList[0].isEmpty())
            return registerSubDevice(ohaIndex, strSubDevModelName, strSubDevSoftUrl) - 1;

        // The loop index equals the record's position in stored order, and registerSubDevice only
        // ever appends, so positions stay stable.
        for (int i = 0; i < strSubDevList.length; i++)
            if (strSubDevList[i].split(fieldSeparator)[0].equals(strSubDevModelName) && strSubDevList[i].split(fieldSeparator)[1].equals(strSubDevSoftUrl))
                return i;

        // registerSubDevice returns the record count after appending, so subtracting 1 gives the
        // new pair's position, e.g. two records stored, a third added, 3 - 1 = 2.
        return registerSubDevice(ohaIndex, strSubDevModelName, strSubDevSoftUrl) - 1;
    }

    /**
     * Returns the literal string "null", not a Java null, when nothing is stored under the key.
     */
    public static String getCookie(boolean isBg, int ohaIndex, String strCookieKey) {
        if (isBg) {
            String cookieStr = prefs.getString(cookieFlagBgKey + "_" + ohaIndex + "_" + strCookieKey, "null");
            if (AppConfig.showTips)
                Log.d("TAG", String.format("GetstrCookie (key=%s): %s", strCookieKey, cookieStr));
            return cookieStr;
        }

        String cookieStr = prefs.getString(cookieFlagKey + "_" + ohaIndex + "_" + strCookieKey, "null");
        if (AppConfig.showTips)
            Log.d("TAG", String.format("GetstrCookie (key=%s): %s", strCookieKey, cookieStr));
        return cookieStr;
    }

    public static String getSubDevCookie(boolean isBg, int ohaIndex, String strCookieKey, String strSubDevModelName, String strSubDevSoftUrl) {
        // When either sub-device field is null, the device-level cookie is read instead.
        if ((strSubDevModelName == null) || (strSubDevSoftUrl == null)) {
            if (AppConfig.showTips)
                Log.d("TAG", String.format("GetstrCookie (key=%s) ", strCookieKey)
                        + ";strSubDevModelName=" + strSubDevModelName + ";strSubDevSoftUrl=" + strSubDevSoftUrl);
            return getCookie(isBg, ohaIndex, strCookieKey);
        }
        if (isBg) {
            // Looking up the index registers the pair if it is absent, so even a read can add a
            // sub-device record.
            int subDevIndex = findOrAddSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);
            // Key example: background cookie "sid" for sub-device 1 of device 0 is
            // "strCookie_flag_bg_0_1_sid".
            String cookieStr = prefs.getString(cookieFlagBgKey + "_" + ohaIndex + "_" + subDevIndex + "_" + strCookieKey, "null");
            if (AppConfig.showTips)
                Log.d("TAG", String.format("GetstrCookie sub (key=%s): %s", strCookieKey, cookieStr));
            return cookieStr;
        }

        int subDevIndex = findOrAddSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);
        String cookieStr = prefs.getString(cookieFlagKey + "_" + ohaIndex + "_" + subDevIndex + "_" + strCookieKey, "null");
        if (AppConfig.showTips)
            Log.d("TAG", String.format("GetstrCookie sub (key=%s): %s", strCookieKey, cookieStr));
        return cookieStr;
    }

    /**
     * Like the other setters, commits synchronously before updating the cached field, so the field
     * never holds a value that was not written.
     */
    public static void setPrevMinCounter(int prevMinCounter) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PrevMinCntr", prevMinCounter);
        editor.commit();
        SettingStore.prevMinCounter = prevMinCounter;
    }

    public static void loadSettings(Context context) {
        // The null check makes later calls no-ops, so the cached fields are read from storage once
        // per process and context is used only on the first call.
        if (prefs == null) {
            prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
            initialized = prefs.getBoolean("Initialized", false);
            alertMsgShow = prefs.getBoolean("AlertMsgShow", false);
            hideOpenAlert = prefs.getBoolean("HideOpenAlert", false);
            destroyTime = prefs.getLong("DestroyTime", -1);
            prevMinCounter = prefs.getInt("PrevMinCntr", 0);
            prevSecCounter = prefs.getInt("PrevSecCntr", 0);
            intensity = prefs.getInt("intensity", 6);
            frequency = prefs.getInt("Frequency", 4);
            pulseWidth = prefs.getInt("pulsewidth", 4);
            hour = prefs.getInt("hour", 0);
            minute = prefs.getInt("min", 20);
            second = prefs.getInt("sec", 0);
            burnChkMsgShow = prefs.getBoolean("mbIsBurnChkMsgShow", true);
            // When no value is stored, the default comes from AppConfig.testMode.
            testUrlApp = prefs.getBoolean("mbIsTestUrlApp", AppConfig.testMode);
            initUiFail = prefs.getBoolean("mbIsInitUiFail", false);
            // Reads the option stored under an empty key, i.e. the value written by
            // setOhaCtrlOption("").
            ohaCtrlOption = prefs.getString("mstrOhaCtrlOption_", "");
            apiUiIntegratedVersion = prefs.getString("mstrApiUiIntegratedVersion", "");
        }
    }

    public static void setDestroyTime(Long destroyTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("DestroyTime", destroyTime);
        editor.commit();
        SettingStore.destroyTime = destroyTime;
    }

    /**
     * Only the stored value changes; the cached ohaCtrlOption field keeps what loadSettings read,
     * so other keys are read back through getOhaCtrlOption.
     */
    public static void setOhaCtrlOption(String key, String ohaCtrlOption) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mstrOhaCtrlOption_" + key, ohaCtrlOption);
        editor.commit();
        if (AppConfig.showTips)
            Log.d("TAG", "setIsInitProUiFail: " + ohaCtrlOption);
    }

    public static void setInitialized(boolean initialized) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Initialized", initialized);
        editor.commit();
        SettingStore.initialized = initialized;
    }

    /**
     * The keys a stored key list may hold. Splitting on "_" cuts keys that contain "_", so every
     * run of adjacent pieces is also given as a key.
     */
    private static List<String> storedCookieKeys(String keyList) {
        // The -1 limit keeps the trailing empty piece. For "sid_tok_" the pieces are "sid", "tok"
        // and "", giving the 6 candidates "sid", "sid_tok", "sid_tok_", "tok", "tok_" and "".
        // Candidates that were never stored are simply removed as absent keys.
        String[] pieces = keyList.split("_", -1);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < pieces.length; i++) {
            String key = pieces[i];
            keys.add(key);
            for (int j = i + 1; j < pieces.length; j++) {
                key += "_" + pieces[j];
                keys.add(key);
            }
        }
        return keys;
    }

    public static void clearCookieKeys(boolean isBg, int ohaIndex) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;

        // Sub-device lists are cleared first, in the same foreground or background set as the
        // device list.
        clearSubDevCookieKeys(isBg, ohaIndex);
        {
            // The key list is each key followed by "_", e.g. adding "sid" then "tok" gives
            // "sid_tok_".
            for (String key : storedCookieKeys(prefs.getString(keyname + "_" + ohaIndex, "")))
                removeCookie(isBg, ohaIndex, key);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(keyname + "_" + ohaIndex);
            editor.commit();
        }
    }

    public static boolean setOhaConfig(int ohaIndex, String strOhaConfig) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ohaConfigPrefix + ohaIndex, strOhaConfig);
        if (AppConfig.showTips)
            Log.d("TAG", "AddOhaConfig (ohaindex" + ohaIndex + ")strOhaConfig=" + strOhaConfig);
        // Returns commit's result, so false means the config was not written.
        return editor.commit();
    }

    public static boolean setUrlCacheSaveFlag(String strUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is stored under the exact string given. getUrlCacheSaveFlag looks up a
        // normalized form, so it finds only flags set with that form.
        editor.putBoolean(urlCacheSavePrefix + strUrl, true);
        if (AppConfig.showTips)
            Log.d("TAG", "AddUrlCacheSaveFlag : " + strUrl);
        return editor.commit();
    }

    public static boolean removeSubDevCookie(boolean isBg, int ohaIndex, int subIndex, String strCookieKey) {
        if (isBg) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(cookieFlagBgKey + "_" + ohaIndex + "_" + subIndex + "_" + strCookieKey);
            // removeSubDevCookieKey commits its own editor before this one commits, so the
            // key-list change and the value removal are two separate writes.
            removeSubDevCookieKey(isBg, ohaIndex, subIndex, strCookieKey);
            return editor.commit();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(cookieFlagKey + "_" + ohaIndex + "_" + subIndex + "_" + strCookieKey);
        removeSubDevCookieKey(isBg, ohaIndex, subIndex, strCookieKey);
        return editor.commit();
    }

    public static boolean addSubDevCookie(boolean isBg, int ohaIndex, int subIndex, String strCookieKey, String strCookieValue) {
        if (isBg) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(cookieFlagBgKey + "_" + ohaIndex + "_" + subIndex + "_" + strCookieKey, strCookieValue);
            if (AppConfig.showTips)
                Log.d("TAG", String.format("AddCookie subdev (key=%s): %s ,subindex=" + subIndex, (strCookieKey), (strCookieValue)));
            // The key list is updated and committed before the value itself is committed below.
            addSubDevCookieKey(isBg, ohaIndex, subIndex, strCookieKey);
            return editor.commit();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cookieFlagKey + "_" + ohaIndex + "_" + subIndex + "_" + strCookieKey, strCookieValue);
        if (AppConfig.showTips)
            Log.d("TAG", String.format("AddCookie subdev (key=%s): %s ,subindex=" + subIndex, (strCookieKey), (strCookieValue)));
        addSubDevCookieKey(isBg, ohaIndex, subIndex, strCookieKey);
        return editor.commit();
    }

    public static boolean addCookie(boolean isBg, int ohaIndex, String strCookieKey, String strCookieValue) {
        if (isBg) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(cookieFlagBgKey + "_" + ohaIndex + "_" + strCookieKey, strCookieValue);
            if (AppConfig.showTips)
                Log.d("TAG", String.format("AddCookie (key=%s): %s", (strCookieKey), (strCookieValue)));
            // Records the key in the device's list so that clearCookieKeys can later find and
            // remove this value.
            addCookieKey(isBg, ohaIndex, strCookieKey);
            return editor.commit();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cookieFlagKey + "_" + ohaIndex + "_" + strCookieKey, strCookieValue);
        if (AppConfig.showTips)
            Log.d("TAG", String.format("AddCookie (key=%s): %s", (strCookieKey), (strCookieValue)));
        addCookieKey(isBg, ohaIndex, strCookieKey);
        return editor.commit();
    }

    public static boolean addSubDevCookieOrDefault(boolean isBg, int ohaIndex, String strCookieKey, String strCookieValue, String strSubDevModelName, String strSubDevSoftUrl) {
        if ((strSubDevModelName == null) || (strSubDevSoftUrl == null)) {
            if (AppConfig.showTips)
                Log.d("TAG", String.format("AddCookie (key=%s): %s ", (strCookieKey), (strCookieValue))
                        + ";strSubDevModelName=" + strSubDevModelName + ";strSubDevSoftUrl=" + strSubDevSoftUrl);
            return addCookie(isBg, ohaIndex, strCookieKey, strCookieValue);
        }

        // Registers the pair if needed, so a first cookie for a new sub-device also creates its
        // record.
        int subDevIndex = findOrAddSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);

        // Both branches pass isBg through, and addSubDevCookie chooses the prefix from it.
        if (isBg) {
            return addSubDevCookie(isBg, ohaIndex, subDevIndex, strCookieKey, strCookieValue);
        }

        return addSubDevCookie(isBg, ohaIndex, subDevIndex, strCookieKey, strCookieValue);
    }

    public static int registerSubDevice(int ohaIndex, String subDevModelName, String subDevSoftUrl) {
        String subDevList = prefs.getString(subDevListKey + "_" + ohaIndex, "");
        // Matching the whole record, both separators included, means a model name that only
        // prefixes another does not count as present.
        if (subDevList.indexOf(subDevModelName + fieldSeparator + subDevSoftUrl + recordSeparator) == -1) {
            subDevList += (subDevModelName + fieldSeparator + subDevSoftUrl + recordSeparator);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(subDevListKey + "_" + ohaIndex, subDevList);
            editor.commit();
        }

        // The result is the record count. When the pair was just appended, that count is its
        // 1-based position. When it already existed, the count says nothing about its position, so
        // findOrAddSubDevIndex calls this only after its own search fails.
        String[] strSubDevList = subDevList.split(recordSeparator);

        if (strSubDevList == null)
            return -1;

        return strSubDevList.length;
    }

    public static void setPrevSecCounter(int prevSecCounter) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PrevSecCntr", prevSecCounter);
        editor.commit();
        SettingStore.prevSecCounter = prevSecCounter;
    }

    public static void setHideOpenAlert(boolean hideOpenAlert) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HideOpenAlert", hideOpenAlert);
        editor.commit();
        SettingStore.hideOpenAlert = hideOpenAlert;
    }

    public static void setAlertMsgShow(boolean alertMsgShow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AlertMsgShow", alertMsgShow);
        editor.commit();
        SettingStore.alertMsgShow = alertMsgShow;
    }

    public static void clearSubDevCookieKeys(boolean isBg, int ohaIndex) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;

        String subDevList = prefs.getString(subDevListKey + "_" + ohaIndex, "");
        String[] strSubDevList = subDevList.split(recordSeparator);
        // An empty stored list means no sub-devices, hence no sub-device key lists to clear.
        if ((subDevList.length() == 0) || (strSubDevList == null))
            return;

        if (strSubDevList.length == 0)
            return;


        // Indices 0 to n-1 match the positions findOrAddSubDevIndex hands out, so each
        // sub-device's key list is visited once.
        for (int i = 0; i < strSubDevList.length; i++) {
            for (String key : storedCookieKeys(prefs.getString(keyname + "_" + ohaIndex + "_" + i, "")))
                removeSubDevCookie(isBg, ohaIndex, i, key);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes the sub-device key list itself once its cookies are gone.
            editor.remove(keyname + "_" + ohaIndex + "_" + i);
            editor.commit();
        }
    }

    public static void addSubDevCookieKey(boolean isBg, int ohaIndex, int subIndex, String strCookieKey) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;

        String strCookieKeyList = prefs.getString(keyname + "_" + ohaIndex + "_" + subIndex, "");
        if (AppConfig.showTips)
            Log.d("TAG", "AddCookieKey sub dev cp1 (key=" + strCookieKey + "): " + strCookieKeyList + strCookieKey + "_" + ohaIndex);

        // Appends the key followed by "_" only when "key_" is not already in the list, e.g. "sid_"
        // plus "tok" gives "sid_tok_", and adding "sid" again changes nothing.
        if (strCookieKeyList.indexOf(strCookieKey + "_") == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyname + "_" + ohaIndex + "_" + subIndex, (strCookieKeyList + strCookieKey + "_"));
            editor.commit();
            if (AppConfig.showTips)
                Log.d("TAG", "AddCookieKey sub dev done(key=" + strCookieKey + "): " + strCookieKeyList + strCookieKey + "_");
        }
    }

    public static boolean getUrlCacheSaveFlag(String strUrl) {
        boolean bIsUrlCacheSaveFlag = false;
        String pathName = strUrl;

        try {
            URL url = new URL(strUrl);
            pathName = url.getPath();
            // Strips the last segment only when the path contains a dot, e.g. "/app/index.html"
            // becomes "/app/" and "/v1.2/page" becomes "/v1.2/".
            if (pathName.contains(".")) {
                pathName = pathName.substring(0, pathName.lastIndexOf("/") + 1);
            }

            URL _url = new URL(url.getProtocol(), url.getHost(), pathName);
            pathName = _url.toString();
            Logger.info("RunDevReadyBg by oha://ohaUI _newPath=" + pathName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.error("RunDevReadyBg by oha://ohaUI Exception, message=" + e.getMessage());
        }

        // Defaults to false when no flag was stored under the normalized key.
        bIsUrlCacheSaveFlag = prefs.getBoolean(urlCacheSavePrefix + pathName, false);
        if (AppConfig.showTips)
            Log.d("TAG", "GetUrlCacheSaveFlag=" + strUrl + "=" + bIsUrlCacheSaveFlag);

        return bIsUrlCacheSaveFlag;
    }

    public static void addCookieKey(boolean isBg, int ohaIndex, String strCookieKey) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;
        String strCookieKeyList = prefs.getString(keyname + "_" + ohaIndex, "");
        if (strCookieKeyList.indexOf(strCookieKey + "_") == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyname + "_" + ohaIndex, (strCookieKeyList + strCookieKey + "_"));
            editor.commit();
            if (AppConfig.showTips)
                Log.d("TAG", "AddCookieKey done(key=" + strCookieKey + "): " + strCookieKeyList + strCookieKey + "_");
        }
    }

    public static boolean removeCookie(boolean isBg, int ohaIndex, String strCookieKey) {
        // Chooses the foreground or background value prefix; the key-list call below makes the
        // same choice from isBg.
        String Sstring = cookieFlagKey;
        if (isBg)
            Sstring = cookieFlagBgKey;

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(Sstring + "_" + ohaIndex + "_" + strCookieKey);
        // Drops the key from the device's key list and commits that change before this removal
        // commits.
        removeCookieKey(isBg, ohaIndex, strCookieKey);
        return editor.commit();
    }

    public static void setIntensity(int intensity) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("intensity", intensity);
        editor.commit();
        SettingStore.intensity = intensity;
    }

    public static void setApiUiIntegratedVersion(String strApiUiIntegratedVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mstrApiUiIntegratedVersion", strApiUiIntegratedVersion);
        editor.commit();
        apiUiIntegratedVersion = strApiUiIntegratedVersion;
        if (AppConfig.showTips)
            Log.d("TAG", String.format("setApiUiIntegratedVersion: " + strApiUiIntegratedVersion));
    }

    public static void setBurnChkMsgShow(boolean isBurnChkMsgShow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsBurnChkMsgShow", isBurnChkMsgShow);
        editor.commit();
        burnChkMsgShow = isBurnChkMsgShow;
    }

    public static void removeSubDevCookieKey(boolean isBg, int ohaIndex, int subIndex, String strCookieKey) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;

        String strCookieKeyList = prefs.getString(keyname + "_" + ohaIndex + "_" + subIndex, "");
        String strReplacedCookieKeyList;
        if (AppConfig.showTips)
            Log.d("TAG", "RemoveCookieKey sub dev begin (key=" + strCookieKey + "): " + strCookieKeyList);
        if (strCookieKeyList.indexOf(strCookieKey + "_") != -1) {
            // replace drops every occurrence of "key_", e.g. removing "tok" from "sid_tok_" leaves
            // "sid_".
            strReplacedCookieKeyList = strCookieKeyList.replace(strCookieKey + "_", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyname + "_" + ohaIndex + "_" + subIndex, strReplacedCookieKeyList);
            editor.commit();
            if (AppConfig.showTips)
                Log.d("TAG", "RemoveCookieKey sub dev done(key=" + strCookieKey + "): " + strReplacedCookieKeyList);
        }
    }

    public static String getOhaCtrlOption(String key) {
        return prefs.getString("mstrOhaCtrlOption_" + key, "");
    }

    public static void removeCookieKey(boolean isBg, int ohaIndex, String strCookieKey) {
        String keyname = cookieKeyListKey;
        if (isBg)
            keyname = cookieKeyListBgKey;
        String strCookieKeyList = prefs.getString(keyname + "_" + ohaIndex, "");
        String strReplacedCookieKeyList;
        if (AppConfig.showTips)
            Log.d("TAG", "RemoveCookieKey begin (key=" + strCookieKey + "): " + strCookieKeyList);
        if (strCookieKeyList.indexOf(strCookieKey + "_") != -1) {
            // Same removal as the sub-device version, applied to the device-level list.
            strReplacedCookieKeyList = strCookieKeyList.replace(strCookieKey + "_", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyname + "_" + ohaIndex, strReplacedCookieKeyList);
            editor.commit();
            if (AppConfig.showTips)
                Log.d("TAG", "RemoveCookieKey done(key=" + strCookieKey + "): " + strReplacedCookieKeyList);
        }
    }

    public static void setFrequency(int frequency) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Frequency", frequency);
        editor.commit();
        SettingStore.frequency = frequency;
    }

    public static void setTestUrlApp(boolean isTestUrlApp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsTestUrlApp", isTestUrlApp);
        editor.commit();
        testUrlApp = isTestUrlApp;
    }

    public static void setPulseWidth(int pulsewidth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pulsewidth", pulsewidth);
        editor.commit();
        SettingStore.pulseWidth = pulsewidth;
    }

    public static void setInitUiFail(boolean isInitUiFail) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mbIsInitUiFail", isInitUiFail);
        editor.commit();
        if (AppConfig.showTips)
            Log.d("TAG", String.format((isInitUiFail ? "setIsInitProUiFail: true" : "setIsInitProUiFail: false")));
        // The cached field is updated after the commit and the log, so it matches the stored
        // value.
        initUiFail = isInitUiFail;
    }

    public static void setHour(int hour) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("hour", hour);
        editor.commit();
        SettingStore.hour = hour;
    }

    public static void setMinute(int minute) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("min", minute);
        editor.commit();
        SettingStore.minute = minute;
    }

    public static void setSecond(int second) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sec", second);
        editor.commit();
        SettingStore.second = second;
    }

    public static void clearAllCookieKeys(int ohaIndex) {
        // Clears the background set and then the foreground set, each with its sub-device lists.
        clearCookieKeys(true, ohaIndex);
        clearCookieKeys(false, ohaIndex);
    }

    public static String getOhaConfig(int ohaIndex) {
        // Like getCookie, returns the string "null" when no config is stored.
        String strOhaConfig = prefs.getString(ohaConfigPrefix + ohaIndex, "null");
        if (AppConfig.showTips)
            Log.d("TAG", "GetOhaConfig (ohaindex" + ohaIndex + ")strOhaConfig=" + strOhaConfig);
        return strOhaConfig;
    }

    public static boolean clearOhaConfig(int ohaIndex) {
        SharedPreferences.Editor editor = prefs.edit();
        if (AppConfig.showTips)
            Log.d("TAG", String.format("ClearOhaConfig (ohaindex=%d): ", ohaIndex));
        // Removes only this device's config. Cookies and sub-device records for the index are left
        // in place.
        editor.remove(ohaConfigPrefix + ohaIndex);

        // Returns commit's result, so false means the removal was not written.
        return editor.commit();
    }
}
