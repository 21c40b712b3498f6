package de.mivivan.listener;

/**
 * <p>
 * Listener for detecting changes over internet access.
 * 
 */
public interface InternetAccessListener {

	/**
	 * Gets called when the internet access has changed.
	 * 
	 * @param hasAccess
	 *            <code>true</code> if the app has recently access to the
	 *            internet, <code>false</code> if not.
	 */
	void onInternetAccessChanged(final boolean hasAccess);
}
