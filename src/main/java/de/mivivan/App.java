/*
 * Runs once at application start to set the debug flag, initialize preferences, start the
 * background version check and initialize the Mobile Ads SDK.
 */
package de.mivivan;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.ads.MobileAds;

import de.mivivan.pref.PreferencesMgr;
import de.mivivan.thread.VersionCheckerTask;

public class App extends Application {

    public static boolean DEBUG;

    @Override
    public void onCreate() {
        // Set first, because L writes logs only while this flag is true.
        DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        PreferencesMgr.getInstance().init(this);

        AsyncTaskExecutionHelper.executeParallel(VersionCheckerTask.getInstance(), new Void[]{});

        super.onCreate();

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

}
