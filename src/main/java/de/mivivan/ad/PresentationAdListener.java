/*
 * Keeps the inherited loading and retry behaviour and, once an ad loads, makes both presentation
 * gallery adapters redraw their items.
 */
package de.mivivan.ad;

import com.google.android.gms.ads.AdView;

import de.mivivan.presentation.PresentationMgr;

public class PresentationAdListener extends MyAdListener {

    public PresentationAdListener(AdView view) {
        super(view);
    }

    @Override
    public void onAdLoaded() {
        PresentationMgr.getInstance().getImageAdapterBig().notifyDataSetChanged();
        PresentationMgr.getInstance().getImageAdapterSmall().notifyDataSetChanged();
    }
}
