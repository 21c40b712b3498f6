/*
 * Ties an ad view's lifecycle to one activity. The constructor finds the view, attaches a load
 * listener and registers for application-wide activity callbacks. From then on, resume and pause
 * are passed to the ad view, and destruction of the activity destroys the view and unregisters.
 * Callbacks for any other activity are ignored by comparing against the stored activity.
 */
package de.mivivan.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdView;

import de.mivivan.R;

public class AdLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private final Activity mActivity;
    private AdView mAdView;

    public AdLifecycleListener(Activity activity, boolean presentation) {
        this(activity, null, presentation);
    }

    /**
     * Looks the ad view up inside the given view when one is passed, otherwise in the activity's
     * own layout; if neither holds one, nothing is registered and the object stays inert.
     */
    public AdLifecycleListener(Activity activity, View view, boolean presentation) {
        mActivity = activity;
        if (view == null) {
            mAdView = (AdView) mActivity.findViewById(R.id.adView);
        } else {
            mAdView = (AdView) view.findViewById(R.id.adView);
        }

        if (mAdView != null) {
            if (presentation) {
                mAdView.setAdListener(new PresentationAdListener(mAdView));
            } else {
                mAdView.setAdListener(new MyAdListener(mAdView));
            }

            mActivity.getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // ignore
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // ignore
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Callbacks arrive for every activity in the application, so only the stored one is acted
        // on.
        if (mAdView != null && mActivity.equals(activity)) {
            mAdView.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mAdView != null && mActivity.equals(activity)) {
            mAdView.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // ignore
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // ignore
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mAdView != null && mActivity.equals(activity)) {
            mAdView.destroy();
            // Clearing the field and unregistering end all further handling and drop the
            // application's reference to this listener.
            mAdView = null;
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
