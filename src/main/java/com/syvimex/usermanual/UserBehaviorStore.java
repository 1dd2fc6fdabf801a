/*
 * Defines locations for a user behavior SQLite database in external and app data storage, a helper
 * that runs table and index SQL on first creation, and a query returning every row of tableName.
 */
package com.syvimex.usermanual;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class UserBehaviorStore {
	public final static String CLASS_NAME = "com.syvimex.usermanual.a";
	protected static final File externalRoot = new File(Environment.getExternalStorageDirectory(),""); 
	public static String databaseName = "";	

	protected static final File exportDir = new File(Environment.getExternalStorageDirectory(),"oMass/Export");
	protected final static File databaseFile = new File(externalRoot, "UserBehavior.db");
	/**
	 * Built once at class initialization from databaseName, so later assignments to databaseName
	 * do not change this path.
	 */
	public final static File internalDatabaseFile = new File(Environment.getDataDirectory()+ "/data/com.dallafen.alpha/databases/"+databaseName);
	String tableName;
	private DatabaseHelper helper;
	/**
	 * A store-owned SQLiteDatabase instance.
	 */
	private SQLiteDatabase database;

	private class DatabaseHelper extends SQLiteOpenHelper {
		private String createTableSql;
		private String createIndexSql;


		protected DatabaseHelper () {
			super(null,
					null,
					1, 
					null);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
			db.execSQL(createIndexSql);
		}

		/**
		 * Nothing runs here, so a version change keeps the existing schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void close() {
		if (this.helper != null) {
			this.helper.close();
		}
	}

	public Cursor queryItems() {
		// All columns, ordered by item_index ascending; requires database and tableName to be set
		// first.
		return this.database.query(this.tableName, null, null, null, null, null, "item_index");
	}
}
