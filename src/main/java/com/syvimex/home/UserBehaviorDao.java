/*
 * Records usage sessions and a remaining count in UserBehavior.db, schema version 1, with two
 * tables. UserBehavior holds one row per use, with the start date as text, mode and stimulation
 * settings, date parts, device ids and location strings; Remaintimes holds the count. open() must
 * run before any query, since every method uses the database it obtains. Date range queries
 * compare the stored start text against SQLite's date() form of the bounds.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class UserBehaviorDao {
    public static final String TAG = "com.syvimex.home.b";
    protected static final File ROOT_DIR = new File(
            Environment.getExternalStorageDirectory(), "");
    protected static final File EXPORT_DIR = new File(
            Environment.getExternalStorageDirectory(), "oMass/Export");

    protected final static File USER_BEHAVIOR_DB_FILE = new File(ROOT_DIR, "UserBehavior.db");
    public static final File USER_BEHAVIOR_DB_PATH = new File(Environment.getDataDirectory() + "/data/com.dallafen.alpha/databases/UserBehavior.db");

    private static class UserBehaviorDbHelper extends SQLiteOpenHelper {

        public UserBehaviorDbHelper(Context context) {
            // Schema version 1; raising it runs onUpgrade on existing databases.
            super(context, "UserBehavior.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // use_strength_width is the only nullable column besides item_index, so a null string
            // for any other column makes the insert fail.
            String CREATE_TABLE_SQL =
                    "CREATE TABLE UserBehavior(" +
                            "item_index" + " INTEGER PRIMARY KEY," +
                            "use_start_date" + " TEXT NOT NULL," +
                            "use_mode" + " INTEGER NOT NULL," +
                            "use_electric_direction" + " INTEGER NOT NULL," +
                            "use_frequency" + " INTEGER NOT NULL," +
                            "use_strength" + " INTEGER NOT NULL," +
                            "use_strength_width" + " INTEGER ," +
                            "use_period" + " INTEGER NOT NULL," +
                            "use_start_date_year" + " INTEGER NOT NULL," +
                            "use_start_date_month" + " INTEGER NOT NULL," +
                            "use_start_date_week" + " INTEGER NOT NULL," +
                            "use_start_date_week_of_day" + " INTEGER NOT NULL," +
                            "use_start_date_day" + " INTEGER NOT NULL," +
                            "use_description" + " TEXT NOT NULL," +
                            "hardware_version" + " TEXT NOT NULL," +
                            "product_pid" + " TEXT NOT NULL," +
                            "product_vid" + " TEXT NOT NULL," +
                            "Country" + " TEXT NOT NULL," +
                            "city" + " TEXT NOT NULL," +
                            "lat" + " TEXT NOT NULL," +
                            "lon" + " TEXT NOT NULL," +
                            "running_status" + " INTEGER NOT NULL" +
                            ");";
            db.execSQL(CREATE_TABLE_SQL);
            db.execSQL("CREATE TABLE Remaintimes(item_index INTEGER PRIMARY KEY, _Remaintimes INTEGER NOT NULL);");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Usage rows are not migrated: the UserBehavior table is dropped and onCreate runs
            // again.
            db.execSQL("DROP TABLE IF EXISTS UserBehavior");
            onCreate(db);

        }
    }


    private UserBehaviorDbHelper dbHelper;
    private SQLiteDatabase database;
    private Context context = null;

    public UserBehaviorDao(Context context) {
        this.context = context;
    }


    // ---get one record by Start_date---
    public int getItemIndexByStartDate(String startDate) {

        String[] column = null;
        String selection = "use_start_date = ? ";
        // Exact text match on the stored start date.
        String[] selection_args = new String[]{String.valueOf(startDate)};

        String orderBy = null;

        Cursor mCursor =
                database.query("UserBehavior",
                        column,
                        selection,
                        selection_args,
                        null,
                        null,
                        orderBy);

        // Returns the item_index of the first matching row, or -1 when none matches.
        int itemIndex = -1;
        if (mCursor.moveToFirst()) {
            itemIndex = mCursor.getInt(mCursor.getColumnIndex("item_index"));
            mCursor.close();
            return itemIndex;
        }
        return itemIndex;
    }

    //添加剩余次数
    public long insertRemainTimes(long remainTime) {
        ContentValues vals = new ContentValues();
        // item_index is assigned by SQLite; each call adds another row, which
        // hasSingleRemainTimesRecord then reports.
        vals.put("_Remaintimes", remainTime);
        return database.insert("Remaintimes", null, vals);
    }

    //添加一条使用记录
    public long insertUsage(
            String use_start_date,
            long use_mode,
            long use_electric_direction,
            long use_frequency,
            long use_strength,
            long use_strength_width,
            long use_period,
            long use_start_date_year,
            long use_start_date_month,
            long use_start_date_week,
            long use_start_date_week_of_day,
            long use_start_date_day,
            String use_description,
            String hardware_version,
            String product_pid,
            String product_vid,
            String Country,
            String city,
            String lat,
            String lon,
            long running_status) {
        // Fills every column; returns the new row id, or -1 when the insert fails, such as for a
        // null string in a NOT NULL column.
        ContentValues vals = new ContentValues();
        vals.put("use_start_date", use_start_date);
        vals.put("use_mode", use_mode);
        vals.put("use_electric_direction", use_electric_direction);
        vals.put("use_frequency", use_frequency);
        vals.put("use_strength", use_strength);
        vals.put("use_strength_width", use_strength_width);
        vals.put("use_period", use_period);
        vals.put("use_start_date_year", use_start_date_year);
        vals.put("use_start_date_month", use_start_date_month);
        vals.put("use_start_date_week", use_start_date_week);
        vals.put("use_start_date_week_of_day", use_start_date_week_of_day);
        vals.put("use_start_date_day", use_start_date_day);
        vals.put("use_description", use_description);
        vals.put("hardware_version", hardware_version);
        vals.put("product_pid", product_pid);
        vals.put("product_vid", product_vid);
        vals.put("Country", Country);
        vals.put("city", city);
        vals.put("lat", lat);
        vals.put("lon", lon);
        vals.put("running_status", running_status);
        return database.insert("UserBehavior", null, vals);
    }

    /**
     * 查询指定日期段内的使用情况
     */
    public Cursor queryUsageBetween(String start_Date, String end_Date) {

        String[] column = null;
        // date() gives only the day in YYYY-MM-DD form, and BETWEEN compares text, so a stored
        // start that carries a time after the end day sorts above the bound and is left out.
        // Results are ordered by start text, ascending.
        String selection = "use_start_date BETWEEN date(?) AND date(?)";
        String[] selection_args = new String[]{start_Date, end_Date};
        String groupBy = null;
        String having = null;
        String orderBy = "use_start_date";
        return database.query("UserBehavior", column, selection, selection_args, groupBy, having, orderBy);
    }

    public UserBehaviorDao open() {
        // A new helper is built on every call; getWritableDatabase creates the file or upgrades it
        // on first use.
        dbHelper = new UserBehaviorDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    //更新剩余次数
    public boolean updateRemainTimes(long _id, long remainTimes) {
        ContentValues vals = new ContentValues();
        vals.put("_Remaintimes", remainTimes);
        // True only when a Remaintimes row with that item_index exists.
        return database.update("Remaintimes", vals, "item_index=" + _id, null) > 0;
    }

    // ---updates the use_description field---
    public boolean updateDescription(long rowId, String description) {
        ContentValues vals = new ContentValues();
        vals.put("use_description", description);
        // True when the row with that item_index exists; only its description changes.
        return database.update("UserBehavior", vals, "item_index="
                + rowId, null) > 0;
    }

    // ---updates a record---
    public boolean updateUsage(
            long _id,
            String use_start_date,
            long use_mode,
            long use_electric_direction,
            long use_frequency,
            long use_strength,
            long use_strength_width,
            long use_period,
            long use_start_date_year,
            long use_start_date_month,
            long use_start_date_week,
            long use_start_date_week_of_day,
            long use_start_date_day,
            String use_description,
            long running_status) {
        // Columns not put here keep their stored values: hardware_version,
        // product_pid, product_vid, Country, city, lat and lon.
        ContentValues vals = new ContentValues();
        vals.put("use_start_date", use_start_date);
        vals.put("use_mode", use_mode);
        vals.put("use_electric_direction", use_electric_direction);
        vals.put("use_frequency", use_frequency);
        vals.put("use_strength", use_strength);
        vals.put("use_strength_width", use_strength_width);
        vals.put("use_period", use_period);
        vals.put("use_start_date_year", use_start_date_year);
        vals.put("use_start_date_month", use_start_date_month);
        vals.put("use_start_date_week", use_start_date_week);
        vals.put("use_start_date_week_of_day", use_start_date_week_of_day);
        vals.put("use_start_date_day", use_start_date_day);
        vals.put("use_description", use_description);
        vals.put("running_status", running_status);
        // True when the row with that item_index exists.
        return database.update("UserBehavior", vals, "item_index=" + _id, null) > 0;
    }

    public Cursor sumUsagePeriod(String start_Date, String end_Date) {
        // The sum is aliased to use_period without AS. Without GROUP BY the query returns exactly
        // one row: rows with periods 10, 20 and 30 give 60, no matching rows give a NULL sum, and
        // use_start_date comes from one of the matched rows.
        String[] column = new String[]{"sum(use_period)use_period", "use_start_date"};
        String selection = "use_start_date BETWEEN date(?) AND date(?)";
        String[] selection_args = new String[]{start_Date, end_Date};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        return database.query("UserBehavior", column, selection, selection_args, groupBy, having, orderBy);
    }

    public void close() {
        // The helper reference is kept; open() builds a new one anyway.
        dbHelper.close();
    }

    //剩余次数表是否为空
    public boolean isEmpty() {
        // Only Remaintimes is counted; usage rows have no effect.
        return DatabaseUtils.queryNumEntries(database, "Remaintimes") == 0;
    }

    //剩余次数表中记录是否不超过一条
    public boolean hasSingleRemainTimesRecord() {
        String[] column = null;
        String selection = null;
        String[] selection_args = null;

        String having = null;
        String groupBy = null;
        String orderBy = null;

        Cursor mCursor =
                database.query("Remaintimes",
                        column,
                        selection,
                        selection_args,
                        groupBy,
                        having,
                        orderBy);
        // Zero or one row gives true; two or more give false.
        if (mCursor.getCount() > 1) {
            mCursor.close();
            return false;
        } else {
            return true;
        }
    }

    //得到剩余次数
    public int getRemainTimes() {

        String[] column = null;
        String selection = null;
        String[] selection_args = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor mCursor =
                database.query("Remaintimes",
                        column,
                        selection,
                        selection_args,
                        groupBy,
                        having,
                        orderBy);

        // Reads the first row in cursor order, since no ORDER BY is given; an empty table and a
        // stored 0 both yield 0.
        int remainTimes = 0;
        if (mCursor.moveToFirst()) {
            remainTimes = mCursor.getInt(mCursor.getColumnIndex("_Remaintimes"));
            mCursor.close();
            return remainTimes;
        }
        return remainTimes;
    }
}
