/*
 * Holds two result lists, mAdapter for servers found by multicast and mDbAdapter for Pinger
 * results, and posts their refreshers to the GUI handler after each change. It also starts and
 * stops the Scanner and keeps the list of running Pingers.
 */
package de.mivivan.net.search;

import de.mivivan.Util;
import de.mivivan.adapter.SearchResultAdapter;
import de.mivivan.adapter.entries.SearchResult;
import de.mivivan.db.SearchResultDB;
import de.mivivan.pref.PreferencesMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Manage all searches and scans done by the user again and again.
 * 
 * <p>
 * Control the {@link Pinger} done in the app.
 * 
 */
public final class WifiMgr {

	private static WifiMgr instance = new WifiMgr();

	public static WifiMgr getInstance() {
		return instance;
	}

	private SearchResultAdapter mAdapter;
	private SearchResultAdapter mDbAdapter;
	private Runnable mRefresher;
	private Runnable mDbRefresher;
	private Scanner scanner;
	private List<Pinger> pinger;

	private WifiMgr() {
		mAdapter = new SearchResultAdapter();
		mDbAdapter = new SearchResultAdapter();
		mRefresher = Util.getAdapterRefresher(mAdapter);
		mDbRefresher = Util.getAdapterRefresher(mDbAdapter);
		pinger = new ArrayList<Pinger>();
	}

	public SearchResultAdapter getSearchResultAdapter() {
		return mAdapter;
	}

	public SearchResultAdapter getSearchResultPersistableAdapter() {
		return mDbAdapter;
	}

	/**
	 * An entry is added only if neither list holds it already, so a server found both ways shows
	 * once.
	 */
	protected void addSearchResult(final SearchResult entry) {
		if (!mAdapter.contains(entry) && !mDbAdapter.contains(entry)) {
			mAdapter.addSearchResult(entry);
			PreferencesMgr.getGuiHandler().post(mRefresher);
		}
	}

	protected void addPersistableResult(final SearchResultDB entry) {
		if (!mAdapter.contains(entry) && !mDbAdapter.contains(entry)) {
			mDbAdapter.addSearchResult(entry);
			PreferencesMgr.getGuiHandler().post(mDbRefresher);
		}
	}

	/**
	 * Does nothing while a scan runs. Otherwise it clears both lists, posting a refresh only when
	 * clear returns true, starts a new Scanner and has PreferencesMgr refresh the persistable
	 * list.
	 */
	public void startScan() {
		if (!isScanning()) {
			if (mAdapter.clear()) {
				PreferencesMgr.getGuiHandler().post(mRefresher);
			}
			if (mDbAdapter.clear()) {
				PreferencesMgr.getGuiHandler().post(mDbRefresher);
			}
			scanner = new Scanner();
			PreferencesMgr.getInstance().refreshSearchResultPersistableAdapter();
		}
	}

	public void stopScan() {
		if (isScanning()) {
			scanner.stopScan();
		}
	}

	public boolean isScanning() {
		return scanner != null && scanner.isRunning();
	}

	/**
	 * Synchronized with removePinger, because each Pinger removes itself from its own thread when
	 * it finishes.
	 */
	public synchronized Pinger startPinger(final String ip, final boolean persistResult, final long rowId) {
		Pinger p = new Pinger(ip, persistResult, rowId);
		pinger.add(p);
		return p;
	}

	protected synchronized void removePinger(final Pinger pinger) {
		this.pinger.remove(pinger);
	}

	/**
	 * Runs the refreshers on the calling thread rather than posting them to the GUI handler.
	 */
	public void clear() {
		if (mAdapter.clear()) {
			mRefresher.run();
		}
		if (mDbAdapter.clear()) {
			mDbRefresher.run();
		}
	}
}
