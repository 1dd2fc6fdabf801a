/*
 * Stores page update entries in the DB_dev_page_update table of DB_dev_page_info_V2.db, with TEXT
 * version columns and a title-bar-click flag. Rows are found by item_index or by matching
 * _modelName, _softUrl and _configUrl, and the lookups act on the first matching row. open() must
 * be called before any query; close() drops the helper, which isClosed reports. getItemIndex
 * leaves the row comparison to DataMainList.isSamePage, and deletePageByKeys builds on it with a
 * model-and-softUrl fallback.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PageUpdateDao {

    public static final String TAG = "com.syvimex.home.c";

    protected static final File ROOT_DIR = new File(
            Environment.getExternalStorageDirectory(), "");
    protected static final File EXPORT_DIR = new File(
            Environment.getExternalStorageDirectory(), "oMass/Export");

    protected final static File USER_BEHAVIOR_DB_FILE = new File(ROOT_DIR, "UserBehavior.db");

    public static final File PAGE_INFO_DB_PATH = new File(Environment.getDataDirectory() + "/data/com.dallafen.alpha/databases/DB_dev_page_info_V2.db");

    private static class PageUpdateDbHelper extends SQLiteOpenHelper {

        public PageUpdateDbHelper(Context context) {
            // Schema version 1; onUpgrade only runs once this number is raised above the stored
            // one.
            super(context, "DB_dev_page_info_V2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column except item_index is NOT NULL, so an insert that puts a null string
            // fails.
            String CREATE_TABLE_SQL =
                    "CREATE TABLE " + "DB_dev_page_update" + "(" +
                            "item_index" + " INTEGER PRIMARY KEY," +
                            "_modelName" + " TEXT NOT NULL," +
                            "_pageName" + " TEXT NOT NULL," +
                            "_configUrl" + " TEXT NOT NULL," +
                            "_softUrl" + " TEXT NOT NULL," +
                            "_oldVer" + " TEXT NOT NULL," +
                            "_newVer" + " TEXT NOT NULL," +
                            "_title" + " TEXT NOT NULL," +
                            "_subTitle" + " TEXT NOT NULL," +
                            "_IsTitleBarClick" + " INTEGER NOT NULL" +

                            ");";
            db.execSQL(CREATE_TABLE_SQL);


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            if (newVersion > oldVersion) {

                db.beginTransaction();
                db.endTransaction();


            } else {
                onCreate(db);
            }
        }
    }


    private PageUpdateDbHelper dbHelper;
    private SQLiteDatabase database;
    private Context context = null;

    public PageUpdateDao(Context context) {
        this.context = context;
    }


    public PageUpdateDao open() {
        dbHelper = new PageUpdateDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * item_index is left out, so SQLite assigns it as the row id; the flag starts at 0.
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, such as a null argument
     * hitting a NOT NULL column.
     */
    public long insertPage(
            String modelName,
            String pageName,
            String configUrl,
            String softUrl,
            String oldVer,
            String newVer,
            String title,
            String subTitle
    ) {
        ContentValues vals = new ContentValues();
        vals.put("_modelName", modelName);
        vals.put("_pageName", pageName);
        vals.put("_configUrl", configUrl);
        vals.put("_softUrl", softUrl);

        vals.put("_oldVer", oldVer);
        vals.put("_newVer", newVer);
        vals.put("_title", title);
        vals.put("_subTitle", subTitle);
        vals.put("_IsTitleBarClick", 0);

        return database.insert("DB_dev_page_update", null, vals);
    }

    /**
     * The parameter order differs from insertPage: softUrl comes before oldVer and configUrl is
     * last. The click flag is reset to 0 and the count of updated rows is discarded.
     */
    public void updatePage(
            int id,
            String modelName,
            String pageName,
            String softUrl,
            String oldVer,
            String newVer,
            String title,
            String subTitle,
            String configUrl
    ) {
        ContentValues vals = new ContentValues();
        vals.put("_modelName", modelName);
        vals.put("_pageName", pageName);
        vals.put("_oldVer", oldVer);
        vals.put("_newVer", newVer);
        vals.put("_title", title);
        vals.put("_subTitle", subTitle);
        vals.put("_IsTitleBarClick", 0);
        vals.put("_configUrl", configUrl);
        vals.put("_softUrl", softUrl);

        // We'll use id to identify which item that should be updated
        database.update("DB_dev_page_update", vals, "item_index = " + id, null);
    }
    // ---updates the title bar click flag---

    public void markTitleBarClicked(
            String modelName,
            String configUrl,
            String softUrl

    ) {
        // All three keys must match; the argument order follows the placeholders, softUrl before
        // configUrl. String.valueOf turns a null key into the text "null", so it only matches rows
        // that store that literal.
        String selection = "_modelName = ? AND _softUrl = ? AND _configUrl = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl), String.valueOf(configUrl)};
        Cursor mCursor =
                database.query("DB_dev_page_update", null, selection,
                        selectionArgs, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            if (mCursor.moveToFirst()) {
                // Only the first matching row gets the flag set to 1; when nothing matches, no row
                // changes.
                int id = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                mCursor.close();
                ContentValues vals = new ContentValues();
                vals.put("_IsTitleBarClick", 1);
                // We'll use id to identify which item that should be updated
                database.update("DB_dev_page_update", vals, "item_index = " + id, null);
                return;
            }
        }
    }


    public void updatePageByModelAndSoftUrl(
            String modelName,
            String pageName,
            String softUrl,
            String oldVer,
            String newVer,
            String title,
            String subTitle
    ) {

        // Updates only the first row matching model and softUrl; _softUrl and _configUrl stay as
        // stored and the click flag goes back to 0.
        String selection = "_modelName = ? AND _softUrl = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl)};

        Cursor mCursor = database.query("DB_dev_page_update", null,
                selection, selectionArgs, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            if (mCursor.moveToFirst()) {
                int id = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                mCursor.close();

                ContentValues vals = new ContentValues();
                vals.put("_modelName", modelName);
                vals.put("_pageName", pageName);
                vals.put("_oldVer", oldVer);
                vals.put("_newVer", newVer);
                vals.put("_title", title);
                vals.put("_subTitle", subTitle);
                vals.put("_IsTitleBarClick", 0);
                database.update("DB_dev_page_update", vals, "item_index = " + id, null);
            }
        }
    }

    public boolean deletePage(long rowId) {
        return database.delete("DB_dev_page_update", "item_index=" + rowId, null) > 0;
    }

    public boolean existsByConfigUrl(
            String configUrl
    ) {
        // Returns false without querying once close() has dropped the helper, or before open() is
        // called.
        if (isClosed()) {
            return false;
        }
        Cursor mCursor =
                database.query("DB_dev_page_update", null, "_configUrl = ?",
                        new String[]{String.valueOf(configUrl)}, null, null, null);
        // moveToFirst is true exactly when at least one row matched.
        boolean flag = mCursor.moveToFirst();
        mCursor.close();
        return flag;
    }


    public boolean existsByModelAndSoftUrl(
            String modelName,
            String softUrl
    ) {
        // Unlike existsByConfigUrl, this performs no isClosed check before querying.
        String selection = "_modelName = ? AND _softUrl = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl)};
        Cursor mCursor =
                database.query("DB_dev_page_update", null, selection, selectionArgs, null, null, null);
        boolean flag = mCursor.moveToFirst();
        mCursor.close();
        return flag;
    }

    public Cursor queryByConfigUrl(
            String configUrl
    ) {
        String selection = "_configUrl = ?";
        // The caller owns the returned cursor and must close it.
        return database.query("DB_dev_page_update", null, selection, new String[]{String.valueOf(configUrl)}, null, null, null);
    }


    public String getNewVersion(String modelName, String softUrl) {
        String selection = "_modelName = ? AND _softUrl = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl)};
        String new_version = null;
        Cursor mCursor =
                database.query("DB_dev_page_update", null, selection, selectionArgs, null, null, null);
        // Returns _newVer of the first matching row, or null when no row matches.
        if (mCursor.moveToFirst()) {
            new_version = mCursor.getString(mCursor.getColumnIndex("_newVer"));
        }
        mCursor.close();
        return new_version;
    }

    public void close() {
        dbHelper.close();
        // Clearing the helper is what makes isClosed return true.
        dbHelper = null;
    }

    public boolean isTitleBarClicked(
            String modelName,
            String configUrl,
            String softUrl

    ) {
        String selection = "_modelName = ? AND _softUrl = ? AND _configUrl = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl), String.valueOf(configUrl)};
        // True only when the first matching row stores exactly 1 in _IsTitleBarClick; no match
        // gives false.
        boolean isClicked = false;
        Cursor mCursor =
                database.query("DB_dev_page_update", null, selection,
                        selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int IsClicked = mCursor.getInt(mCursor.getColumnIndex("_IsTitleBarClick"));
                    if (IsClicked == 1) {
                        isClicked = true;
                    }
                    mCursor.close();
                }

            }

        } catch (Exception e) {
            // Errors while reading are printed and the value reached so far is returned, which is
            // false unless the flag had already been read as 1.
            e.printStackTrace();
        }
        return isClicked;
    }

    public int getItemIndex(
            String modelName,
            String configUrl,
            String softUrl

    ) {
        // -1 means no row matched, including when the table is empty.
        int itemIndex = -1;
        Cursor mCursor = queryAll();
        if (mCursor.moveToFirst()) {
            if (AppConfig.showTips) {
                Log.i(TAG, String.format("getItemIndex : item %s,%s,%s ",
                        modelName,
                        configUrl,
                        softUrl
                ));
            }
            // Rows are scanned in cursor order and the first one for which isSamePage holds wins.
            do {
                String itemModelName = mCursor.getString(
                        mCursor.getColumnIndex("_modelName")
                );
                String itemSoftUrl = mCursor.getString(
                        mCursor.getColumnIndex("_softUrl")
                );
                String itemConfigUrl = mCursor.getString(
                        mCursor.getColumnIndex("_configUrl")
                );
                // The stored values go first and the arguments second, each as softUrl, configUrl,
                // modelName, which differs from this method's parameter order.
                if (DataMainList.isSamePage(itemSoftUrl, itemConfigUrl, itemModelName, softUrl, configUrl, modelName)) {
                    itemIndex = mCursor.getInt(
                            mCursor.getColumnIndex("item_index")
                    );
                    break;
                }
            } while (mCursor.moveToNext());
            mCursor.close();
        }
        if (AppConfig.showTips) {
            Log.i(TAG, String.format("getItemIndex :return item index = %d ",
                    itemIndex
            ));
        }
        return itemIndex;
    }

    public boolean isClosed() {
        // dbHelper is null both before open() and after close(), so either state counts as closed.
        if (dbHelper == null) {
            return true;
        }
        return false;
    }

    // ---all records---
    public Cursor queryAll() {
        String[] column = null;
        String selection = null;
        String[] selection_args = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        return database.query("DB_dev_page_update", column, selection, selection_args, groupBy, having, orderBy);
    }

    public boolean deletePageByKeys(
            String modelName,
            String configUrl,
            String softUrl

    ) {
        int itemIndex = getItemIndex(
                modelName,
                configUrl,
                softUrl
        );
        // A found row is deleted alone; otherwise every row matching model and softUrl is deleted,
        // whatever its configUrl, so several rows can go at once. True when any row was deleted.
        if (itemIndex != -1) {
            return database.delete("DB_dev_page_update", "item_index=" + itemIndex, null) > 0;
        } else {
            String selection = "_modelName = ? AND _softUrl = ?";
            String[] selectionArgs = new String[]{String.valueOf(modelName), String.valueOf(softUrl)};
            return database.delete("DB_dev_page_update", selection, selectionArgs) > 0;
        }


    }


}
