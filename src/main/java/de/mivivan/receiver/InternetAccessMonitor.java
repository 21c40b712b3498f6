/*
 * Broadcast receiver that tracks whether the active network is connected and tells registered
 * listeners when that state flips. The first query reads the state from ConnectivityManager; later
 * queries return the cached value, which onReceive updates.
 */
package de.mivivan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import de.mivivan.Services;
import de.mivivan.listener.InternetAccessListener;

import java.util.ArrayList;

public class InternetAccessMonitor extends BroadcastReceiver {
	
	private static boolean isConnected = false;
	private static boolean firstTime = true;
	
	private static ArrayList<InternetAccessListener> listener = new ArrayList<InternetAccessListener>();
	
	public static void addInternetAccessListener(InternetAccessListener l) {
		listener.add(l);
	}
	
	public static void removeInternetAccessListener(InternetAccessListener l) {
		listener.remove(l);
	}
	
	private static void onInternetAccessChanged(boolean isConnected) {
		for (InternetAccessListener l : listener) {
			l.onInternetAccessChanged(isConnected);
		}
	}
	
	public static boolean hasInternetAccess() {
		if (firstTime) {
			isConnected = checkHasAccess();
			firstTime = false;
		}
		
		return isConnected;
	}
	
	private static boolean checkHasAccess() {
		NetworkInfo info = Services.connectivityManager.getActiveNetworkInfo();
		// No active network counts as no access.
		return info == null ? false : info.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Initialises Services from the receiver's context when a broadcast arrives before
		// anything else has.
		if (Services.connectivityManager == null) {
			Services.init(context);
		}
		
		boolean connected = checkHasAccess();
		
		// The first broadcast seeds the cache through hasInternetAccess with the same live value,
		// so it never notifies listeners.
		if (connected != hasInternetAccess()) {
			isConnected = connected;
			onInternetAccessChanged(connected);
		}
	}

}
