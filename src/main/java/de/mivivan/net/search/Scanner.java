/*
 * Opens one MulticastReceiver per echo port, waits for the configured scan time, then finishes
 * each receiver. running is true from construction until all receivers have ended, and
 * WifiMgr.isScanning reads it.
 */
package de.mivivan.net.search;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.pref.PreferencesMgr;

/**
 * <p>
 * Creates as much {@link MulticastReceiver} as ports are used by the server
 * <br>
 * and waits until the time runs out.
 * 
 */
public class Scanner extends Thread {

	private boolean running;
	private boolean stop;
	private MulticastReceiver[] receiver;

	protected Scanner() {
		running = true;
		stop = false;
		receiver = new MulticastReceiver[Constant.ECHO_PORTS.length];
		start();
	}

	protected boolean isRunning() {
		return running;
	}

	protected void stopScan() {
		stop = true;
	}

	@Override
	public void run() {
		L.d("Multicast Scanner starting"); //$NON-NLS-1$
		// SCAN_TIME is read as seconds, and a missing or non-numeric value keeps 3. It is
		// multiplied by 10 to count 100 ms ticks, so "5" gives 50 ticks, about 5 s; stopScan ends
		// the wait at the next tick.
		int scanTime = 3;
		try {
			scanTime = Integer.parseInt(PreferencesMgr.getInstance().getString(PreferencesActivity.SCAN_TIME));
		} catch (NumberFormatException nfe) {
		}
		scanTime *= 10;
		for (int i = 0; i < Constant.ECHO_PORTS.length; i++) {
			receiver[i] = new MulticastReceiver(Constant.ECHO_PORTS[i]);
		}
		for (int i = 0; i < scanTime && !stop; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		// finish blocks for each receiver, so running turns false only after every receiver has
		// ended.
		for (int i = 0; i < Constant.ECHO_PORTS.length; i++) {
			receiver[i].finish();
		}
		L.d("Multicast Scanner finished"); //$NON-NLS-1$
		running = false;
	}
}
