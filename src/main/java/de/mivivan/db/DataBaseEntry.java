/*
 * Row contract for DataBaseAdapter: row id, target table, column values.
 */
package de.mivivan.db;

import android.content.ContentValues;

public interface DataBaseEntry {

	public long getRowId();

	public DataBaseEntry setRowId(final long rowId);

	public ContentValues getContentValues();

	public String getTable();

}
