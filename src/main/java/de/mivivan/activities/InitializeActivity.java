/*
 * Shows the screen for setting up a presentation on the connected PC, which holds an
 * InitializePcFragment and titles itself with the current presentation's PC file name. It listens
 * to presentation and connection changes only while in the foreground, and closes itself as soon
 * as the connection state changes in either direction. It also stores a selection index that other
 * code sets and reads.
 */
package de.mivivan.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mivivan.R;
import de.mivivan.activities.fragments.InitializePcFragment;
import de.mivivan.ad.AdLifecycleListener;
import de.mivivan.listener.ConnectionListener;
import de.mivivan.listener.PresentationListener;
import de.mivivan.net.SocketMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;

public class InitializeActivity extends SherlockFragmentActivity implements PresentationListener, ConnectionListener {

	/**
	 * Set and read through the accessors below; this class does not interpret the value itself.
	 */
	private int mCurrentSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialize);

		// Sets the initial title the same way a later change would, before any listener is
		// registered.
		presentationChanged(PresentationMgr.getInstance().getPresentation());

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.initialize_content);
		// After recreation the fragment manager already holds the restored fragment, so a new one
		// is added only on a fresh start.
		if (fragment == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.initialize_content, new InitializePcFragment()).commit();
		}

		new AdLifecycleListener(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PresentationMgr.addPresentationListener(this);
		SocketMgr.addConnectionListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PresentationMgr.removePresentationListener(this);
		SocketMgr.removeConnectionListener(this);
	}

	@Override
	public void presentationChanged(final Presentation presentation) {
		// The title change is queued on the handler from PreferencesMgr instead of running on the
		// caller's thread.
		PreferencesMgr.getGuiHandler().post(new Runnable() {

			@Override
			public void run() {
				if (presentation == null) {
					InitializeActivity.this.setTitle(R.string.no_presentation);
				} else {
					InitializeActivity.this.setTitle(presentation.getPcFileName(false));
				}
			}
		});
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		// Any change closes the screen, whether the socket connected or disconnected.
		finish();
	}

	public void setCurrentSelection(int selection) {
		mCurrentSelection = selection;
	}

	public int getCurrentSelection() {
		return mCurrentSelection;
	}

	/**
	 * Saving only shows a toast saying it needs the premium version.
	 */
	public void savePresentation() {
		Toast.makeText(this, R.string.presentations_can_only_be_saved_in_the_premium_version, Toast.LENGTH_LONG).show();
	}
}
