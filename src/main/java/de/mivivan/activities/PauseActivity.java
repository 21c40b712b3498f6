/*
 * Shows a pause screen in black or white and starts a PausePresentationThread with that color. The
 * color comes from the "color" extra, defaulting to black; the value "ask" closes the activity at
 * once. A "restart" flag in saved state stops the thread from starting a second time when the
 * activity is recreated.
 */
package de.mivivan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mivivan.Compatibility;
import de.mivivan.R;
import de.mivivan.thread.PausePresentationThread;

public class PauseActivity extends SherlockFragmentActivity {

	public static final String ASK = "ask";
	public static final String BLACK = "black";
	public static final String WHITE = "white";

	private String color = BLACK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			// A missing or absent "color" extra leaves the default of black.
			color = Compatibility.getString(this.getIntent().getExtras(), "color", BLACK);
		}

		// The theme has to be set before super.onCreate builds the window, so white selects the
		// light style first.
		if (WHITE.equals(color)) {
			this.setTheme(R.style.light);
		}

		super.onCreate(savedInstanceState);

		if (ASK.equals(color)) {
			finish();

		} else {
			setContentView(R.layout.pause);

			// A fresh start has no saved state and starts the thread; a recreation finds "restart"
			// true from onSaveInstanceState and skips it.
			if (savedInstanceState == null || !savedInstanceState.getBoolean("restart", false)) {
				new PausePresentationThread(color).start();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving the screen starts the thread again with the current color before the activity
		// closes.
		new PausePresentationThread(color).start();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("restart", true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (WHITE.equals(color)) {
			getSupportMenuInflater().inflate(R.menu.return_menu_light, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.return_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_return:
			// The return menu item behaves the same as the back key.
			onBackPressed();
			break;

		default:
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * For example, on a black screen this starts the thread with black, opens a new PauseActivity
	 * with white and finishes this one; the new instance then starts its own thread with white.
	 */
	public void changeColor(View view) {
		new PausePresentationThread(color).start();
		Intent intent = new Intent(this, PauseActivity.class);
		intent.putExtra("color", WHITE.equals(color) ? BLACK : WHITE);
		startActivity(intent);
		finish();
	}
}
