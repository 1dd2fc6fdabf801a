/*
 * Keeps the user's own data in a separate SQLite file: a recent-search list and three saved-item
 * lists for positions, sick entries and reflect regions. As in the manual database, open() must
 * run first to set the shared database field every method uses, and close() releases it. Rows are
 * numbered by hand in item_index: each add method stores the current maximum plus one, found by
 * scanning the whole table. Adding a search text first removes an earlier copy of it, then trims
 * the list to 20 by dropping the oldest and renumbers the rest 1..n oldest first.
 */
package com.syvimex.usermanual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * Database access layer for the items and search texts saved by the user.
 */
public class UserItemsDatabase
{
    public static final String TAG = "com.syvimex.usermanual.c";

    // # rootDir #
    protected static final File rootDir = new File(Environment.getExternalStorageDirectory(), "");

    // # exportDir #
    protected static final File exportDir = new File(Environment.getExternalStorageDirectory(), "oMassage/Export");

    protected static final File userSavedItemsDir = new File(rootDir, "UserSavedItems.db");
    /**
     * Its file name matches the one the helper passes to SQLiteOpenHelper.
     */
    public static final File userSavedItemsFile = new File(Environment.getDataDirectory() + "/data/com.dallafen.alpha/databases/UserSavedItems.db");

    private Context context = null;
    /**
     * Set by open(); close() before open() throws a NullPointerException.
     */
    private UserItemsOpenHelper helper = null;
    private SQLiteDatabase database;

    /**
     * Constructor.
     *
     * @param context
     */
    public UserItemsDatabase(Context context)
    {
        this.context = context;
    }

    /**
     * Opens the database.
     *
     * @return a reference to itself.
     */
    public UserItemsDatabase open()
    {
        // getWritableDatabase runs onCreate for a new file and onUpgrade when the stored version
        // is below the helper's version 2.
        helper = new UserItemsOpenHelper(context);
        database = helper.getWritableDatabase();
        return this; // enables chained calls
    }

    /**
     * Closes the database.
     */
    public void close()
    {
        helper.close();
    }

    /**
     * Highest item_index first; since new texts get the largest index, this lists the newest
     * search first.
     */
    public Cursor getSearchTexts() {
        return database.query(UserItemsOpenHelper.TABLE_UserSearchText, null, null, null, null, null,
                UserItemsOpenHelper.UStxt_0 + " DESC");
    }

