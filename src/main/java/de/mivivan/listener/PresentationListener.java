package de.mivivan.listener;

import de.mivivan.presentation.Presentation;

/**
 * <p>
 * Designed for listening on presentation changes.
 * 
 */
public interface PresentationListener {

	/**
	 * Gets called when the presentation has changed.
	 */
	void presentationChanged(final Presentation presentation);
}
