/*
 * Creates storage.db with the sr table when SQLiteOpenHelper first opens it: an autoincrement _id
 * key and a required ip text column.
 */
package de.mivivan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATA_BASE_NAME = "storage.db";
	/**
	 * Raising this number makes onUpgrade run on the next open.
	 */
	private static final int DATA_BASE_VERSION = 1;

	private static final String CREATE_SEARCH_RESULT = "create table " + DataBaseAdapter.TABLE_SEARCH_RESULT + " (" + DataBaseAdapter.KEY_ROWID + " integer primary key autoincrement, " + DataBaseAdapter.KEY_IP + " text not null);";

	private static final String DROP_SEARCH_RESULT = "drop table if exists " + DataBaseAdapter.TABLE_SEARCH_RESULT;

	public DataBaseHelper(final Context context) {
		super(context, DATA_BASE_NAME, null, DATA_BASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(CREATE_SEARCH_RESULT);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Any version change drops the table and recreates it, so all stored rows are lost.
		db.execSQL(DROP_SEARCH_RESULT);
		onCreate(db);
	}

}