    /**
     * Scans oldest first for the first row whose SearchText equals the argument exactly,
     * case-sensitive, then deletes by that row's item_index. Returns true when a match was found,
     * false when the text is absent. searchText must not be null, since equals is called on it.
     */
    public boolean removeSearchText(String searchText) {

        boolean result = false;
        int searchTextIndex = -1;

        Cursor cursor = getSearchTextsOrdered();
        if (cursor.moveToFirst()) {
            do {
                if(searchText.equals(cursor.getString(cursor.getColumnIndex(UserItemsOpenHelper.UStxt_1)))) {
                    searchTextIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UStxt_0));
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // -1 stays when nothing matched; real indexes start at 1, so it cannot collide with a
        // stored row.
        if(searchTextIndex!=-1) {
            database.delete(UserItemsOpenHelper.TABLE_UserSearchText,
                    UserItemsOpenHelper.UStxt_0 + "=" + searchTextIndex,
                    null);

            result = true;
        }

        return result;
    }

    /**
     * Scans every row for the largest item_index; returns 0 when the table is empty, so the first
     * text added gets 1.
     */
    public int getMaxSearchIndex() {
        int result = 0;

        Cursor cursor = getSearchTexts();
        if (cursor.moveToFirst()) {
            do {
                final int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UStxt_0));
                if (tIndex > result) {
                    result = tIndex;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    // 儲存之前要去除重覆及限制最多20筆
    public long addSearchText(String text) {

        // Removing first makes re-adding a text move it to the newest slot rather than duplicate
        // it. Example: [1 "a", 2 "b", 3 "c"] plus "a": row 1 is deleted, the maximum is 3 so "a"
        // gets 4, and trimming renumbers to [1 "b", 2 "c", 3 "a"].
        removeSearchText(text);

        ContentValues values = new ContentValues();
        // The maximum is taken after the removal, so a deleted index is not counted.
        values.put(UserItemsOpenHelper.UStxt_0, (getMaxSearchIndex() + 1));
        values.put(UserItemsOpenHelper.UStxt_1, text);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; that value is
        // passed back to the caller.
        long result = database.insert(
                UserItemsOpenHelper.TABLE_UserSearchText,
                null,
                values);

        // Trimming right after each single insert keeps the list within 20, since one insert can
        // push it past the limit by at most one row.
        trimSearchTexts();

        return result;
    }

    public Cursor getSearchTextsOrdered() {
        return database.query(UserItemsOpenHelper.TABLE_UserSearchText, null, null, null, null, null,
                UserItemsOpenHelper.UStxt_0 + " ASC");
    }

    // drops the oldest entry beyond 20 and renumbers the rest from 1
    public void trimSearchTexts() {

        // Ascending order puts the oldest entry, the smallest item_index, first.
        Cursor cursor = getSearchTextsOrdered();
        if (cursor.moveToFirst()) {
            final int countT = cursor.getCount();

            // Only one row is deleted per call, so a list that already held more than 21 rows
            // stays above 20 after one call.
            if(countT > 20) {
                int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UStxt_0));

                database.delete(UserItemsOpenHelper.TABLE_UserSearchText,
                        UserItemsOpenHelper.UStxt_0 + "=" + tIndex,
                        null);

                cursor.close();

                // Re-queried because the old cursor still lists the deleted row.
                cursor = getSearchTextsOrdered();
            }

            // With distinct positive indexes, walking in ascending order keeps i at or below each
            // tIndex, so every new number is one already vacated. Example: after deleting row 1 of
            // 21, rows 2..21 become 1..20.
            if (cursor.moveToFirst()) {
                int i=0;
                do {
                    final int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UStxt_0));

                    i++;

                    ContentValues values = new ContentValues();
                    values.put(UserItemsOpenHelper.UStxt_0, i);
                    database.update(UserItemsOpenHelper.TABLE_UserSearchText, values,
                            UserItemsOpenHelper.UStxt_0 + "=" + tIndex, null);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Sorted by press_count, which the add methods set to 0; rows with equal counts come in
     * whatever order SQLite yields.
     */
    public Cursor getSavedPositions()    {
        return database.query(UserItemsOpenHelper.TABLE_UserSavedPositions, null, null, null, null, null,
                UserItemsOpenHelper.USpos_2 + " DESC");
    }

    /**
     * Deletes by the item_index of the first row holding this code. Returns true only when delete
     * reports at least one removed row, false when the code is not saved.
     */
    public boolean removeSavedPosition(String positionInternationalCode) {

        boolean result = false;
        int savedPositionIndex = -1;

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedPositions, null,
                UserItemsOpenHelper.USpos_1 + " = ?", new String[]{String.valueOf(positionInternationalCode)}, null, null,
                UserItemsOpenHelper.USpos_2 + " DESC");

        if (cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                savedPositionIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.USpos_0));
                cursor.close();

                int deleteit = database.delete(UserItemsOpenHelper.TABLE_UserSavedPositions,
                        UserItemsOpenHelper.USpos_0 + "=" + savedPositionIndex,
                        null);

                if (deleteit > 0) result = true;
            }
        }

