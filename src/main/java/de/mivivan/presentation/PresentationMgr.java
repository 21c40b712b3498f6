/*
 * Single shared holder for the current presentation, the running initializer and two image
 * adapters built on demand, plus a static listener list. setPresentation passes a replaced
 * presentation to RecyclePresentationThread, notifies listeners and drops both adapters. The next
 * adapter getter then rebuilds both for the new presentation.
 */
package de.mivivan.presentation;

import de.mivivan.adapter.ImageAdapter;
import de.mivivan.listener.PresentationListener;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.thread.RecyclePresentationThread;

import java.util.ArrayList;

public class PresentationMgr {
	
	/**
	 * Shared by all callers and notified in insertion order on the thread that calls
	 * setPresentation. A listener added twice is notified twice.
	 */
	private static ArrayList<PresentationListener> listener = new ArrayList<PresentationListener>();
	
	public static void addPresentationListener(PresentationListener l) {
		listener.add(l);
	}
	
	public static void removePresentationListener(PresentationListener l) {
		listener.remove(l);
	}
	
	private static void notifyChange(Presentation presentation) {
		for (PresentationListener l : listener) {
			l.presentationChanged(presentation);
		}
	}

	private static PresentationMgr instance = new PresentationMgr();
	
	private Presentation presentation;
	private PresentationInitializer presentationInitializer;
	private ImageAdapter imageAdapterBig;
	private ImageAdapter imageAdapterSmall;
	
	public static PresentationMgr getInstance() {
		return instance;
	}
	
	private PresentationMgr() {}
	
	public Presentation getPresentation() {
		return presentation;
	}
	
	public void setPresentation(Presentation presentation) {
		// The old presentation is not recycled when an equal one is set again; setting null does
		// recycle it.
		if (this.presentation != null && !this.presentation.equals(presentation)) {
			new RecyclePresentationThread(this.presentation);
		}
		
		this.presentation = presentation;
		notifyChange(this.presentation);
		imageAdapterBig = null;
		imageAdapterSmall = null;
	}
	
	public ImageAdapter getImageAdapterBig() {
		if (imageAdapterBig == null) {
			initAdapter();
		}

		return imageAdapterBig;
	}

	public ImageAdapter getImageAdapterSmall() {
		if (imageAdapterSmall == null) {
			initAdapter();
		}

		return imageAdapterSmall;
	}
	
	public PresentationInitializer getPresentationInitializer() {
		return presentationInitializer;
	}
	
	public void setPresentationInitializer(PresentationInitializer presentationInitializer) {
		this.presentationInitializer = presentationInitializer;
	}
	
	/**
	 * Both adapters are built together from the same presentation and gallery border, which may be
	 * null.
	 */
	private void initAdapter() {
		imageAdapterBig = new ImageAdapter(presentation, ImageAdapter.GallerySize.BIG, PreferencesMgr.getInstance().getGalleryBorder());
		imageAdapterSmall = new ImageAdapter(presentation, ImageAdapter.GallerySize.SMALL, PreferencesMgr.getInstance().getGalleryBorder());
	}

}
