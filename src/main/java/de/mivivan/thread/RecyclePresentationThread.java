/*
 * Recycles every page of the given presentation on a thread the constructor starts itself, then
 * asks the JVM for a garbage collection.
 */
package de.mivivan.thread;

import de.mivivan.presentation.Page;
import de.mivivan.presentation.Presentation;

public class RecyclePresentationThread extends Thread {

    private Presentation mPresentation;

    public RecyclePresentationThread(Presentation presentation) {
        mPresentation = presentation;
        start();
    }

    @Override
    public void run() {
        for (Page page : mPresentation) {
            page.recycle();
        }
        System.gc();
    }
}
