/*
 * Runs the server search as an AsyncTask that starts a WifiMgr scan, polls it every 100 ms while
 * it runs and tells the attached SearchActivity about each step. A non-null searchTask means a
 * search is running; it is set in startSearch and cleared in onPostExecute, which onCancelled also
 * calls.
 */
package de.mivivan.net.search;

import android.os.AsyncTask;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.L;
import de.mivivan.activities.SearchActivity;

/**
 * <p>
 * Combines all methods used to handle the entries shown in <br>
 * {@link SearchActivity}.
 * 
 */
public class Connector {

	private static Connector instance = new Connector();

	public static Connector getInstance() {
		return instance;
	}

	private boolean alreadyScanned;
	private WifiMgr wifiMgr;
	private SearchActivity activity;
	private SearchTask searchTask;

	private Connector() {
		alreadyScanned = false;
		wifiMgr = WifiMgr.getInstance();
	}

	/**
	 * Only the first call starts a search; later calls do nothing.
	 */
	public void initialSearch() {
		if (!alreadyScanned) {
			alreadyScanned = true;
			startSearch();
		}
	}

	/**
	 * The isSearching check allows at most one SearchTask at a time.
	 */
	public void startSearch() {
		if (!isSearching()) {
			searchTask = new SearchTask();
			AsyncTaskExecutionHelper.executeParallel(searchTask, new Void[0]);
		}
	}

	/**
	 * cancel(false) does not interrupt the sleep. The task sees isCancelled on its next poll, and
	 * searchTask stays set until onCancelled runs, so a startSearch right after this does nothing.
	 */
	public void stopSearch() {
		if (searchTask != null) {
			searchTask.cancel(false);
		}
	}

	public boolean isSearching() {
		return searchTask != null;
	}

	public void setSearchActivity(final SearchActivity activity) {
		this.activity = activity;
	}

	/*
	 * ================
	 * Inner classes
	 * ================
	 */

	private class SearchTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				activity.updateSearchRunning();
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				if (!isCancelled()) {
					wifiMgr.startScan();
					Thread.sleep(20);
					if (!isCancelled()) {
						while (wifiMgr.isScanning() && !isCancelled()) {
							// Each poll publishes progress, so the activity redraws while results
							// arrive.
							publishProgress();
							Thread.sleep(100);
						}
					}
				}
			} catch (InterruptedException e) {
				L.e(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			if (activity != null) {
				activity.updateSearchRunning();
			}
		}

		@Override
		protected void onPostExecute(final Void result) {
			searchTask = null;
			if (activity != null) {
				activity.updateSearchRunning();
			}
		}

		/**
		 * Stops the scan, then reuses onPostExecute to clear searchTask and refresh the activity.
		 */
		@Override
		protected void onCancelled(final Void result) {
			wifiMgr.stopScan();
			onPostExecute(result);
		}
	}
}
