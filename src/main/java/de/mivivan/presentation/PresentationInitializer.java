/*
 * Loads a presentation from the PC over the shared socket in a background task and hands it to
 * PresentationMgr. doInBackground pauses the socket tester and waits for any running search to
 * end. It then sends a fixed order of requests (has presentation, time gaps, init) and reads
 * pages, each with its animation images, notes and video flags. A nested task drives a second,
 * estimated progress bar whose speed follows the real count of images read. cleanAll runs on every
 * exit path, and onPostExecute picks a toast from the error and noPresentation flags.
 */
package de.mivivan.presentation;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.Util;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.activities.fragments.InitializePcFragment;
import de.mivivan.gui.DialogFactory;
import de.mivivan.net.SocketMgr;
import de.mivivan.net.search.Connector;
import de.mivivan.pref.PreferencesMgr;

import java.io.IOException;

public class PresentationInitializer extends AsyncTask<Void, Integer, Presentation> {
	
	private SocketMgr socketMgr;
	private PreferencesMgr preferencesMgr;
	
	private InitializePcFragment fragment;
	
	/**
	 * Starts at 0, takes one step for the start and one per image received. ProgressFaker reads it
	 * from its own thread.
	 */
	private int progress;
	/**
	 * Total image count announced by the PC. It is the real bar's maximum, and times 1000 the fake
	 * bar's maximum.
	 */
	private int sizeWithAnimation;
	/**
	 * Both flags matter only when the result is null; onPostExecute checks error before
	 * noPresentation.
	 */
	private boolean error;
	private boolean noPresentation;
	
	private AsyncTask<Integer, Float, Void> progressFaker;
	
	public PresentationInitializer(InitializePcFragment fragment) {
		this.fragment = fragment;
		this.socketMgr = SocketMgr.getInstance();
		this.preferencesMgr = PreferencesMgr.getInstance();
		progress = 0;
		error = false;
		noPresentation = false;
	}
	
	/**
	 * Lets a recreated fragment be attached while the task runs; every fragment use is guarded
	 * against null.
	 */
	public void setFragment(InitializePcFragment fragment) {
		this.fragment = fragment;
	}
	
