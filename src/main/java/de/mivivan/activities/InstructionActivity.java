/*
 * Shows the instructions layout with an ad, requesting the indeterminate progress window feature
 * before the content view is set, which Android requires.
 */
package de.mivivan.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import de.mivivan.R;
import de.mivivan.ad.AdLifecycleListener;

public class InstructionActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.instruction);
		
		new AdLifecycleListener(this, false);
	}
}
