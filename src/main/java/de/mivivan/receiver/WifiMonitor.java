/*
 * Broadcast receiver that caches whether Wi-Fi is connected and notifies listeners when that
 * changes; on the emulator isConnected always reports true.
 */
package de.mivivan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import de.mivivan.Services;
import de.mivivan.Util;
import de.mivivan.listener.WifiListener;

import java.util.ArrayList;

public class WifiMonitor extends BroadcastReceiver {
	
	private static ArrayList<WifiListener> listener = new ArrayList<WifiListener>();
	
	private static boolean firstTime = true;
	private static boolean connected;
	
	public static boolean isConnected() {
		if (firstTime) {
			// The first call reads live state and needs Services to be initialised beforehand.
			connected = Services.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
			firstTime = false;
		}
		
		return Util.IS_EMULATOR ? true : connected;
	}
	
	public static void addWifiListener(WifiListener l) {
		listener.add(l);
	}
	
	public static void removeWifiListener(WifiListener l) {
		listener.remove(l);
	}
	
	private static void onWifiChanged(boolean connected) {
		for (WifiListener l : listener) {
			l.onWifiChanged(connected);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Services.connectivityManager == null) {
			Services.init(context);
		}
		
		boolean con = Services.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		
		// The comparison uses the raw field, which starts false. The first broadcast with Wi-Fi up
		// therefore notifies listeners, and firstTime stays set until isConnected runs.
		if (con != connected) {
			onWifiChanged(con);
			connected = con;
		}
	}

}
