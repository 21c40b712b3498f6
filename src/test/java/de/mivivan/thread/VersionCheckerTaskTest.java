/*
 * Serves a version file with a fixed paid entry and a chosen free entry, reruns the application's
 * startup and opens the home screen. It then waits for VersionCheckerTask to finish before looking
 * for the dialog fragment. A free version of 4.3.1 brings up the UpdateDialog; 4.3.0 and 4.2.9
 * bring up no dialog.
 */
package de.mivivan.thread;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mivivan.Downloads;
import de.mivivan.Robo;
import de.mivivan.activities.HomeActivity;
import de.mivivan.gui.DialogFactory;

/** Job 13: the update dialog when the free version on the server is newer. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTaskTest {

    private static final String VERSION = "https://dl.dropbox.com/u/00000000/PowerPoint%20Remote/Version/version.properties";

    @After
    public void tearDown() throws Exception {
        // Serves null for the version file after each test.
        Downloads.serve(VERSION, null);
    }

    /** Starts the app again with this version on the server, and opens the home screen. */
    private static HomeActivity startWith(String freeVersion) throws Exception {
        Downloads.serve(VERSION, "paid=9.9.9\nfree=" + freeVersion + "\n");
        // Rerunning onCreate lets the application start its check again with the file just served.
        RuntimeEnvironment.getApplication().onCreate();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Robo.waitUntil("the check ends", () -> VersionCheckerTask.getInstance().getStatus() == AsyncTask.Status.FINISHED);
        // Gives the finished check a short time to reach the screen before callers inspect it.
        Robo.idle(100);
        return home;
    }

    @Test
    public void aNewerFreeVersionShowsTheUpdateDialog() throws Exception {
        HomeActivity home = startWith("4.3.1");
        // The dialog can appear after the task has finished, hence this second wait.
        Robo.waitUntil("the dialog shows", () -> home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG) != null);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG) instanceof DialogFactory.UpdateDialog);
    }

    @Test
    public void theSameOrAnOlderVersionShowsNothing() throws Exception {
        // Each call restarts the application and builds a new activity, so the two versions are
        // checked independently.
        assertNull(startWith("4.3.0").getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
        assertNull(startWith("4.2.9").getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
    }
}
