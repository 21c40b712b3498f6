// Stand-in for the ad SDK, which no registry serves: the calls the app makes do nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(final Context context, final String applicationId) {
    }
}
