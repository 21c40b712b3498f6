package de.mivivan.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The big slide gallery of the presentation screen.
 */
@SuppressWarnings("deprecation")
public class GalleryBig extends Gallery {

	public GalleryBig(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
