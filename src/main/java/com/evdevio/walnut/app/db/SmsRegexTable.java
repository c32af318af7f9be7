/*
 * Defines the walnutSmsRegex SQLite table, with UUID, accountUUID, sender, regex and integer
 * decision columns, and hands out one shared instance bound to a writable database.
 */
package com.evdevio.walnut.app.db;

import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;

public class SmsRegexTable
{
	private static SmsRegexTable sInstance;
	private static String TAG = SmsRegexTable.class.getSimpleName();
	private DBHelper dbHelper;
	private SQLiteDatabase database = null;
	
	private String[] allColumns = { "_id", "UUID", "accountUUID", "sender", "regex", "decision" };
	
	private SmsRegexTable(DBHelper dbHelper)
	{
		this.dbHelper = dbHelper;
	}
	
	/**
	 * Only the first call creates the instance and opens the database; DBHelper arguments on later
	 * calls are ignored.
	 */
	public static SmsRegexTable getInstance(DBHelper dbHelper)
	{
		if (sInstance == null)
		{
			sInstance = new SmsRegexTable(dbHelper);
			sInstance.database = dbHelper.getWritableDatabase();
		}
		return sInstance;
	}
	
	
	private static String DATABASE_CREATE = "create table if not exists walnutSmsRegex(_id integer primary key autoincrement, " +
																					  "UUID text, " +
																					  "accountUUID text, " +
																					  "sender text, " +
																					  "regex text, " +
																					  "decision integer );";
	public static void onCreate(SQLiteDatabase database)
	{
		Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
		
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		
	}
	
	/**
	 * Drops and recreates the table in one transaction, discarding all rows; if either step
	 * throws, the rollback keeps the old table.
	 */
	public void refreshTable(SQLiteDatabase database)
	{
		database.beginTransaction();
		
		try
		{
			String DROP_TABLE = "drop table if exists walnutSmsRegex";
			database.execSQL(DROP_TABLE);
			onCreate(database);
			
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}
}
