/*
 * Lets the user pick an app language in a dialog, stores the choice as an integer key in private
 * preferences, applies the matching Locale to the app resources and restarts the Home activity.
 * Building an instance opens a single-choice list preselected from the stored key. Choosing an
 * item turns the list position into a key, closes the list and asks for confirmation. On
 * confirmation the key is saved and applied, Home is finished, and a background thread waits for
 * it to be destroyed before starting its intent again. The static helpers read the same
 * "TENS_Lang"/"TENS_LangKey" entry without an instance, and keys 0–4 and 6 are the ones the picker
 * writes.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;

import java.util.Locale;

/**
 * Lightweight runtime language switcher supporting languages:
 * - phone settings
 * - English
 * - 中国（简体）
 * - 中國（繁體）
 * - 한국어
 * - 日本語
 */
public class LanguageSettings
{
    /**
     * Must be the Home activity, because the confirmation handler casts it to Home to finish and
     * restart it.
     */
    private Context context;
    private Resources resources;
    private AlertDialog dialog;
    /**
     * Holds a stored key (0–4 or 6), not a list position; it is set by the picker and read by the
     * confirmation handler.
     */
    private int selectedLanguage = 0;

    private SharedPreferences prefs;
    /**
     * One editor is reused for every save.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Opening the picker is a side effect of construction, so creating the object is enough to
     * show the dialog.
     */
    public LanguageSettings(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        resources = context.getResources();
        showLanguagePicker(context);
    }

    /**
     * Keys 1–4 and 6 map to fixed locales; key 0 and any other value fall back to the current
     * configuration's locale. Only the country part is returned, so key 4 gives "KR" and key 1
     * gives "US".
     */
    public static String getCountryCode(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
        int key = prefs.getInt("TENS_LangKey", 0);
        Locale locale;
        switch (key) {
            case 1: locale = Locale.US; break;
            case 2: locale = Locale.CHINA; break;
            case 3: locale = Locale.TAIWAN; break;
            case 4: locale = Locale.KOREA; break;
            case 6: locale = Locale.JAPAN; break;
            default: locale = c.getResources().getConfiguration().locale; break;
        }
        return locale.getCountry();
    }

    /**
     * Applies the locale for the given language key to the resources.
     */
    public static void applyLocale(Resources res, int languageKey)
    {
        // The configuration object is changed in place and then pushed back with
        // updateConfiguration. Key 0 uses the JVM default locale, key 1 uses Locale.ENGLISH with
        // no country, and the other helpers use Locale.US for that key.
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        Locale locale;
        switch (languageKey)
        {
            case 0: // keep system default
                locale = Locale.getDefault();
                break;

            case 1: // English
                locale = Locale.ENGLISH;
                break;

            case 2: // Simplified Chinese
                locale = Locale.CHINA;
                break;

            case 3: // Traditional Chinese (Taiwan-ish)
                locale = Locale.TAIWAN;
                break;

            case 4: // Korean
                locale = Locale.KOREA;
                break;

            case 6: // Japanese
                locale = Locale.JAPAN;
                break;

            default:
                // Unknown key: keep the current locale
                locale = config.locale;
                break;
        }

        config.locale = locale;
        res.updateConfiguration(config, dm);
    }

    // Map stored key → list position (list index 5 is the phone settings)
    private int toListPosition(int key)
    {
        // This is the inverse of the picker's position-to-key switch. For example, key 6 gives
        // position 4, and key 5 or any unknown key gives position 0.
        switch (key)
        {
            case 0: return 5; // keep phone settings
            case 1: return 0; // English
            case 2: return 1; // Simplified Chinese
            case 3: return 2; // Traditional Chinese
            case 4: return 3; // Korean
            case 6: return 4; // Japanese
            default: return 0;
        }
    }

