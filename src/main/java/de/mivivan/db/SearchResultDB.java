/*
 * Makes a SearchResult storable through DataBaseAdapter by holding its row id and mapping it to
 * the sr table.
 */
package de.mivivan.db;

import android.content.ContentValues;

import de.mivivan.Security;
import de.mivivan.adapter.entries.SearchResult;

public class SearchResultDB extends SearchResult implements DataBaseEntry {

	private long rowId;

	@Override
	public long getRowId() {
		return rowId;
	}

	@Override
	public SearchResultDB setRowId(final long rowId) {
		this.rowId = rowId;
		return this;
	}

	@Override
	public String getTable() {
		return DataBaseAdapter.TABLE_SEARCH_RESULT;
	}

	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		// Only the ip column is written, and it holds the result of Security.encrypt(getIp()).
		values.put(DataBaseAdapter.KEY_IP, Security.encrypt(getIp()));

		return values;
	}

}
