/*
 * Wraps a writable SQLite database for row operations on DataBaseEntry objects. open() must run
 * before create, update, delete or fetchAll, because those calls use the db field it sets. Each
 * entry supplies its own table and column values, and update and delete match rows by the _id
 * column.
 */
package de.mivivan.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseAdapter {

	private DataBaseHelper dbHelper;
	private Context context;
	private SQLiteDatabase db;

	private boolean isOpen;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_IP = "ip";

	public static final String TABLE_SEARCH_RESULT = "sr";

	public DataBaseAdapter(final Context context) {
		this.context = context;
	}

	public DataBaseAdapter open() {
		dbHelper = new DataBaseHelper(context);
		db = dbHelper.getWritableDatabase();

		isOpen = true;
		return this;
	}

	/**
	 * The isOpen guard makes a second close, or a close without open, do nothing.
	 */
	public void close() {
		if (isOpen) {
			dbHelper.close();
			db.close();

			isOpen = false;
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	public long create(final DataBaseEntry entry) {
		return db.insert(entry.getTable(), null, entry.getContentValues());
	}

	public boolean update(final DataBaseEntry entry) {
		return db.update(entry.getTable(), entry.getContentValues(), KEY_ROWID + "=" + entry.getRowId(), null) > 0;
	}

	public boolean delete(final DataBaseEntry entry) {
		return db.delete(entry.getTable(), KEY_ROWID + "=" + entry.getRowId(), null) > 0;
	}

	public Cursor fetchAll(final String table) {
		return db.query(table, null, null, null, null, null, null);
	}

}
