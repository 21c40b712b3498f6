/*
 * Drives the PC tab: a load/cancel button, a save button and menu item, a progress bar, and the
 * app icon, whose colour saturation rises from grey as loading progresses. Starting a load creates
 * a PresentationInitializer, registers it in the PresentationMgr singleton and runs it in
 * parallel; the public setters update the bar and the icon. Because the manager keeps the
 * initializer, a recreated fragment re-reads its progress and re-attaches itself in
 * onActivityCreated, then detaches in onDestroy. Presentation-change events reset the button text
 * and re-check whether saving is allowed.
 */
package de.mivivan.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.activities.InitializeActivity;
import de.mivivan.listener.PresentationListener;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationInitializer;
import de.mivivan.presentation.PresentationMgr;

import java.io.InputStream;

/**
 * This fragment is used for the tab <code>Pc</code> in the
 * {@link InitializeActivity}. It offers the load button for loading the
 * presentation and the save button for saving it on the
 * device.
 *
 */
public class InitializePcFragment extends SherlockFragment implements
		PresentationListener {

	/**
	 * Static, so one decoded icon is shared across instances; onDestroy recycles and clears it, so
	 * the next instance decodes it again.
	 */
	private static Bitmap appIcon;

	private Button mLoadButton;
	private Button mSaveButton;
	private ImageView mImage;
	private ProgressBar mProgressBar;

	/**
	 * Captured in onPrepareOptionsMenu so setSaveButtonEnabled can also toggle the menu item; null
	 * until then.
	 */
	private Menu mMenu;

	/**
	 * Saturation 0 draws the icon grey and 1 in full colour.
	 */
	private ColorMatrix mColorMatrix;

	private PresentationMgr presentationMgr;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presentationMgr = PresentationMgr.getInstance();

		// Without this flag, this fragment's menu callbacks are not called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@SuppressWarnings("hiding") final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.initialize_pc, null);

		mLoadButton = (Button) root.findViewById(R.id.initialize_pc_button_load);
		mSaveButton = (Button) root.findViewById(R.id.initialize_pc_button_save);
		mImage = (ImageView) root.findViewById(R.id.initialize_pc_imageView);
		mProgressBar = (ProgressBar) root.findViewById(R.id.initialize_pc_progress_bar);

		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Decodes the bitmap only when no usable copy exists; every new view gets it.
		if(appIcon == null || appIcon.isRecycled()) {
			// Any failure is only logged; appIcon may then stay null, and setImageBitmap(null)
			// shows no image.
			try {
				final InputStream icon = getResources().openRawResource(R.raw.img_app_icon_full_size);
				appIcon = BitmapFactory.decodeStream(icon);
				icon.close();
			} catch(final Throwable e) {
				L.e(e);
			}
		}
		mImage.setImageBitmap(appIcon);

		// Init colormatrix
		mColorMatrix = new ColorMatrix();
		// Loading starts fully grey; progress later raises the saturation.
		mColorMatrix.setSaturation(0);
		mImage.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));

		setLoadButtonText();
		checkSaveButton();

		// if the async task is running
		if(presentationMgr.getPresentationInitializer() != null) {
			setMaxValue(presentationMgr.getPresentationInitializer().getSizeWithAnimation());
			setProgressValue(presentationMgr.getPresentationInitializer().getProgress());

			// Progress as a fraction of the total: 30 out of 120 gives a saturation of 0.25. The
			// float casts avoid integer division, which would give 0.
			setProgressValueFake((float) presentationMgr.getPresentationInitializer().getProgress() /
					(float) presentationMgr.getPresentationInitializer().getSizeWithAnimation());

			// Re-points the initializer at this instance so its updates reach the current views.
			presentationMgr.getPresentationInitializer().setFragment(this);
		}

		final MyOnClickListner myOnClickListner = new MyOnClickListner();
		mLoadButton.setOnClickListener(myOnClickListner);
		mSaveButton.setOnClickListener(myOnClickListner);

		PresentationMgr.addPresentationListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		final PresentationInitializer initializer = presentationMgr.getPresentationInitializer();
		if(initializer != null) {
			initializer.setFragment(null);
		}

		PresentationMgr.removePresentationListener(this);

		if(appIcon != null) {
			// Recycling frees the pixel memory; setting null makes the next instance decode the
			// icon again.
			appIcon.recycle();
			appIcon = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, @SuppressWarnings("hiding") final MenuInflater inflater) {
		inflater.inflate(R.menu.initialize_pc, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		mMenu = menu;
		// The menu is known only from here on, so the save item's state is applied again now.
		checkSaveButton();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case R.id.initialize_menu_save:
			((InitializeActivity) getSherlockActivity()).savePresentation();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void setMaxValue(final int maxValue) {
		mProgressBar.setMax(maxValue);
	}

	public void setProgressValue(final int progress) {
		mProgressBar.setProgress(progress);
	}

	/**
	 * Expects a fraction from 0 to 1, which maps directly to saturation.
	 */
	public void setProgressValueFake(final float progress) {
		mColorMatrix.setSaturation(progress);
		mImage.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
	}

	private class MyOnClickListner implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			final Button b = (Button) v;
			switch(b.getId()) {
			case R.id.initialize_pc_button_load: {
				// start import
				if(b.getText().equals(getString(R.string.initialize_pc_load_pc_presentation))) {
					// Guards against starting a second initializer while one is registered.
					if(presentationMgr.getPresentationInitializer() == null) {
						final PresentationInitializer presentationInitializer =
								new PresentationInitializer(InitializePcFragment.this);

						// Registered before it runs, so a quick end can unregister it, and before the
						// text update so setLoadButtonText switches to the cancel text.
						PresentationMgr.getInstance().setPresentationInitializer(presentationInitializer);
						AsyncTaskExecutionHelper.executeParallel(presentationInitializer, new Void[0]);

						setLoadButtonText();
					}

				} else if(b.getText().equals(getString(R.string.cancel))) {
					// cancel import
					if(presentationMgr.getPresentationInitializer() != null) {
						// cancel(false) does not interrupt a running step; isCancelled is then
						// checked so that a task that had already finished does not show the
						// toast.
						presentationMgr.getPresentationInitializer().cancel(false);

						if(presentationMgr.getPresentationInitializer().isCancelled()) {
							Toast.makeText(getSherlockActivity(), R.string.fragment_initialize_pc_initialization_got_cancelled,
									Toast.LENGTH_LONG).show();
							// Disabled to block repeated taps; setLoadButtonText enables it again.
							b.setEnabled(false);
						}
					}
				}
				break;
			}

			case R.id.initialize_pc_button_save: {
				((InitializeActivity) getSherlockActivity()).savePresentation();
				break;
			}
			}
		}
	}

	private void setLoadButtonText() {
		// The label depends only on whether an initializer is registered: none shows the load
		// text, otherwise the cancel text.
		mLoadButton.setText(presentationMgr.getPresentationInitializer() == null ?
				R.string.initialize_pc_load_pc_presentation : R.string.cancel);
		mLoadButton.setEnabled(true);
	}

	public void setSaveButtonEnabled(final boolean enable) {
		// Both targets are null-checked because this can run before the view or the menu exists.
		if(mSaveButton != null) {
			mSaveButton.setEnabled(enable);
		}

		if(mMenu != null) {
			final MenuItem saveItem = mMenu.findItem(R.id.initialize_menu_save);
			if(saveItem != null) {
				saveItem.setEnabled(enable);
			}
		}
	}

	public void checkSaveButton() {
		// Saving is allowed only when a presentation exists and came from the PC.
		setSaveButtonEnabled(presentationMgr.getPresentation() != null && presentationMgr.getPresentation().isFromPc());
	}

	@Override
	public void presentationChanged(final Presentation presentation) {
		// execute it on the ui thread
		mSaveButton.post(new Runnable() {
			@Override
			public void run() {
				setLoadButtonText();
				checkSaveButton();
			}
		});
	}
}
