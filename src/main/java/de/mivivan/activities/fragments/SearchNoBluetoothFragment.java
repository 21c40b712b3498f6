package de.mivivan.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mivivan.R;

/**
 * Shown in the Bluetooth tab of the search screen: this version searches over Wi-Fi only.
 */
public class SearchNoBluetoothFragment extends SherlockFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_no_bluetooth, container, false);
	}
}
