/*
 * Checks the ad views that the screens set up. Each of four screens must give its ad view a
 * MyAdListener. An AdLifecycleListener must pass the host activity's lifecycle on to a counting ad
 * view. MyAdListener must cap its retries after failures, and failure code 2 must open the ad-free
 * dialog only when the ad host resolves to the loopback address. The ad host's address is changed
 * by rewriting the hosts file that the JVM reads; it is reset after every test.
 */
package de.mivivan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.activities.HomeActivity;
import de.mivivan.activities.InitializeActivity;
import de.mivivan.activities.InstructionActivity;
import de.mivivan.activities.SearchActivity;
import de.mivivan.gui.DialogFactory;

/** Job 15: each screen's ad view, its retries and the ad-blocker check. */
@RunWith(RobolectricTestRunner.class)
public class AdListenerTest {

    /**
     * The JVM resolves host names from the file named by this system property, so writing to it
     * changes name look-ups for the whole test run.
     */
    private static final File HOSTS = new File(System.getProperty("jdk.net.hosts.file"));

    /** An ad view that counts what the app asks of it. */
    static class CountingAdView extends AdView {
        /**
         * Counts loadAd calls; the request itself is ignored, so nothing goes to the network.
         */
        int loads;
        /**
         * Lifecycle calls are appended in order, so one string comparison checks both which calls
         * were made and their order.
         */
        String calls = "";

        CountingAdView(Activity activity) {
            // A null attribute set is passed and the id is set by hand so code that looks for
            // R.id.adView finds this view.
            super(activity, null);
            setId(R.id.adView);
        }

        @Override
        public void loadAd(AdRequest request) {
            loads++;
        }

        @Override
        public void resume() {
            calls += "resume ";
        }

        @Override
        public void pause() {
            calls += "pause ";
        }

        @Override
        public void destroy() {
            calls += "destroy";
        }
    }

    @After
    public void restoreHosts() throws Exception {
        // Leaves only the localhost mapping, so a blocked-host entry written by a test cannot
        // affect the next one.
        Files.write(HOSTS.toPath(), "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachScreensAdViewGetsItsListenerAndFollowsTheScreen() {
        Class<?>[] screens = {HomeActivity.class, SearchActivity.class, InitializeActivity.class, InstructionActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // The class name is the failure message, so a failing screen is named.
            assertTrue(screen.getName(), ((AdView) activity.findViewById(R.id.adView)).getAdListener() instanceof MyAdListener);
        }

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        FrameLayout frame = new FrameLayout(controller.get());
        CountingAdView ad = new CountingAdView(controller.get());
        frame.addView(ad);
        // The listener is not kept; the asserts show that its constructor attached a
        // PresentationAdListener to the ad view found in the frame and loaded it once.
        new AdLifecycleListener(controller.get(), frame, true);
        assertTrue(ad.getAdListener() instanceof PresentationAdListener);
        assertEquals(1, ad.loads);
        // The resume from setup() ran before the counting view existed, so the string starts with
        // the first pause; stop adds nothing and destroy comes last.
        controller.pause().resume().pause().stop().destroy();
        assertEquals("pause resume pause destroy", ad.calls);
    }

    @Test
    public void failuresOneAndThreeRetryAtMostFiveTimes() {
        CountingAdView ad = new CountingAdView(Robolectric.buildActivity(HomeActivity.class).setup().get());
        MyAdListener listener = new MyAdListener(ad);
        // Eight failures with codes 1 and 3 are two more than the retry limit allows. Code 0 then
        // must not add a load, so the total is one load plus the five retries.
        for (int i = 0; i < 4; i++) {
            listener.onAdFailedToLoad(1);
            listener.onAdFailedToLoad(3);
        }
        listener.onAdFailedToLoad(0);
        assertEquals(1 + 5, ad.loads);
    }

    @Test
    public void failureTwoShowsTheAdFreeDialogOnlyWhenTheAdHostsPointHere() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdView ad = (AdView) home.findViewById(R.id.adView);
        // The blocked case first: the JVM keeps a failed name look-up for ten seconds.
        Files.write(HOSTS.toPath(), "127.0.0.1 localhost\n127.0.0.1 analytics.admob.com\n".getBytes(StandardCharsets.UTF_8));
        // The check runs in the background, so the dialog appears later and must be waited for.
        ad.getAdListener().onAdFailedToLoad(2);
        Robo.waitUntil("the dialog shows", () -> home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG) != null);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG) instanceof DialogFactory.AdFreeDialog);

        // The ad host no longer maps to loopback, and a fresh activity makes sure no dialog from
        // the first half is found.
        restoreHosts();
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((AdView) other.findViewById(R.id.adView)).getAdListener().onAdFailedToLoad(2);
        // The absence of a dialog can only be shown after waiting; 500 ms gives the background
        // check time to finish.
        Robo.idle(500);
        assertNull(other.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
    }
}