    /**
     * Builds a "language-country" tag from the stored key: key 2 gives "zh-CN" and key 1 gives
     * "en-US". Key 0, key 5 and unknown keys use the current configuration locale for both parts.
     */
    public static String getLocaleTag(Context context)
    {
        SharedPreferences prefs2 = context.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
        int code = prefs2.getInt("TENS_LangKey", 0);

        String languageCode = "";
        Locale locale;
        switch (code)
        {
            case 1: // English
                languageCode = Locale.US.getCountry();
                locale = Locale.US;
                break;

            case 2: // Simplified Chinese
                languageCode = Locale.CHINA.getCountry();
                locale = Locale.CHINA;
                break;

            case 3: // Traditional Chinese (Taiwan-ish)
                languageCode = Locale.TAIWAN.getCountry();
                locale = Locale.TAIWAN;
                break;

            case 4: // Korean
                languageCode = Locale.KOREA.getCountry();
                locale = Locale.KOREA;
                break;

            case 5: // keep system default
                languageCode = context.getResources().getConfiguration().locale.getCountry();
                locale = context.getResources().getConfiguration().locale;
                break;

            case 6: // Japanese
                languageCode = Locale.JAPAN.getCountry();
                locale = Locale.JAPAN;
                break;

            case 0: //  phone settings
            default:
                languageCode = context.getResources().getConfiguration().locale.getCountry();
                locale = context.getResources().getConfiguration().locale;
                break;
        }

        return locale.getLanguage() + "-" + languageCode;
    }

    /**
     * The dialog cannot be cancelled, so the user must press yes or back. Back only closes it,
     * because the picker is already dismissed.
     */
    private void confirmLanguageChange()
    {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setIcon(R.drawable.error)
                .setTitle(context.getString(R.string.LangSetTitle))
                .setMessage(context.getString(R.string.LangSetMsg))
                .setPositiveButton(context.getString(R.string.yesMsg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The key is saved first so that applySavedLocale reads the new value.
                        // applyLocale then applies the same key again to the same resources.
                        saveLanguage(selectedLanguage);
                        applySavedLocale();
                        applyLocale(resources, selectedLanguage);

                        ((Home) context).getIntent();
                        ((Home) context).finish();

                        // Wait for the activity to close, then restart it
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Counts polls so that the wait is bounded.
                                int ii = 0;
                                // Polls Home's isDestroyed flag every 100 ms, up to 50 times
                                // (about 5 seconds). After that limit the restart goes ahead
                                // anyway.
                                while ( !((Home) context).isDestroyed && ii < 50)
                                {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    ii++;
                                    Log.d("TEST", "CLOSE APP : " + ii );
                                }

                                // Reuses the finished activity's intent so the same activity
                                // starts again and builds its views under the new locale.
                                Intent intent = ((Home) context).getIntent();
                                context.startActivity(intent);
                            }
                        }).start();
                    }


                })
                .setNegativeButton(context.getString(R.string.backMsg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create().show();
    }

    private void showLanguagePicker(Context context)
    {
        // The array order must match the switch below and toListPosition. Positions 0–4 are the
        // languages, and any other position means phone settings.
        final String[] loc_array = resources.getStringArray(R.array.Language_array);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.change_language));
        // The stored key is turned back into a list position so that the current choice appears
        // checked.
        builder.setSingleChoiceItems(loc_array, toListPosition(getSavedLanguage()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item)
            {
                // The switch translates the list position into a stored key. Japanese is stored as
                // 6 and phone settings as 0, so key 5 is never written here.
                switch (item)
                {
                    case 0: // en-US
                        selectedLanguage = 1;
                        break;

                    case 1: // zh-CN
                        selectedLanguage = 2;
                        break;

                    case 2: // zh-TW
                        selectedLanguage = 3;
                        break;

                    case 3: // ko
                        selectedLanguage = 4;
                        break;

                    case 4: // jp
                        selectedLanguage = 6;
                        break;

                    default: // sys-phone
                        selectedLanguage = 0;
                }

                // The choice takes effect only if the user confirms it; closing the picker alone
                // saves nothing.
                confirmLanguageChange();

                LanguageSettings.this.dialog.dismiss();
            }
        });

        // The dialog is kept in a field so the item listener can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    public int getSavedLanguage()
    {
        return prefs.getInt("TENS_LangKey", 0);
    }

    public void saveLanguage(int key)
    {
        prefsEditor.putInt("TENS_LangKey", key);
        // commit writes synchronously, so the key is stored before the activity is restarted.
        prefsEditor.commit();
    }

    public void applySavedLocale()
    {
        // Reads the key back from preferences rather than using selectedLanguage.
        int langKey = getSavedLanguage();
        applyLocale(resources, langKey);
    }
}
