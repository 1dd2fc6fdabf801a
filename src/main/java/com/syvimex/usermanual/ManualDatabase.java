/*
 * Wraps a SQLite file of reference tables (positions, reflect regions, sick/cure entries and two
 * link tables) behind lookup methods built on single-table queries. open() must be called first:
 * it builds the nested helper, which creates or upgrades the schema, and stores a writable handle
 * in the shared database field that every other method reads. close() releases that handle through
 * the helper. Most cursor-returning queries sort by press_count descending, so the most-pressed
 * rows come first, and the increment methods raise that count on the first matching row.
 * Single-value lookups read one column from the first matching row and return an empty string when
 * no row matches.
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
 * Database access layer for the user manual tables.
 */
public class ManualDatabase
{
    public static final String TAG = "com.syvimex.usermanual.b";

    // # rootDir #
    protected static final File rootDir = new File(Environment.getExternalStorageDirectory(), "");

    // # exportDir #
    protected static final File exportDir = new File(Environment.getExternalStorageDirectory(), "oMassage/Export");

    /**
     * Not final: the helper passes this name to SQLiteOpenHelper when it is constructed, so
     * changing it before open() changes which file is opened or created.
     */
    public static String databaseName = "UserManual_cht.db";
    protected static final File userManualFile = new File(rootDir, "UserManual.db");
    /**
     * Built from databaseName once, when the class loads, so a later change to databaseName is not
     * reflected in this path.
     */
    public static final File internalDatabaseFile = new File(Environment.getDataDirectory() + "/data/com.dallafen.alpha/databases/"+databaseName);

    private Context context = null;
    /**
     * Set by open(); null until then, so close() before open() throws a NullPointerException.
     */
    private ManualOpenHelper helper = null;
    /**
     * Also set by open(); every query and update method dereferences it, so none of them works
     * before open().
     */
    private SQLiteDatabase database;

    /**
     * Constructor.
     * 
     * @param context
     */
    public ManualDatabase(Context context)
    {
        // Only stores the context; no file is touched until open().
        this.context = context;
    }

    /**
     * Opens the database.
     * 
     * @return a reference to itself.
     */
    public ManualDatabase open()
    {
        // A new helper is built on each call; getWritableDatabase runs onCreate when the file is
        // new and onUpgrade when its stored version is lower than the helper's version 5.
        helper = new ManualOpenHelper(context);
        database = helper.getWritableDatabase();
        return this; // enables chained calls
    }

    /**
     * Closes the database.
     */
    public void close()
    {
        // Closing the helper closes the handle held in database; the field keeps its reference, so
        // queries need a fresh open() afterwards.
        helper.close();
    }

    /**
     * @return the version of the database on disk.
     */
    public int getVersion()
    {
        // Reads the schema version stored in the file, the number SQLiteOpenHelper compares with 5
        // when opening.
        return database.getVersion();
    }

    /**
     * @return true if the database version is below 5.
     */
    public boolean needsUpgrade()
    {
        // The threshold 5 is the same version the helper passes to SQLiteOpenHelper.
        return (database.getVersion() < 5);
    }

