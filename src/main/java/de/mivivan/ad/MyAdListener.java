/*
 * Requests an ad as soon as it is built and reacts to failed loads: codes 1 and 3 send another
 * request, code 2 starts a background check task instead, and any other code is ignored.
 */
package de.mivivan.ad;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.thread.AdFreeCheckerTask;

public class MyAdListener extends AdListener {

    private AdView mView;
    private int mFailCount;

    public MyAdListener(AdView view) {
        mView = view;
        mFailCount = 0;
        loadAd();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        switch (errorCode) {
            case 1:
            case 3:
                // The count is compared before it is incremented, so counts 0 through 4 reload,
                // giving at most five retries.
                if (mFailCount++ < 5) {
                    loadAd();
                }
                break;
            case 2:
                AsyncTaskExecutionHelper.executeParallel(new AdFreeCheckerTask(mView.getContext()));
                break;
            default:

        }
    }

    private void loadAd() {
        AdRequest request = new AdRequest.Builder()
                .build();
        mView.loadAd(request);
    }
}
