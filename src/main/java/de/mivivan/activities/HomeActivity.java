/*
 * Runs the app's home screen, a grid of image buttons whose icons show the state of the Wi-Fi,
 * internet access, PC connection and loaded presentation. It reads that state from the static
 * monitors and managers when created, then subscribes to them as a listener so later changes swap
 * the icons. The click handlers check the same state before opening the next screen or showing a
 * toast. Listeners and broadcast receivers are added in onCreate and removed again in onDestroy,
 * so each subscription lasts for the activity's whole lifetime.
 */
package de.mivivan.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mivivan.R;
import de.mivivan.Util;
import de.mivivan.ad.AdLifecycleListener;
import de.mivivan.gui.DialogFactory;
import de.mivivan.listener.ConnectionListener;
import de.mivivan.listener.InternetAccessListener;
import de.mivivan.listener.PresentationListener;
import de.mivivan.listener.WifiListener;
import de.mivivan.net.SocketMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;
import de.mivivan.receiver.InternetAccessMonitor;
import de.mivivan.receiver.WifiMonitor;
import de.mivivan.thread.VersionCheckerTask;

public class HomeActivity extends SherlockFragmentActivity implements WifiListener, ConnectionListener,
		PresentationListener, InternetAccessListener {

	/**
	 * Bundle key that onSaveInstanceState always writes as false.
	 */
	private static final String FIRST_START = "firstStart";

	private ImageButton presentation;
	private ImageButton initialize;
	private ImageButton instruction;
	private ImageButton connect;
	private ImageButton wifi;

	private WifiMonitor wifiMonitor;
	private InternetAccessMonitor internetAccessMonitor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are opened before super.onCreate, so they are already open while the
		// superclass restores state; onBackPressed closes them.
		PreferencesMgr.getInstance().open();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		WifiMonitor.addWifiListener(this);
		SocketMgr.addConnectionListener(this);
		PresentationMgr.addPresentationListener(this);
		InternetAccessMonitor.addInternetAccessListener(this);

		presentation = (ImageButton) findViewById(R.id.home_button_presentation);
		// The presentation icon is on only when a presentation exists and the socket is connected;
		// presentationChanged applies the same rule later.
		if (PresentationMgr.getInstance().getPresentation() != null) {
			presentation.setImageResource(SocketMgr.getInstance().isConnected() ? R.drawable.ic_home_presentation_on : R.drawable.ic_home_presentation_off);
		} else {
			presentation.setImageResource(R.drawable.ic_home_presentation_off);
		}

		initialize = (ImageButton) findViewById(R.id.home_button_initialize);
		initialize.setImageResource(SocketMgr.getInstance().isConnected() ? R.drawable.ic_home_initialize_on : R.drawable.ic_home_initialize_off);

		instruction = (ImageButton) findViewById(R.id.home_button_instructions);
		instruction.setImageResource(InternetAccessMonitor.hasInternetAccess() ? R.drawable.ic_home_instruction_on : R.drawable.ic_home_instruction_off);

		connect = (ImageButton) findViewById(R.id.home_button_connect);
		// The connect icon is the reverse of the connection state: a connected socket shows the
		// network-off image.
		connect.setImageResource(SocketMgr.getInstance().isConnected() ? R.drawable.ic_home_network_off : R.drawable.ic_home_network_on);
		connect.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				boolean handled = true;

				if (SocketMgr.getInstance().isConnected()) {
					SocketMgr.getInstance().disconnect();
					Toast.makeText(HomeActivity.this, R.string.activity_home_connection_got_closed, Toast.LENGTH_LONG).show();

				} else {
					// Returning false leaves the long press unconsumed when there is no connection
					// to close.
					handled = false;
				}

				return handled;
			}
		});

		wifi = (ImageButton) findViewById(R.id.home_button_wifi);
		wifi.setImageResource(WifiMonitor.isConnected() ? R.drawable.ic_home_wifi_on : R.drawable.ic_home_wifi_off);

		new AdLifecycleListener(this, false);

		// Two separate receivers listen for connectivity changes; the Wi-Fi monitor also listens
		// for Wi-Fi state changes. Both are unregistered in onDestroy.
		internetAccessMonitor = new InternetAccessMonitor();
		registerReceiver(internetAccessMonitor, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		wifiMonitor = new WifiMonitor();
		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(wifiMonitor, intentFilter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(FIRST_START, false);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The version checker holds this activity only while it is in the foreground; onPause
		// resets it to null.
		VersionCheckerTask.getInstance().setActivity(this);
		setTitle(R.string.app_name);
	}

	@Override
	protected void onPause() {
		VersionCheckerTask.getInstance().setActivity(null);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		WifiMonitor.removeWifiListener(this);
		SocketMgr.removeConnectionListener(this);
		PresentationMgr.removePresentationListener(this);
		InternetAccessMonitor.removeInternetAccessListener(this);

		unregisterReceiver(internetAccessMonitor);
		unregisterReceiver(wifiMonitor);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		PreferencesMgr.getInstance().close();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_rate:
			Util.openGooglePlay(this);
			break;

		case R.id.menu_premium:
			DialogFactory.showDialog(new DialogFactory.PremiumVersionDialog(), this.getSupportFragmentManager());
			break;

		// A failure to start the share chooser target is swallowed, so the menu action then does
		// nothing.
		case R.id.menu_share_without_actionprovider:
			try {
				startActivity(getShareIntent());
			} catch (Exception e) {
				// ignore
			}
			break;

		case R.id.menu_contact:
			Util.sendEmail(this);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private Intent getShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		return shareIntent;
	}

	/**
	 * Opening the presentation screen needs both a live connection and a loaded presentation;
	 * otherwise only a toast appears.
	 */
	public void presentation(View view) {
		if (SocketMgr.getInstance().isConnected() && PresentationMgr.getInstance().getPresentation() != null) {
			startActivity(new Intent(this, PresentationActivity.class));

		} else {
			Toast.makeText(this, R.string.activity_home_you_need_to_initialize_a_presentation_first, Toast.LENGTH_SHORT).show();
		}
	}

	public void initialize(View view) {
		if (SocketMgr.getInstance().isConnected()) {
			startActivity(new Intent(this, InitializeActivity.class));

		} else {
			Toast.makeText(this, R.string.activity_home_you_need_to_connect_to_a_pc_first, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Connecting is refused while a connection already exists; ending a connection is done by the
	 * long press set up in onCreate.
	 */
	public void connect(View view) {
		if (SocketMgr.getInstance().isConnected()) {
			Toast.makeText(this, R.string.activity_home_your_device_is_already_connected, Toast.LENGTH_LONG).show();
		} else {
			startActivity(new Intent(this, SearchActivity.class));
		}
	}

	public void wifi(View view) {
		Toast.makeText(this, WifiMonitor.isConnected() ? R.string.activity_home_your_wifi_is_connected : R.string.activity_home_you_need_to_connect_to_a_wifi, Toast.LENGTH_SHORT).show();
	}

	public void instruction(View view) {
		if (InternetAccessMonitor.hasInternetAccess()) {
			startActivity(new Intent(this, InstructionActivity.class));
		} else {
			Toast.makeText(this, R.string.home_activity_you_have_no_internet_access_for_reading_the_instruction, Toast.LENGTH_LONG).show();
		}
	}

	public void preferences(View view) {
		startActivity(new Intent(this, PreferencesActivity.class));
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		initialize.setImageResource(connected ? R.drawable.ic_home_initialize_on : R.drawable.ic_home_initialize_off);

		if (connected) {
			connect.setImageResource(R.drawable.ic_home_network_off);
		} else {
			connect.setImageResource(R.drawable.ic_home_network_on);
		}

		// The presentation icon depends on the connection state too, so a connection change also
		// refreshes it using the current presentation.
		presentationChanged(PresentationMgr.getInstance().getPresentation());
	}

	@Override
	public void onWifiChanged(boolean connected) {
		wifi.setImageResource(connected ? R.drawable.ic_home_wifi_on : R.drawable.ic_home_wifi_off);
	}

	@Override
	public void presentationChanged(final Presentation presentation) {
		// The update is posted to the button's message queue, so the icon is changed on the UI
		// thread whatever thread reports the change.
		this.presentation.post(new Runnable() {

			@Override
			public void run() {
				if (presentation != null) {
					HomeActivity.this.presentation.setImageResource(SocketMgr.getInstance().isConnected() ? R.drawable.ic_home_presentation_on : R.drawable.ic_home_presentation_off);

				} else {
					HomeActivity.this.presentation.setImageResource(R.drawable.ic_home_presentation_off);
				}
			}
		});
	}

	@Override
	public void onInternetAccessChanged(boolean connected) {
		instruction.setImageResource(connected ? R.drawable.ic_home_instruction_on : R.drawable.ic_home_instruction_off);
	}
}
