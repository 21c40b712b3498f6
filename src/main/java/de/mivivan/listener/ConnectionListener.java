package de.mivivan.listener;

/**
 * <p>
 * Listener for observing the connection state between <br>
 * TunesBox and PC/Mac/Notebook.
 * 
 */
public interface ConnectionListener {

	/**
	 * Gets called when the connection state has changed.
	 * 
	 * @param connected
	 *            <code>true</code> if the app is connected, <code>false</code>
	 *            if not.
	 */
	void onConnectionChanged(boolean connected);
}