    /**
     * @param positionInternationalCode
     * @return A cursor on the positions with the given international code.
     */
    public Cursor getPositionContentByCode(String positionInternationalCode) {

        // The code is bound to the "?" placeholder rather than concatenated into the SQL;
        // String.valueOf turns a null argument into the text "null", so null matches only rows
        // holding that literal text instead of throwing.
        return database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "international_code = ?",
                new String[]{String.valueOf(positionInternationalCode)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Looks only at the most-pressed row with this code, splits its picture_coordinate on ':' into
     * points and each point on ','. A matching row makes the result true unless its second point
     * is exactly "0","0". Example: "120,45:30,60" gives true, "120,45:0,0" gives false, a single
     * point "120,45" gives true because index 1 never occurs, and no matching row gives false.
     */
    public boolean hasValidCoordinates(String positionICode) {
        boolean result = false;

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "international_code = ?",
                new String[]{String.valueOf(positionICode)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.moveToFirst()) {

            // Starts as valid once a row exists; only the second-point check below can clear it.
            result = true;

            String[] pPoints = cursor.getString(cursor.getColumnIndex("picture_coordinate")).split(":");

            if(pPoints!=null) {
                for(int i=0; i<pPoints.length; i++) {
                    String[] coordinate = pPoints[i].split(",");
                    // a second point of 0,0 counts as no coordinates
                    if(i==1) {
                        if(coordinate[0].equals("0") && coordinate[1].equals("0"))
                            result = false;
                    }
                }
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Returns position_name of the row with the highest press_count among rows with this code, or
     * "" when no row has the code.
     */
    public String getPositionNameByCode(String positionICode) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "international_code = ?",
                new String[]{String.valueOf(positionICode)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("position_name"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when at least one Position_Content row has exactly this name; the comparison is the SQL
     * "=" on text, so spelling and case must match.
     */
    public boolean hasPositionName(String positionName) {

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "position_name = ?",
                new String[]{String.valueOf(positionName)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Reverse of getPositionNameByCode: returns international_code of the most-pressed row with
     * this name, or "" when none match.
     */
    public String getInternationalCodeByName(String positionName) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "position_name = ?",
                new String[]{String.valueOf(positionName)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("international_code"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Cursor over every Position_Content row with this exact name; the caller owns it and must
     * close it.
     */
    public Cursor getPositionsByName(String positionName) {
        return database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "position_name = ?",
                new String[]{String.valueOf(positionName)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Queries Position_sickCure, not Position_Content, so the rows carry unit_id, cure_sick and
     * the category fields rather than position fields.
     */
    public Cursor getPositionsByCategory(String cureSickCategory) {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick_category = ?",
                new String[]{String.valueOf(cureSickCategory)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Every Position_sickCure row for this cure_sick, most-pressed first; the caller closes the
     * cursor.
     */
    public Cursor getPositionsBySick(String cureSick) {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick = ?",
                new String[]{String.valueOf(cureSick)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Both conditions must hold; the flag is bound as text, matching the text type of
     * cure_sick_category_flag.
     */
    public Cursor getPositionsBySickAndFlag(String cureSick, String cureSickCategoryFlag) {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick = ? and cure_sick_category_flag = ?",
                new String[]{String.valueOf(cureSick), String.valueOf(cureSickCategoryFlag)},
                null,
                null,
                "press_count DESC");
    }

    public boolean hasPositionForSick(String cureSick){

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick = ?",
                new String[]{String.valueOf(cureSick)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }

    }

    /**
     * Filters Position_Content on category_method_1 only; rows that hold the value in any other
     * column are not returned.
     */
    public Cursor getPositionsByMethod(String categoryMethod1)     {
        return database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "category_method_1 = ?",
                new String[]{String.valueOf(categoryMethod1)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * The flag is written as the quoted text '1' because the column is text; this returns the same
     * rows as getPositionsByCategoryFlag("1").
     */
    public Cursor getPositionsFlagOne()     {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick_category_flag = '1'",
                null,
                null,
                null,
                "press_count DESC");
    }

    /**
     * Same as getPositionsByCategoryFlag("2").
     */
    public Cursor getPositionsFlagTwo()     {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick_category_flag = '2'",
                null,
                null,
                null,
                "press_count DESC");
    }

    /**
     * General form of the two fixed-flag queries above, with the flag bound as a parameter.
     */
    public Cursor getPositionsByCategoryFlag(String cureSickCategoryFlag) {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick_category_flag = ?",
                new String[]{String.valueOf(cureSickCategoryFlag)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Same rows as getPositionsBySickAndFlag(cureSick, "1"), with the flag fixed in the SQL text.
     */
    public Cursor getPositionsBySickFlagOne(String cureSick)
    {
        return database.query(ManualOpenHelper.TABLE_Position_sickCure,
            null,
            "cure_sick = ? and cure_sick_category_flag = '1'",
            new String[]{String.valueOf(cureSick)},
            null,
            null,
            "press_count DESC");
    }

    /**
     * Whole Position_Content table with no filter, most-pressed first.
     */
    public Cursor getContents() {
        return database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                null,
                null,
                null,
                null,
                "press_count DESC");
    }

    /**
     * Whole Reflect_Content table with no filter, most-pressed first.
     */
    public Cursor getReflectContents() {
        return database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                null,
                null,
                null,
                null,
                "press_count DESC");
    }

    /**
     * Adds one to press_count of the most-pressed Position_sickCure row with this cure_sick; other
     * rows with the same cure_sick are left alone. Example: matching rows with counts 4 and 2
     * become 5 and 2. Nothing changes when no row matches.
     */
    public void incrementSickPressCount(String cureSick) {

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick = ?",
                new String[]{String.valueOf(cureSick)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                final int itemIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
                // The new count is computed here from the value just read, then written back as an
                // absolute value, not as an SQL increment.
                final int pressCount = (cursor.getInt(cursor.getColumnIndex("press_count")) + 1);

                ContentValues values = new ContentValues();
                values.put("press_count", pressCount);

                // The row is addressed by item_index, concatenated as an int; any other row that
                // shares that item_index is updated too.
                database.update(ManualOpenHelper.TABLE_Position_sickCure, values,
                        "item_index=" + itemIndex, null);
                cursor.close();
            }
        }
    }

    /**
     * No sort order is given, so when several rows share the unit_id the one returned is whichever
     * SQLite yields first; "" when none match.
     */
    public String getCureSickByUnitId(String unitId) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "unit_id = ?",
                new String[]{String.valueOf(unitId)},
                null,
                null,
                null);

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("cure_sick"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reverse of getCureSickByUnitId, also unsorted; returns unit_id of the first row with this
     * cure_sick, or "".
     */
    public String getUnitIdBySick(String cureSick) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_sickCure,
                null,
                "cure_sick = ?",
                new String[]{String.valueOf(cureSick)},
                null,
                null,
                null);

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("unit_id"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reflect_Content counterpart of getPositionsByMethod, filtered on category_method_1 only.
     */
    public Cursor getReflectsByMethod(String categoryMethod1) {
        return database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                "category_method_1 = ?",
                new String[]{String.valueOf(categoryMethod1)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Every Reflect_Content row for this region, most-pressed first; the caller closes the cursor.
     */
    public Cursor getReflectsByRegion(String reflectRegion) {
        return database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                "reflect_region = ?",
                new String[]{String.valueOf(reflectRegion)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Returns reflect_region of the most-pressed Reflect_Content row with this unit_id, or "" when
     * none match.
     */
    public String getReflectRegionByUnitId(String reflectUnitId) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                "unit_id = ?",
                new String[]{String.valueOf(reflectUnitId)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("reflect_region"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reverse of getReflectRegionByUnitId: unit_id of the most-pressed row in this region, or "".
     */
    public String getUnitIdByReflectRegion(String reflectRegion) {
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                "reflect_region = ?",
                new String[]{String.valueOf(reflectRegion)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("unit_id"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same scheme as incrementSickPressCount, applied to the most-pressed Position_Content row
     * with this name and addressed by its item_index.
     */
    public void incrementPositionPressCount(String positionName) {

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Position_Content,
                null,
                "position_name = ?",
                new String[]{String.valueOf(positionName)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                final int itemIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
                final int pressCount = (cursor.getInt(cursor.getColumnIndex("press_count")) + 1);

                ContentValues values = new ContentValues();
                values.put("press_count", pressCount);

                database.update(ManualOpenHelper.TABLE_Position_Content, values,
                        "item_index=" + itemIndex, null);
                cursor.close();
            }
        }
    }

    /**
     * Same scheme again for the most-pressed Reflect_Content row in this region.
     */
    public void incrementReflectPressCount(String reflectRegion) {

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Reflect_Content,
                null,
                "reflect_region = ?",
                new String[]{String.valueOf(reflectRegion)},
                null,
                null,
                "press_count DESC");

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                final int itemIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
                final int pressCount = (cursor.getInt(cursor.getColumnIndex("press_count")) + 1);

                ContentValues values = new ContentValues();
                values.put("press_count", pressCount);

                database.update(ManualOpenHelper.TABLE_Reflect_Content, values,
                        "item_index=" + itemIndex, null);
                cursor.close();
            }
        }
    }

    /**
     * Reads Reflect_sickCure, the reflect-side table of sick/cure entries, most-pressed first.
     */
    public Cursor getReflectSickCures(String cureSick){
        return database.query(ManualOpenHelper.TABLE_Reflect_sickCure,
                null,
                "cure_sick = ?",
                new String[]{String.valueOf(cureSick)},
                null,
                null,
                "press_count DESC");
    }

    /**
     * Unsorted lookup in Reflect_sickCure; cure_sick of the first row with this unit_id, or "".
     */
    public String getReflectCureSickByUnitId(String unitId){
        String result = "";

        Cursor cursor = database.query(ManualOpenHelper.TABLE_Reflect_sickCure,
                null,
                "unit_id = ?",
                new String[]{String.valueOf(unitId)},
                null,
                null,
                null);

        if(cursor!=null && cursor.getCount()>0) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("cure_sick"));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Link rows of sickCure_Vs_Position whose sick_position_id matches; besides the two ids they
     * carry the Frequency, Strength, TimePeriod and PulseWidth text columns. No order is given.
     */
    public Cursor getSickPositionLinks(String positionSickId) {
        return database.query(ManualOpenHelper.TABLE_sickCure_Vs_Position,
                null,
                "sick_position_id = ?",
                new String[]{String.valueOf(positionSickId)},
                null,
                null,
                null);
    }

    /**
     * Same link table, filtered from the cure side through sick_cure_id.
     */
    public Cursor getSickPositionLinksByCure(String positionCureId) {
        return database.query(ManualOpenHelper.TABLE_sickCure_Vs_Position,
                null,
                "sick_cure_id = ?",
                new String[]{String.valueOf(positionCureId)},
                null,
                null,
                null);
    }

    /**
     * Link rows of sickCure_Vs_Reflect whose sick_reflect_id matches, unsorted.
     */
    public Cursor getSickReflectLinks(String reflectSickId) {
        return database.query(ManualOpenHelper.TABLE_sickCure_Vs_Reflect,
                null,
                "sick_reflect_id = ?",
                new String[]{String.valueOf(reflectSickId)},
                null,
                null,
                null);
    }

    /**
     * Same reflect link table, filtered through sick_cure_id.
     */
    public Cursor getSickCureReflects(String reflectCureId) {
        return database.query(ManualOpenHelper.TABLE_sickCure_Vs_Reflect,
                null,
                "sick_cure_id = ?",
                new String[]{String.valueOf(reflectCureId)},
                null,
                null,
                null);
    }

    /**
     * Private class in charge of managing the underlying SQLite database and its table
     * schema.
     */
    private static class ManualOpenHelper extends SQLiteOpenHelper
    {
        // db tables
        public static final String TABLE_Position_sickCure = "Position_sickCure";
        public static final String TABLE_Position_Content = "Position_Content";
        public static final String TABLE_Reflect_Content = "Reflect_Content";
        public static final String TABLE_Reflect_sickCure = "Reflect_sickCure";

        public static final String TABLE_sickCure_Vs_Position = "sickCure_Vs_Position";
        public static final String TABLE_sickCure_Vs_Reflect = "sickCure_Vs_Reflect";

        // Position_Content columns
        public static final String POS_2 = "position_name";
        public static final String POS_3 = "international_code";
        public static final String POS_4 = "category_method_1";
        public static final String POS_5 = "position_description";
        public static final String POS_6 = "picture_path";
        public static final String POS_7 = "picture_coordinate";
        public static final String POS_8 = "press_count";

        // Reflect_Content columns
        public static final String REF_1 = "unit_id";
        public static final String REF_2 = "reflect_region";
        public static final String REF_3 = "position_description";
        public static final String REF_4 = "picture_path";
        public static final String REF_5 = "picture_coordinate";
        public static final String REF_6 = "category_method_1";
        public static final String REF_7 = "category_method_2";
        public static final String REF_8 = "massage_method_1";
        public static final String REF_9 = "massage_method_2";
        public static final String REF_10 = "press_count";

        // Reflect_sickCure columns
        public static final String REFS_1 = "unit_id";
        public static final String REFS_2 = "cure_sick";
        public static final String REFS_3 = "press_count";

        // Position_sickCure columns
        public static final String PSC_1 = "unit_id";
        public static final String PSC_2 = "cure_sick_category";
        public static final String PSC_3 = "cure_sick";
        public static final String PSC_4 = "cure_sick_category_flag";
        public static final String PSC_5 = "press_count";
        public static final String PSC_6 = "_note";

        // sickCure_Vs_Position columns
        public static final String SPL_1 = "sick_cure_id";
        public static final String SPL_2 = "sick_position_id";
        public static final String SPL_3 = "Frequency";
        public static final String SPL_4 = "Strength";
        public static final String SPL_5 = "TimePeriod";
        public static final String SPL_6 = "PulseWidth";

        // sickCure_Vs_Reflect columns
        public static final String SRL_1 = "sick_cure_id";
        public static final String SRL_2 = "sick_reflect_id";

        /**
         * Constructor.
         * 
         * @param context
         */
        public ManualOpenHelper(Context context)
        {
            // Version 5 is what SQLiteOpenHelper compares with the file's stored version to choose
            // between onCreate and onUpgrade; raising it needs a matching step in onUpgrade.
            super(context, databaseName, null, 5);
        }

        /**
         * Creates the tables of the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Every table gets a plain integer item_index with no key or uniqueness constraint;
            // the increment methods update rows by it.
            String command = "";

            // create table Position_sickCure
            command = "CREATE TABLE " + TABLE_Position_sickCure + "("
                    + "item_index" + " integer,"
                    + PSC_1 + " text ,"
                    + PSC_2 + " text ,"
                    + PSC_3 + " text ,"
                    + PSC_4 + " text ,"
                    + PSC_5 + " integer ,"
                    + PSC_6 + " text "
                    + ");";
            // Includes the _note column that the version-2 upgrade step adds, so new and upgraded
            // files end with the same Position_sickCure columns.
            db.execSQL(command);

            // create table Position_Content
            command = "CREATE TABLE " + TABLE_Position_Content + "("
                    + "item_index" + " integer,"
                    + POS_2 + " text ,"
                    + POS_3 + " text ,"
                    + POS_4 + " text ,"
                    + POS_5 + " text ,"
                    + POS_6 + " text ,"
                    + POS_7 + " text ,"
                    + POS_8 + " integer "
                    + ");";
            db.execSQL(command);

            // create table Reflect_Content
            command = "CREATE TABLE " + TABLE_Reflect_Content + "("
                    + "item_index" + " integer,"
                    + REF_1 + " text ,"
                    + REF_2 + " text ,"
                    + REF_3 + " text ,"
                    + REF_4 + " text ,"
                    + REF_5 + " text ,"
                    + REF_6 + " text ,"
                    + REF_7 + " text ,"
                    + REF_8 + " text ,"
                    + REF_9 + " text ,"
                    + REF_10 + " integer "
                    + ");";
            db.execSQL(command);

            // create table Reflect_sickCure
            command = "CREATE TABLE " + TABLE_Reflect_sickCure + "("
                    + "item_index" + " integer,"
                    + REFS_1 + " text ,"
                    + REFS_2 + " text ,"
                    + REFS_3 + " integer "
                    + ");";
            db.execSQL(command);


            // create table sickCure_Vs_Position
            command = "CREATE TABLE " + TABLE_sickCure_Vs_Position + "("
                    + "item_index" + " integer,"
                    + SPL_1 + " text ,"
                    + SPL_2 + " text ,"
                    + SPL_3 + " text DEFAULT 3,"
                    + SPL_4 + " text DEFAULT 3,"
                    + SPL_5 + " text DEFAULT 1200,"
                    + SPL_6 + " text DEFAULT 3 "
                    + ");";
            // The four setting columns are text with defaults 3, 3, 1200 and 3, applied to rows
            // inserted without them; the version-3 upgrade step adds the same four with the same
            // defaults.
            db.execSQL(command);

            // create table sickCure_Vs_Reflect
            command = "CREATE TABLE " + TABLE_sickCure_Vs_Reflect + "("
                    + "item_index" + " integer,"
                    + SRL_1 + " text ,"
                    + SRL_2 + " text "
                    + ");";
            db.execSQL(command);
        }

        /**
         * Applies ALTER TABLE steps inside its own transaction and marks it successful only when
         * the old version has a known step.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oVersion, final int nVersion) {
            // When the new version is not above the old one, onCreate runs on the given database
            // instead.
            if (nVersion > oVersion) {
                db.beginTransaction();

                // only upgrades from version 2 or 3 are committed
                boolean upgraded = true;
                // Case 2 falls into case 3, so a version-2 file gets _note and then the four
                // link-table columns, five ALTER TABLE statements in all; a version-3 file gets
                // only the four.
                switch (oVersion) {
                    case 2: {

                        String command = "ALTER TABLE " + TABLE_Position_sickCure + "  ADD COLUMN " + PSC_6
                                + "  " + "text";
                        db.execSQL(command);
                    }
                    // falls through
                    case 3: {

                        String command = "ALTER TABLE " + TABLE_sickCure_Vs_Position + "  ADD COLUMN " + SPL_3
                                + "  " + "text DEFAULT 3 ";
                        db.execSQL(command);
                        command = "ALTER TABLE " + TABLE_sickCure_Vs_Position + "  ADD COLUMN " + SPL_4
                                + "  " + "text DEFAULT 3 ";
                        db.execSQL(command);
                        command = "ALTER TABLE " + TABLE_sickCure_Vs_Position + "  ADD COLUMN " + SPL_5
                                + "  " + "text DEFAULT 1200 ";
                        db.execSQL(command);
                        command = "ALTER TABLE " + TABLE_sickCure_Vs_Position + "  ADD COLUMN " + SPL_6
                                + "  " + "text DEFAULT 3 ";
                        db.execSQL(command);
                        break;
                    }
                    // Versions 1, 4 and any other reach here: no statement runs and the
                    // transaction ends without being marked successful.
                    default:
                        upgraded = false;
                        break;
                }

                if(upgraded) {
                    db.setTransactionSuccessful();
                }
                // Commits when setTransactionSuccessful was called above, otherwise rolls back
                // whatever ran since beginTransaction.
                db.endTransaction();
            }else{
                onCreate(db);
            }

        }
    }
}
