/*
 * Runs the device-search screen, showing a Wi-Fi search fragment and a no-Bluetooth fragment side
 * by side when the layout has a visible Bluetooth frame, or as two action-bar tabs that share the
 * Wi-Fi container otherwise. While the activity is in the foreground it registers itself with the
 * shared Connector, so the search can call updateSearchRunning, which mirrors the search state
 * into the title-bar spinner and the refresh or stop menu. The Wi-Fi and connection listeners are
 * added in onCreate and removed in onDestroy. A reported connection closes any open dialog and
 * finishes the activity.
 */
package de.mivivan.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.activities.fragments.SearchNoBluetoothFragment;
import de.mivivan.activities.fragments.SearchWifiFragment;
import de.mivivan.ad.AdLifecycleListener;
import de.mivivan.gui.DialogFactory;
import de.mivivan.listener.ConnectionListener;
import de.mivivan.listener.WifiListener;
import de.mivivan.net.SocketMgr;
import de.mivivan.net.search.Connector;
import de.mivivan.receiver.WifiMonitor;
import de.mivivan.thread.ManualIpFromPcTask;

/**
 * This class is used for changing between the fragments for the wlan
 * and no bluetooth search
 *
 */
public class SearchActivity extends SherlockFragmentActivity implements WifiListener, ConnectionListener {

