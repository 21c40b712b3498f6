/*
 * Lists instruction pages through an InstructionAdapter and opens the tapped entry's web page in
 * an external app with an ACTION_VIEW intent, mapping positions 0 to 4 to fixed pages. An observer
 * on each adapter hides the activity's spinner whenever the data changes and shows a toast when
 * the list is still empty, which is taken as a failed load. From onCreate to onDestroy the
 * fragment listens for Wi-Fi changes; on connect with an empty list, it installs a fresh adapter
 * to retry.
 */
package de.mivivan.activities.fragments;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import de.mivivan.Compatibility;
import de.mivivan.R;
import de.mivivan.adapter.InstructionAdapter;
import de.mivivan.listener.WifiListener;
import de.mivivan.receiver.WifiMonitor;

/**
 * Offers a list of the instruction pages
 *
 */
public class InstructionListFragment extends SherlockListFragment implements WifiListener {

	/**
	 * Last tapped position, saved and restored under the "curChoice" key.
	 */
	private int mCurCheckPosition = 0;

	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WifiMonitor.addWifiListener(this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// create list items
		mAdapter = getAdapter();
		setListAdapter(mAdapter);

		// Restored only on recreation; a fresh start keeps position 0.
		if(savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}
	}

	@Override
	public void onDestroy() {
		WifiMonitor.removeWifiListener(this);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		showDetails(position);
	}

	/**
	 * Opens the selected page in a browser
	 */
	public void showDetails(final int index) {
		mCurCheckPosition = index;

		// Indices not below the item count are ignored, and indices above 4 match no case, so
		// nothing opens for them.
		if(mAdapter.getCount() > index) {
			switch(index) {
			case 0:
				startActivity(new Intent(Intent.ACTION_VIEW).
						setData(Uri.parse("http://www.slide-remote.example/")));
				break;

			case 1:
				startActivity(new Intent(Intent.ACTION_VIEW).
						setData(Uri.parse("http://www.slide-remote.example/docs/instruction")));
				break;

			case 2:
				startActivity(new Intent(Intent.ACTION_VIEW).
						setData(Uri.parse("http://www.slide-remote.example/docs/connection")));
				break;

			case 3:
				startActivity(new Intent(Intent.ACTION_VIEW).
						setData(Uri.parse("http://www.slide-remote.example/docs/premium")));
				break;

			case 4:
				startActivity(new Intent(Intent.ACTION_VIEW).
						setData(Uri.parse("http://www.slide-remote.example/docs/faq")));
				break;
			}
		}
	}

	private ArrayAdapter<String> getAdapter() {
		final ArrayAdapter<String> adapter;
		// On Honeycomb and later, the activated layout lets a row show its selected state.
		if(Compatibility.isHoneycomb()) {
			adapter = new InstructionAdapter(getActivity(), android.R.layout.simple_list_item_activated_1);
		} else {
			adapter = new InstructionAdapter(getActivity(), android.R.layout.simple_list_item_1);
		}

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The observer can fire after the fragment has left its activity, when getActivity
				// returns null, so UI work is skipped then.
				if(getActivity() != null) {
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
					// An empty list after a change is reported as a load failure, such as missing
					// internet access.
					if(mAdapter.isEmpty()) {
						// show toast label for I/O errors
						Toast.makeText(getActivity(),
								R.string.instruction_list_fragment_couldn_t_load_the_instruction_do_you_have_internet_access,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		return adapter;
	}

	@Override
	public void onWifiChanged(final boolean connected) {
		if(connected) {
			// Only an empty list is rebuilt; the spinner is shown until the new adapter's observer
			// hides it.
			if(mAdapter.isEmpty()) {
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				mAdapter = getAdapter();
				setListAdapter(mAdapter);
			}
		}
	}
}
