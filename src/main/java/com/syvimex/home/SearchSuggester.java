package com.syvimex.home;

import android.content.Context;
import android.database.Cursor;

import com.dallafen.alpha.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SearchSuggester builds the list of suggestions for the main search box.
 * It combines the search-engine entries, entries of the local user-manual
 * database and the search history, and returns them as an Object[] for
 * use with an ArrayAdapter.
 */
public class SearchSuggester {

    /** Context for resource access; must be the Home activity. */
    Context context;

    /** Accumulated suggestion strings. Cleared on every call. */
    public ArrayList<String> searchList = new ArrayList<String>();

    /**
     * The context is cast to Home in buildSuggestions, so any other Context type throws
     * ClassCastException there.
     */
    public SearchSuggester(Context context) {
        this.context = context;
    }

    /**
     * Builds suggestions including the search-engine entries.
     *
     * @param reg  current text the user has typed
     * @param flag if true, also query the local user-manual database
     * @return Object[] for an ArrayAdapter
     */
    public Object[] suggest(String reg, boolean flag) {
        // Passing false for the third argument keeps the search-engine entries.
        return buildSuggestions(reg, flag, false);
    }

    /**
     * @param reg               input text to match against (case-insensitive substring)
     * @param includeUserManual whether to query the local user-manual database
     * @param addSearchEngines  if true, the search-engine entries are left out
     * @return Object[] containing matching suggestions
     */
    public Object[] buildSuggestions(String reg, boolean includeUserManual, boolean addSearchEngines) {
        // The list is reused across calls. toArray() below returns a new array, so arrays from
        // earlier calls are not altered.
        searchList.clear();

        context.getResources().getConfiguration();
        // The search-engine entries are not filtered by reg, so they always come first when
        // included.
        if (!addSearchEngines)
        {
        // Google first outside China, Baidu first inside
        if (!com.syvimex.OHA.utility.LanguageSettings.getCountryCode(context).equals(Locale.CHINA.getCountry()) && !com.syvimex.oha_api.bluetooth.AppPreferences.inChina) {
            searchList.add(context.getString(R.string.google_search));
            searchList.add(context.getString(R.string.baidu_search));
        } else {
            searchList.add(context.getString(R.string.baidu_search));
            searchList.add(context.getString(R.string.google_search));
        }
        }
        // Without the fragment or its database, only the search-engine entries are returned and
        // the history is skipped as well.
        if (((Home)context).userManualFragment != null && ((Home)context).userManualFragment.userManualDb != null) {
            ((Home)context).userManualFragment.reloadDb();

            // The history query below runs whether or not this flag is set.
            if (includeUserManual) {
                // Sickness names that contain the typed text and are known to the fragment.
                Cursor suggestList = ((Home)context).userManualFragment.userManualDb.getPositionsFlagOne();
                if (suggestList != null && suggestList.getCount() > 0) {
                    if (suggestList.moveToFirst()) {
                        do {
                            int sickIndex = suggestList.getColumnIndex("cure_sick");
                            String name = suggestList.getString(sickIndex);
                            // This is a case-insensitive substring match in the default locale. An
                            // empty reg matches every row, because indexOf("") is 0.
                            if (name.toLowerCase().indexOf(reg.toLowerCase()) > -1) {
                                if (((Home)context).userManualFragment.userManualDb.hasPositionForSick(name)) {
                                    // Only sickness names are de-duplicated. Position, region and
                                    // history entries can repeat.
                                    if (searchList.indexOf(name) == -1) {  // avoid duplicate suggestions
                                        searchList.add(name);
                                    }
                                }
                            }
                        } while (suggestList.moveToNext());
                        suggestList.close();
                    }
                }

                // Position names, checked by their international code.
                Cursor posList = ((Home)context).userManualFragment.userManualDb.getContents();
                if (posList != null && posList.getCount() > 0) {
                    if (posList.moveToFirst()) {
                        do {
                            int posNameIndex = posList.getColumnIndex("position_name");
                            String posName = posList.getString(posNameIndex);
                            if (posName.toLowerCase().indexOf(reg.toLowerCase()) != -1) {
                                String code = posList.getString(posList.getColumnIndex("international_code"));
                                // The name is added only if the position has valid coordinates.
                                if (((Home)context).userManualFragment.userManualDb.hasValidCoordinates(code)) {
                                    searchList.add(posName);
                                }
                            }
                        } while (posList.moveToNext());
                        posList.close();
                    }
                }

                // Reflect regions.
                Cursor reflectList = ((Home)context).userManualFragment.userManualDb.getReflectContents();
                if (reflectList != null && reflectList.getCount() > 0) {
                    if (reflectList.moveToFirst()) {
                        do {
                            String region = reflectList.getString(reflectList.getColumnIndex("reflect_region"));
                            if (region.toLowerCase().indexOf(reg.toLowerCase()) != -1) {
                                searchList.add(region);
                            }
                        } while (reflectList.moveToNext());
                        reflectList.close();
                    }
                }
            }
            // Previously submitted search texts.
            Cursor artList = ((Home)context).userManualFragment.savedItemsDb.getSearchTexts();
            if (artList != null && artList.getCount() > 0) {
                if (artList.moveToFirst()) {
                    do {
                        int name = artList.getColumnIndex("SearchText");
                        if (artList.getString(name).toLowerCase().indexOf(reg.toLowerCase()) != -1) {
                            searchList.add(artList.getString(name));
                        }
                    } while (artList.moveToNext());
                    artList.close();
                }
            }
        }
        // The order is engines, sicknesses, positions, regions, then history.
        return searchList.toArray();
    }
}