	/**
	 * Shared Connector instance; it holds this activity as its callback target between onResume
	 * and onPause.
	 */
	private final Connector connector = Connector.getInstance();
	/**
	 * Search state the UI currently shows, compared against the Connector's state to detect
	 * changes.
	 */
	private boolean mScanning;
	/**
	 * True when both fragments are on screen at once; it decides which container ids are used and
	 * whether the selected tab matters.
	 */
	private boolean mDualPane;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.search);
		// The spinner stays hidden until updateSearchRunning sees a running search.
		setSupportProgressBarIndeterminateVisibility(false);

		final View detailsFrame = findViewById(R.id.search_fragment_bluetooth);
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		if(mDualPane) {
			// In dual pane, both fragments are placed straight away; a null transaction makes each
			// method create and commit its own.
			updateBluetoothFragment(false, null);
			updateWifiFragment(null);
		} else {
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(true);
			// The Wi-Fi tab is added as selected, so the action bar calls its listener, which
			// fills the shared container.
			actionBar.addTab(actionBar.newTab().setText(R.string.wifi)
					.setTabListener(new MyTabbListener(true)), true);
			actionBar.addTab(actionBar.newTab().setText(R.string.bluetooth)
					.setTabListener(new MyTabbListener(false)));
		}

		// Registered before initialSearch so that any callback during the first search reaches
		// this activity.
		connector.setSearchActivity(this);
		connector.initialSearch();

		// Reset before the first check: if initialSearch already started a search, the states
		// differ and the spinner and stop menu are turned on.
		mScanning = false;
		updateSearchRunning();

		WifiMonitor.addWifiListener(this);
		SocketMgr.addConnectionListener(this);

		new AdLifecycleListener(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		connector.setSearchActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the Connector holds null instead of this activity.
		connector.setSearchActivity(null);
	}

	@Override
	protected void onDestroy() {
		WifiMonitor.removeWifiListener(this);
		SocketMgr.removeConnectionListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if(menu != null) {
			// Old items are cleared so that switching between the stop and refresh menus does not
			// stack both.
			menu.clear();
		}

		// updateSearchRunning calls invalidateOptionsMenu, which re-runs this method after
		// mScanning changes.
		if(mScanning) {
			getSupportMenuInflater().inflate(R.menu.search_menu_stop, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.search_menu_refresh, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch(item.getItemId()) {
		case R.id.search_menu_refresh_item:
			connector.startSearch();
			break;

		case R.id.search_menu_show_ip:
			ManualIpFromPcTask.startTask();
			DialogFactory.showDialog(new DialogFactory.ShowIpDialog(), getSupportFragmentManager());
			break;

		case R.id.search_menu_ip_manual_item:
			DialogFactory.showDialog(new DialogFactory.IpManualDialog(), getSupportFragmentManager());
			break;

		case R.id.search_menu_stop_item:
			connector.stopSearch();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@SuppressWarnings("boxing")
	public void updateSearchRunning() {
		final boolean scanning = connector.isSearching();
		L.i("UpdateScanRunning, scanning =", scanning, "mScanning =",mScanning);

		if(scanning != mScanning) {
			mScanning = scanning;

			setSupportProgressBarIndeterminateVisibility(scanning);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Puts a SearchNoBluetoothFragment into the Bluetooth container in dual pane, or into the
	 * shared Wi-Fi container when the selected tab is not at position 0. Nothing happens when
	 * bluetooth is true or the fragment is already there.
	 */
	private void updateBluetoothFragment(final boolean bluetooth, FragmentTransaction ft) {
		// in dual pane mode it does not matter which tab is selected
		if(mDualPane
				|| getSupportActionBar().getSelectedTab().getPosition() != 0) {

			final Fragment fragmentNoBluetooth = getSupportFragmentManager().findFragmentById(
					mDualPane ? R.id.search_fragment_bluetooth : R.id.search_fragment_wifi);

			if(!bluetooth &&
					!(fragmentNoBluetooth instanceof SearchNoBluetoothFragment)) {
				// A transaction passed in from a tab callback is committed by the action bar, so
				// only a transaction created here is committed here, allowing state loss.
				final boolean commit = (ft == null);
				if(commit) {
					ft = getSupportFragmentManager().beginTransaction();
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(mDualPane ?
						R.id.search_fragment_bluetooth : R.id.search_fragment_wifi, new SearchNoBluetoothFragment());

				if(commit) {
					ft.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Always targets the Wi-Fi container; in tab mode it is skipped while the tab at position 1 is
	 * selected. It replaces the content only when a SearchWifiFragment is not already there.
	 */
	private void updateWifiFragment(FragmentTransaction ft) {
		// in dual pane mode it does not matter which tab is selected
		if(mDualPane
				|| getSupportActionBar().getSelectedTab().getPosition() != 1) {

			final Fragment fragmentWifi = getSupportFragmentManager().findFragmentById(R.id.search_fragment_wifi);

			if(!(fragmentWifi instanceof SearchWifiFragment)) {
				final boolean commit = (ft == null);
				if(commit) {
					ft = getSupportFragmentManager().beginTransaction();
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(R.id.search_fragment_wifi, new SearchWifiFragment());

				if(commit) {
					ft.commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onWifiChanged(final boolean connected) {
		// The connected flag is ignored; the Wi-Fi fragment is re-placed only if it is missing.
		updateWifiFragment(null);
	}

	@Override
	public void onConnectionChanged(final boolean connected) {
		if(connected) {
			// Dialog removal and finish are posted to the UI thread, where fragment and activity
			// calls belong.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						DialogFactory.removeDialog(getSupportFragmentManager());

					} catch(final IllegalStateException e) {}
					// Because the IllegalStateException above is swallowed, finish still runs even
					// when removing the dialog fails.
					SearchActivity.this.finish();
				}
			});
		}
	}

	/**
	 * One listener per tab; the flag picks which update runs inside the action bar's transaction,
	 * and the Bluetooth tab always passes false, so it shows the no-Bluetooth fragment.
	 */
	private class MyTabbListener implements ActionBar.TabListener {

		private boolean wifi;

		public MyTabbListener(final boolean wifi) {
			this.wifi = wifi;
		}

		@Override
		public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
			if(wifi) {
				updateWifiFragment(ft);
			} else {
				updateBluetoothFragment(false, ft);
			}
		}

		@Override
		public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {}

		@Override
		public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {}
	}
}