	public int getSizeWithAnimation() {
		return sizeWithAnimation;
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onPreExecute() {
		// Setting null here makes PresentationMgr recycle any previous presentation, and listeners
		// see no presentation during loading.
		PresentationMgr.getInstance().setPresentation(null);
	}

	@Override
	protected Presentation doInBackground(Void... arg0) {
		Presentation presentation = new Presentation(true);

		try {
			// The tester is stopped so it takes no bytes of this exchange; cleanAll restarts it.
			socketMgr.stopSocketTester();
			socketMgr.cleanInputStream();

			// Polls every 20 ms while the Connector search runs, since the search uses the same
			// socket.
			while (Connector.getInstance().isSearching() && !Thread.currentThread().isInterrupted()) {
				Thread.sleep(20);
			}

			if (Thread.currentThread().isInterrupted()) {
				cleanAll();
				return null;
			}

			// Cleaned again after the wait to drop anything the search left in the stream.
			socketMgr.cleanInputStream();

			socketMgr.writeInt(Constant.A_HAS_PRESENTATION);
			if (!socketMgr.readBoolean()) {
				noPresentation = true;
				cleanAll();
				return null;
			}
			
			socketMgr.writeInt(Constant.A_TIME_GAPS);

			// Preferences hold seconds as strings, so "3" becomes 3000 ms. A non-numeric value
			// throws, which the Throwable catch below reports as an error.
			long timeGapBegin = Long.valueOf(preferencesMgr.getString(PreferencesActivity.TIME_GAP_BEGIN)) * 1000L;
			long timeGapBetween = Long.valueOf(preferencesMgr.getString(PreferencesActivity.TIME_GAP_BETWEEN)) * 1000L;
			socketMgr.writeLong(timeGapBegin);
			socketMgr.writeLong(timeGapBetween);
			// The halved value is the sleep before each image read; 3000 ms sent gives 1500 ms per
			// image.
			timeGapBetween /= 2;

			if (Thread.currentThread().isInterrupted() || isCancelled()) {
				cleanAll();
				return null;
			}

			socketMgr.writeInt(Constant.A_INIT_PRESENTATION);
			presentation.setPcFilePath(socketMgr.readUTF());
			sizeWithAnimation = socketMgr.readInt();
			if (fragment != null) {
				fragment.setMaxValue(sizeWithAnimation);
			}

			if (Thread.currentThread().isInterrupted() || isCancelled()) {
				cleanAll();
				return null;
			}

			// Example: 10 images give maxFake 10000, which the faker walks in steps of 16.
			int maxFake = sizeWithAnimation * 1000;
			progressFaker = new ProgressFaker();
			AsyncTaskExecutionHelper.executeParallel(progressFaker, maxFake);
			L.d("sizeWithAnimation =", sizeWithAnimation);
			L.d("fakeMax =", maxFake);

			// Publishes 0, then counts the start step, so progress runs one ahead of the images
			// read.
			publishProgress(progress++);
			int size = socketMgr.readInt();
			L.d("read size =", size);

			for (int i = 0; i < size && !Thread.currentThread().isInterrupted() && !isCancelled(); i++) {
				Page page = new Page(i);

				int clickAnimation = socketMgr.readInt();
				L.d("clickAnimation =", clickAnimation);
				// j runs to clickAnimation inclusive, so a page with 2 click animations reads 3
				// images.
				for (int j = 0; j <= clickAnimation && !Thread.currentThread().isInterrupted() && !isCancelled(); j++) {
					System.gc();
					Thread.sleep(timeGapBetween);

					try {
						page.addAnimation(socketMgr.readBufferedImage());
					}
					catch (OutOfMemoryError e) {
						// On OutOfMemoryError the image is skipped and the task is cancelled so
						// both loops stop. A dialog is posted to the GUI thread, and an
						// IllegalStateException from showing it is ignored.
						cancel(false);
						PreferencesMgr.getGuiHandler().post(new Runnable() {
							@Override
							public void run() {
								if (fragment != null) {
									try {
										DialogFactory.showDialog(new DialogFactory.OutOfMemoryDialog(), fragment.getFragmentManager());
									}
									catch (IllegalStateException e) {}
								}
							}
						});
					}
					L.d("readBufferedImage, i =", i, ", j =", j);

					publishProgress(progress++);
				}

				if (Thread.currentThread().isInterrupted() || isCancelled()) {
					break;
				}

				page.setNotes(socketMgr.readNotes());

				page.setVideo(socketMgr.readBoolean());
				page.setAutoPlay(socketMgr.readBoolean());

				// Video pages get a play button drawn over each image. Each original bitmap is
				// recycled once replaced, so only the overlay stays in the page.
				if (page.hasVideo()) {
					try {
						for (int k = 0; k < page.images.size(); k++) {
							Bitmap original = page.images.get(k);							
							page.images.set(k, Util.overlay(original, Util.PLAY_BUTTON, 200));
							original.recycle();
						}
					}
					catch (OutOfMemoryError e) {
						cancel(false);
						PreferencesMgr.getGuiHandler().post(new Runnable() {
							@Override
							public void run() {
								if (fragment != null) {
									try {
										DialogFactory.showDialog(new DialogFactory.OutOfMemoryDialog(), fragment.getFragmentManager());
									}
									catch (IllegalStateException e) {}
								}
							}
						});
					}
				}

				L.d("read notes, hasVideo and isAutoPlay");
				presentation.addPage(page);
			}

			// On cancel or interrupt the faker is stopped, A_CANCEL is sent to the PC, every
			// received bitmap is recycled and null is returned.
			if (Thread.currentThread().isInterrupted() || isCancelled()) {
				progressFaker.cancel(true);
				socketMgr.writeInt(Constant.A_CANCEL);

				for (Page page : presentation) {
					if (page != null) {
						page.recycle();
					}
				}

				presentation = null;
				L.d("Initializer got cancelled.");
			}
			else {
				// Final value is one more than the number of images read.
				publishProgress(progress);
			}

			L.d("real progress :=", System.currentTimeMillis());
		}
		catch (Throwable e) {
			L.e("initializer error", e);

			for (Page page : presentation) {
				if (page != null) {
					page.recycle();
				}
			}

			presentation = null;
			if (progressFaker != null) {
				progressFaker.cancel(true);
			}
			socketMgr.writeInt(Constant.A_CANCEL);
			error = true;
		}

		// The early returns call cleanAll themselves; this covers the normal, cancelled and error
		// paths.
		cleanAll();
		return presentation;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (fragment != null) {
			// Each publishProgress call passes a single value, so only index 0 is used.
			fragment.setProgressValue(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Presentation result) {
		if (result == null) {
			if (error) {
				Toast.makeText(PreferencesMgr.getApplicationContext(), R.string.presentation_initializer_an_error_occured_while_initializing_please_try_again, Toast.LENGTH_LONG).show();
			}
			else if (noPresentation) {
				Toast.makeText(PreferencesMgr.getApplicationContext(), R.string.presentation_initializer_please_select_a_presentation_in_the_pc_application, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(PreferencesMgr.getApplicationContext(), R.string.presentation_initializer_initialization_got_cancelled, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(PreferencesMgr.getApplicationContext(), R.string.presentation_initializer_successfully_initialized_presentation, Toast.LENGTH_LONG).show();
		}
		
		// A null result also makes PresentationMgr recycle any presentation it held.
		PresentationMgr.getInstance().setPresentation(result);
	}
	
	@Override
	protected void onCancelled(Presentation result) {
		PresentationMgr.getInstance().setPresentation(result);
		
		if (fragment != null) {
			fragment.setProgressValue(0);
			fragment.setProgressValueFake(0);
		}
	}
	
	/**
	 * An IOException while cleaning is only logged, so the tester is still resumed and the
	 * manager's reference to this initializer still cleared.
	 */
	private void cleanAll() {
		try {
			socketMgr.cleanInputStream();
		}
		catch (IOException e) {
			L.e("clean error", e);
		}
		
		socketMgr.continueSocketTester();
		PresentationMgr.getInstance().setPresentationInitializer(null);
		System.gc();
	}
	
	/**
	 * Advances an estimated value by 16 units per pause and publishes it as a fraction of maxFake.
	 */
	private class ProgressFaker extends AsyncTask<Integer, Float, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int maxFake = params[0];
			int progressFake = 0;
			long pause = 16;
			
			while (progressFake < maxFake && !Thread.currentThread().isInterrupted() && !isCancelled()) {
				try {
					Thread.sleep(pause);
				}
				catch (InterruptedException e) {}
				
				progressFake += 16;
				publishProgress((float) progressFake / (float) maxFake);
				
				// If real progress is ahead (progressFake / 1000 < progress), the pause shrinks by
				// 1 ms, with a floor of 1 ms; otherwise it grows by 1 ms. Example: progress 5 and
				// progressFake 3000 give 3 < 5, so the pause drops from 16 to 15. Once progress
				// equals sizeWithAnimation, the pause stays as it is.
				if (progress != sizeWithAnimation) {
					if (progressFake / 1000 < progress) {
						pause -= 1;
					}
					else {
						pause += 1;
					}
					
					if (pause < 1) {
						pause = 1;
					}
				}
			}
			
			L.d("fake progress :=", System.currentTimeMillis());
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Float... values) {
			if (fragment != null) {
				fragment.setProgressValueFake(values[0]);
			}
		}
		
	}
}
