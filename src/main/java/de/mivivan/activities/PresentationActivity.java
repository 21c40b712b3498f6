/*
 * Runs the presentation taken from PresentationMgr: onCreate may hold a screen wake lock according
 * to the stored mode, starts StartPresentationTask on a fresh start, and adds gallery and notes
 * fragments at the current slide. Slide changes come back through notifyContentChanged, which
 * records the position and refreshes the notes when the page change succeeds. As a
 * ConnectionListener registered with SocketMgr, the activity finishes when the connection drops,
 * and onDestroy releases the wake lock and unregisters it. Leaving goes through BackPressDialog,
 * and ResetPositionDialog sends a reset command to the PC.
 */
package de.mivivan.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.Constant;
import de.mivivan.R;
import de.mivivan.Services;
import de.mivivan.activities.fragments.PresentationGalleryFragment;
import de.mivivan.activities.fragments.PresentationNotesFragment;
import de.mivivan.ad.AdLifecycleListener;
import de.mivivan.gui.DialogFactory;
import de.mivivan.listener.ConnectionListener;
import de.mivivan.net.SocketMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;
import de.mivivan.thread.StartPresentationTask;

/**
 * Shows a running presentation with its slide gallery and notes.
 *
 */
public class PresentationActivity extends SherlockFragmentActivity implements ConnectionListener {
	/**
	 * Bundle key under which mCurrentPosition survives recreation.
	 */
	public static final String SELECTION = "selection";

	//----------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------

	private Presentation presentation;

	/**
	 * Assigned only when a presentation exists; methods that use these fragments assume that
	 * onCreate got that far.
	 */
	private PresentationGalleryFragment galleryFragment;
	private PresentationNotesFragment notesFragment;

	/**
	 * Stays null unless the wake-lock mode is 2 or 3.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Last page index passed to notifyContentChanged; it starts at 0 and is restored from
	 * SELECTION.
	 */
	private int mCurrentPosition;

	/**
	 * Only stored and exposed through isFingerTouched and setFingerTouched; this class never reads
	 * it itself.
	 */
	private boolean fingerTouched = false;
	/**
	 * Set only when the user confirms leaving, so onDestroy recycles the gallery adapter on a real
	 * exit but not when the activity is destroyed for recreation.
	 */
	private boolean backPressed = false;