        return result;
    }

    /**
     * Largest item_index among saved positions, 0 when there are none; addSavedPosition adds one
     * to it.
     */
    public int getMaxPositionIndex() {
        int result = 0;

        Cursor cursor = getSavedPositions();
        if (cursor.moveToFirst()) {
            do {
                final int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.USpos_0));
                if (tIndex > result) {
                    result = tIndex;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * True when at least one saved row holds this code, false otherwise.
     */
    public boolean isPositionSaved(String positionInternationalCode) {

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedPositions, null,
                UserItemsOpenHelper.USpos_1 + " = ?", new String[]{String.valueOf(positionInternationalCode)}, null, null,
                UserItemsOpenHelper.USpos_2 + " DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * Does not check isPositionSaved, so two calls with the same code store two rows. Example:
     * with saved indexes 1 and 3, the new row gets 4 and press_count 0.
     */
    public long addSavedPosition(String positionInternationalCode) {

        ContentValues values = new ContentValues();

        values.put(UserItemsOpenHelper.USpos_0, (getMaxPositionIndex()+1));
        values.put(UserItemsOpenHelper.USpos_1, positionInternationalCode);
        values.put(UserItemsOpenHelper.USpos_2, 0);

        long result = database.insert(
                UserItemsOpenHelper.TABLE_UserSavedPositions,
                null,
                values);

        return result;
    }

    /**
     * Same maximum scan as getMaxPositionIndex, over the saved sick entries.
     */
    public int getMaxSickIndex() {
        int result = 0;

        Cursor cursor = getSavedSicks();
        if (cursor.moveToFirst()) {
            do {
                final int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UScure_0));
                if (tIndex > result) {
                    result = tIndex;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Saved sick entries ordered by press_count, which addSavedSick sets to 0.
     */
    public Cursor getSavedSicks()    {
        return database.query(UserItemsOpenHelper.TABLE_UserSavedSicks, null, null, null, null, null,
                UserItemsOpenHelper.UScure_2 + " DESC");
    }

    /**
     * Mirrors removeSavedPosition for UserSavedSicks, matching on sick_unit_id.
     */
    public boolean removeSavedSick(String sickUnitId) {

        boolean result = false;
        int savedSickIndex = -1;

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedSicks, null,
                UserItemsOpenHelper.UScure_1 + " = ?", new String[]{String.valueOf(sickUnitId)}, null, null,
                UserItemsOpenHelper.UScure_2 + " DESC");

        if (cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                savedSickIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.UScure_0));
                cursor.close();

                int deleteit = database.delete(UserItemsOpenHelper.TABLE_UserSavedSicks,
                        UserItemsOpenHelper.UScure_0 + "=" + savedSickIndex,
                        null);

                if (deleteit > 0) result = true;
            }
        }

        return result;
    }

    /**
     * True when this sick unit id has at least one saved row.
     */
    public boolean isSickSaved(String sickUnitId) {

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedSicks, null,
                UserItemsOpenHelper.UScure_1 + " = ?", new String[]{String.valueOf(sickUnitId)}, null, null,
                UserItemsOpenHelper.UScure_2 + " DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * Like addSavedPosition: next index after the current maximum, press_count 0, and no duplicate
     * check.
     */
    public long addSavedSick(String sickUnitId) {

        ContentValues values = new ContentValues();
        values.put(UserItemsOpenHelper.UScure_0, (getMaxSickIndex() + 1));
        values.put(UserItemsOpenHelper.UScure_1, sickUnitId);
        values.put(UserItemsOpenHelper.UScure_2, 0);

        long result = database.insert(
                UserItemsOpenHelper.TABLE_UserSavedSicks,
                null,
                values);

        return result;
    }

    /**
     * Same maximum scan over the saved reflect entries.
     */
    public int getMaxReflectIndex() {
        int result = 0;

        Cursor cursor = getSavedReflects();
        if (cursor.moveToFirst()) {
            do {
                final int tIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.USref_0));
                if (tIndex > result) {
                    result = tIndex;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Saved reflect entries ordered by press_count, which addSavedReflect sets to 0.
     */
    public Cursor getSavedReflects()    {
        return database.query(UserItemsOpenHelper.TABLE_UserSavedReflects, null, null, null, null, null,
                UserItemsOpenHelper.USref_2 + " DESC");
    }

    /**
     * Mirrors removeSavedPosition for UserSavedReflects, matching on reflect_unit_id.
     */
    public boolean removeSavedReflect(String reflectUnitId) {

        boolean result = false;
        int savedReflectIndex = -1;

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedReflects, null,
                UserItemsOpenHelper.USref_1 + " = ?", new String[]{String.valueOf(reflectUnitId)}, null, null,
                UserItemsOpenHelper.USref_2 + " DESC");

        if (cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                savedReflectIndex = cursor.getInt(cursor.getColumnIndex(UserItemsOpenHelper.USref_0));
                cursor.close();

                int deleteit = database.delete(UserItemsOpenHelper.TABLE_UserSavedReflects,
                        UserItemsOpenHelper.USref_0 + "=" + savedReflectIndex,
                        null);

                if (deleteit > 0) result = true;
            }
        }

        return result;
    }

    /**
     * True when this reflect unit id has at least one saved row.
     */
    public boolean isReflectSaved(String reflectUnitId) {

        Cursor cursor = database.query(UserItemsOpenHelper.TABLE_UserSavedReflects, null,
                UserItemsOpenHelper.USref_1 + " = ?", new String[]{String.valueOf(reflectUnitId)}, null, null,
                UserItemsOpenHelper.USref_2 + " DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * Next index after the current maximum, press_count 0, no duplicate check.
     */
    public long addSavedReflect(String reflectUnitId) {

        ContentValues values = new ContentValues();

        values.put(UserItemsOpenHelper.USref_0, (getMaxReflectIndex() + 1));
        values.put(UserItemsOpenHelper.USref_1, reflectUnitId);
        values.put(UserItemsOpenHelper.USref_2, 0);

        long result = database.insert(
                UserItemsOpenHelper.TABLE_UserSavedReflects,
                null,
                values);

        return result;
    }

    /**
     * Private class in charge of managing the underlying SQLite database and its table
     * schema.
     */
    private static class UserItemsOpenHelper extends SQLiteOpenHelper
    {
        public static final String TABLE_UserSearchText = "UserSearchText";

        public static final String UStxt_0 = "item_index";
        public static final String UStxt_1 = "SearchText";

        public static final String TABLE_UserSavedReflects = "UserSavedReflects";

        public static final String USref_0 = "item_index";
        public static final String USref_1 = "reflect_unit_id";
        public static final String USref_2 = "press_count";

        public static final String TABLE_UserSavedSicks = "UserSavedSicks";

        public static final String UScure_0 = "item_index";
        public static final String UScure_1 = "sick_unit_id";
        public static final String UScure_2 = "press_count";

        public static final String TABLE_UserSavedPositions = "UserSavedPositions";

        public static final String USpos_0 = "item_index";
        public static final String USpos_1 = "position_international_code";
        public static final String USpos_2 = "press_count";

        /**
         * Constructor.
         *
         * @param context
         */
        public UserItemsOpenHelper(Context context)
        {
            // Version 2 is compared with the stored version to choose between onCreate and
            // onUpgrade; the file name is fixed here rather than read from a field.
            super(context, "UserSavedItems.db", null, 2);
        }

        /**
         * Creates the tables of the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Creates all four tables, including UserSearchText, so a new file starts at version 2
            // without needing the version-1 step.
            String command = "";

            // create table UserSavedPositions
            command = "CREATE TABLE " + TABLE_UserSavedPositions + "("
                    + USpos_0 + " integer,"
                    + USpos_1 + " text ,"
                    + USpos_2 + " integer "
                    + ");";
            db.execSQL(command);

            // create table UserSavedReflects
            command = "CREATE TABLE " + TABLE_UserSavedReflects + "("
                    + USref_0 + " integer,"
                    + USref_1 + " text ,"
                    + USref_2 + " integer "
                    + ");";
            db.execSQL(command);

            // create table UserSavedSicks
            command = "CREATE TABLE " + TABLE_UserSavedSicks + "("
                    + UScure_0 + " integer,"
                    + UScure_1 + " text ,"
                    + UScure_2 + " integer "
                    + ");";
            db.execSQL(command);

            // create table UserSearchText
            command = "CREATE TABLE " + TABLE_UserSearchText + "("
                    + UStxt_0 + " integer,"
                    + UStxt_1 + " text "
                    + ");";
            db.execSQL(command);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oVersion, final int nVersion) {
            // version tracks how far the schema has been brought as each step runs.
            int version = oVersion;
            if (nVersion > oVersion) {
                db.beginTransaction();

                // The only step: version 1 lacks UserSearchText, so it is created here with the
                // same columns onCreate uses.
                if (version == 1) {
                    String command = "CREATE TABLE " + TABLE_UserSearchText + "("
                            + UStxt_0 + " integer,"
                            + UStxt_1 + " text "
                            + ");";
                    db.execSQL(command);

                    version = 2;
                }

                // Commits only when the steps reached the target version; for any other start,
                // version never matches and the transaction ends without success.
                if(version == nVersion) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                return;
            }else{
                // When the new version is not above the old one, onCreate runs on the given
                // database.
                onCreate(db);
            }

        }
    }
}
