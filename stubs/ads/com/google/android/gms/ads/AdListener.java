// Stand-in for the ad SDK, which no registry serves: the callbacks an ad view reports to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(final int errorCode) {
    }
}