	//--------------------------------------------------------------------------------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.presentation);
		} catch (OutOfMemoryError e) {
			try {
				// An IllegalStateException from showing the dialog is swallowed so that finish
				// still runs.
				DialogFactory.showDialog(new DialogFactory.OutOfMemoryDialog(), getSupportFragmentManager());
			} catch (IllegalStateException e1) {
			}
			finish();
			return;
		}

		// Registered before the presentation check, so even the early finish for a missing
		// presentation is paired with the removal in onDestroy.
		SocketMgr.addConnectionListener(this);

		presentation = PresentationMgr.getInstance().getPresentation();

		if (presentation == null) {
			finish();
		} else {
			setTitle(presentation.getPcFileName(false));

			// The stored mode is parsed as an int: 2 holds a dim screen lock, 3 holds a bright
			// one, and any other number leaves wakeLock null; a non-numeric value throws
			// NumberFormatException.
			switch (Integer.parseInt(PreferencesMgr.getInstance().getString(PreferencesActivity.WAKELOCK_MODE))) {
			case 2:
				wakeLock = Services.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ppt");
				// Acquired without a timeout, so it is held until onDestroy releases it.
				wakeLock.acquire();
				break;
			case 3:
				wakeLock = Services.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ppt");
				wakeLock.acquire();
				break;
			}

			// A null bundle means a fresh start, so the task is started and both fragments begin
			// at page 0; on recreation the task is not rerun and, for a saved position of 5, both
			// fragments open at 5.
			if (savedInstanceState == null) {
				AsyncTaskExecutionHelper.executeParallel(new StartPresentationTask(this, presentation));
				galleryFragment = PresentationGalleryFragment.newInstance(0);
				notesFragment = PresentationNotesFragment.newInstance(0);
			} else {
				mCurrentPosition = savedInstanceState.getInt(SELECTION);
				galleryFragment = PresentationGalleryFragment.newInstance(mCurrentPosition);
				notesFragment = PresentationNotesFragment.newInstance(mCurrentPosition);
			}

			// Two separate transactions, each committed, add the gallery and then the notes
			// fragment to their containers.
			getSupportFragmentManager().beginTransaction().add(R.id.presentation_fragment_gallery, galleryFragment).commit();
			getSupportFragmentManager().beginTransaction().add(R.id.presentation_fragment_notes, notesFragment).commit();

			new AdLifecycleListener(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases only if a lock was acquired in onCreate.
		if (wakeLock != null)
			wakeLock.release();
		SocketMgr.removeConnectionListener(this);

		super.onDestroy();
		// Runs after super.onDestroy and only when the user confirmed leaving.
		if (backPressed)
			galleryFragment.recycleAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the current page so that onCreate can reopen both fragments at it.
		outState.putInt(SELECTION, mCurrentPosition);
	}

	/**
	 * The system back key always asks for confirmation first.
	 */
	public void onBackPressed() {
		myOnBackPressed(true);
	}

	/**
	 * Passing false skips the dialog and ends the presentation at once.
	 */
	public void myOnBackPressed(boolean showDialog) {
		if (showDialog) {
			new BackPressDialog().show(getSupportFragmentManager(), "Dialog");
		} else {
			myOnBackPressed();
		}
	}

	/**
	 * Stops the presentation, marks backPressed so onDestroy recycles the gallery adapter, then
	 * finishes; BackPressDialog calls it on confirmation.
	 */
	private void myOnBackPressed() {
		presentation.stop();
		backPressed = true;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.presentation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		// Only the pause item is handled here; any other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.presentation_menu_pause:
			String color = PreferencesMgr.getInstance().getString(PreferencesActivity.SCREEN_PAUSE_COLOR);
			// The value ASK opens a chooser. Any other stored value is passed unchanged as the
			// "color" extra.
			if (color.equals(PauseActivity.ASK)) {
				DialogFactory.showDialog(new DialogFactory.PauseColorChooserDialog(), getSupportFragmentManager());
			} else {
				Intent intent = new Intent(this, PauseActivity.class);
				intent.putExtra("color", color);
				startActivity(intent);
			}
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue;

		// Both volume keys are consumed for every action, so the system volume never changes,
		// while the toast appears only on ACTION_DOWN, once per press.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				Toast.makeText(this, R.string.volume_button_support_is_only_in_the_premium_version_available, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				Toast.makeText(this, R.string.volume_button_support_is_only_in_the_premium_version_available, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		default:
			returnValue = super.dispatchKeyEvent(event);
		}

		return returnValue;
	}

	/**
	 * The position is recorded before the page change, so it is saved even when goToPage returns
	 * false; the notes refresh only when it returns true, for example moving to page 3 shows the
	 * notes for 3.
	 */
	public void notifyContentChanged(int position) {
		mCurrentPosition = position;
		if (presentation.goToPage(position)) {
			notesFragment.updateNotes(position);
		}
	}

	@Override
	public void onConnectionChanged(boolean established) {
		if (!established)
			finish();
	}

	public boolean isFingerTouched() {
		return fingerTouched;
	}

	public void setFingerTouched(boolean fingerTouched) {
		this.fingerTouched = fingerTouched;
	}

	/**
	 * Shown through the fragment manager under the tag "ResetPosition".
	 */
	public void showResetPositionDialog() {
		new ResetPositionDialog().show(getSupportFragmentManager(), "ResetPosition");
	}

	//----------------------------------------------------------------------
	// inner classes
	//----------------------------------------------------------------------

	public static class ResetPositionDialog extends SherlockDialogFragment {
		@Override
		public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
			// Not cancelable, so the user must choose yes or no; since isCancelable() is then
			// false, the cancel listener below stays null.
			setCancelable(false);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; "no" falls through, and the dialog closes by
					// default.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The socket write runs on its own thread to keep network I/O off the UI
						// thread; the toast appears at once without waiting for the write.
						new Thread() {
							public void run() {
								// command for the PC to reset the presentation position
								SocketMgr.getInstance().writeInt(Constant.A_RESET_POSITION);
							}
						}.start();
						Toast.makeText(ResetPositionDialog.this.getActivity(), R.string.position_resetted, Toast.LENGTH_LONG).show();
						break;
					}
				}
			};

			DialogInterface.OnCancelListener onCancelListener = null;
			if (isCancelable()) {
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				};
			}

			return new AlertDialog.Builder(getActivity()).setCancelable(isCancelable()).setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.warning).setMessage(R.string.dialog_presentation_position_reset)
					.setPositiveButton(R.string.yes, onClickListener).setNegativeButton(R.string.no, onClickListener)
					.setOnCancelListener(onCancelListener).create();
		}
	}

	public static class BackPressDialog extends SherlockDialogFragment {
		@Override
		public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
			// Cancelable, and its cancel listener is empty, so cancelling only dismisses and the
			// presentation keeps running.
			setCancelable(true);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// On "yes" the host is cast to PresentationActivity, so this dialog must be
					// shown from that activity.
					case DialogInterface.BUTTON_POSITIVE:
						((PresentationActivity) getActivity()).myOnBackPressed();
						break;
					}
				}
			};

			DialogInterface.OnCancelListener onCancelListener = null;
			if (isCancelable()) {
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				};
			}

			return new AlertDialog.Builder(getActivity()).setCancelable(isCancelable()).setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.end_presentation).setMessage(R.string.dialog_end_presentation)
					.setPositiveButton(R.string.yes, onClickListener).setNegativeButton(R.string.no, onClickListener)
					.setOnCancelListener(onCancelListener).create();
		}
	}
}
