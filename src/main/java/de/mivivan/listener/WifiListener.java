package de.mivivan.listener;

/**
 * <p>
 * Listener for detecting changes on Wifi access.
 * 
 */
public interface WifiListener {

	/**
	 * Gets called when the Wifi access has changed.
	 * 
	 * @param hasAccess
	 *            <code>true</code> if the app has recently access to Wifi,
	 *            <code>false</code> if not.
	 */
	void onWifiChanged(final boolean hasAccess);
}
