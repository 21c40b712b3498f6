/*
 * Checks the web view screen through a subclass that sets the page address and error text before
 * the parent's onCreate runs. The first test loads the page, watches the spinner go away when
 * loading ends, and checks which links leave the view. The second test fakes a load error and
 * expects the error toast and a closing screen.
 */
package de.mivivan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.mivivan.R;
import de.mivivan.Robo;

/** Job 16: the web view screen, with a page named the way its subclasses name theirs. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Both fields must be set before super.onCreate, since the parent reads them while it builds
     * the screen.
     */
    public static class FaqActivity extends WebViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            url = "http://www.slide-remote.example/docs/faq";
            error = "The FAQ can't be shown.";
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void thePageLoadsAndLinksToTheStoreOrTheSlideMakerLeaveTheView() {
        // setup() runs create, start and resume, so the page load has already been asked for when
        // the view is looked up.
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView view = (WebView) activity.findViewById(R.id.webView_webView);
        assertEquals("http://www.slide-remote.example/docs/faq", shadowOf(view).getLastLoadedUrl());
        // The spinner is shown from the start of the load until the client reports that the page
        // has finished.
        assertTrue(Robo.spinnerShown(activity.getWindow().getDecorView()));
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "http://www.slide-remote.example/docs/faq");
        assertFalse(Robo.spinnerShown(activity.getWindow().getDecorView()));

        // A true result means the app handles the link itself: it starts an activity for the
        // address and the web view does not load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=de.mivivan"));
        assertEquals("market://details?id=de.mivivan", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.slide-maker.example/new"));
        assertEquals("http://www.slide-maker.example/new", shadowOf(activity).getNextStartedActivity().getDataString());
        // A page on the same site returns false, so it loads inside the view and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://www.slide-remote.example/docs/premium"));

        shadowOf(activity).clickMenuItem(R.id.menu_return);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorTextAndCloses() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView view = (WebView) activity.findViewById(R.id.webView_webView);
        // The error code and description are arbitrary here; the test only needs the client's
        // error path to run.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://www.slide-remote.example/docs/faq");
        assertEquals("The FAQ can't be shown.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
