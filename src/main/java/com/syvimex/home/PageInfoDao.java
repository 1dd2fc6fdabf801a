/*
 * Opens DB_dev_page_info.db at schema version 2 through a nested SQLiteOpenHelper and works on its
 * DB_dev_page_update table. open() must run before deletePage or queryAll, since both use the
 * database it obtains; close() closes the helper and drops it, so open() is needed again
 * afterwards. Upgrading a version 1 database adds the _softUrl column.
 */
package com.syvimex.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PageInfoDao {

    public static final String TAG = "com.syvimex.home.d";

    protected static final File ROOT_DIR = new File(
            Environment.getExternalStorageDirectory(), "");
    protected static final File EXPORT_DIR = new File(
            Environment.getExternalStorageDirectory(), "oMass/Export");

    protected final static File USER_BEHAVIOR_DB_FILE = new File(ROOT_DIR, "UserBehavior.db");


    public static final File PAGE_INFO_DB_PATH
            = new File(Environment.getDataDirectory() + "/data/com.dallafen.alpha/databases/DB_dev_page_info.db");

    private static class PageInfoDbHelper extends SQLiteOpenHelper {

        public PageInfoDbHelper(Context context) {
            // Version 2 makes the helper call onUpgrade for a database created at version 1.
            super(context, "DB_dev_page_info.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column besides item_index is NOT NULL; the version columns are REAL here,
            // unlike the TEXT version columns of the table in PageUpdateDao.
            String createTableSql =
                    "CREATE TABLE " + "DB_dev_page_update" + "(" +
                            "item_index" + " INTEGER PRIMARY KEY," +
                            "_modelName" + " TEXT NOT NULL," +
                            "_pageName" + " TEXT NOT NULL," +
                            "_configUrl" + " TEXT NOT NULL," +
                            "_softUrl" + " TEXT NOT NULL," +
                            "_oldVer" + " REAL NOT NULL," +
                            "_newVer" + " REAL NOT NULL," +
                            "_title" + " TEXT NOT NULL," +
                            "_subTitle" + " TEXT NOT NULL," +
                            "_IsTitleBarClick" + " INTEGER NOT NULL" +
                            ");";
            // run the SQL statement
            db.execSQL(createTableSql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Only an old version of 1 has a step: it adds _softUrl as plain text, without the NOT
            // NULL that onCreate gives it.
            if (newVersion > oldVersion) {

                // The transaction is marked successful only when the ALTER ran, so the change is
                // committed only in that case.
                db.beginTransaction();
                boolean upgraded = false;
                if (oldVersion == 1) {
                    String alertTabeSql = "ALTER TABLE DB_dev_page_update" +
                            "  ADD COLUMN _softUrl" + "  text ";
                    db.execSQL(alertTabeSql);
                    upgraded = true;
                }
                if (upgraded) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();

            } else {
                onCreate(db);
            }

        }
    }


    private PageInfoDbHelper dbHelper;
    private SQLiteDatabase database;
    private Context context = null;

    public PageInfoDao(Context context) {
        this.context = context;
    }


    public PageInfoDao open() {
        // A new helper is built on every call; getWritableDatabase creates the file or runs
        // onUpgrade on first use.
        dbHelper = new PageInfoDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public boolean deletePage(long rowId) {
        // True when at least one row with that item_index was removed; a long id can only
        // contribute digits and a sign to the where clause.
        return database.delete("DB_dev_page_update", "item_index=" + rowId, null) > 0;
    }

    public void close() {
        // The database reference is kept, but the helper is gone, so open() must run again before
        // more queries.
        dbHelper.close();
        dbHelper = null;
    }

    // ---all records---
    public Cursor queryAll() {
        // All nulls select every column and every row in no set order; the caller must close the
        // returned cursor.
        String[] column = null;
        String selection = null;
        String[] selection_args = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        return database.query("DB_dev_page_update", column, selection, selection_args, groupBy, having, orderBy);
    }


}
