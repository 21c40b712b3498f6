/*
 * Launches the app the way the platform would, then prints the launcher screen's title and, for
 * each of five home buttons, the drawable it shows.
 */
package de.mivivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app in Robolectric, its host here: App runs first, then the manifest's launcher
 * activity. Prints the home screen's title and which of its icons are on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class Start {

    private static final int[] ICONS = {R.id.home_button_wifi, R.id.home_button_connect, R.id.home_button_initialize,
            R.id.home_button_presentation, R.id.home_button_instructions};

    @Test
    public void start() throws Exception {
        // Asks the package manager for the launcher intent, so whichever activity the manifest
        // marks as launcher is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.mivivan");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the buttons already show
        // their first icons.
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        Resources res = home.getResources();
        System.out.println("Screen: " + home.getTitle());
        for (int id : ICONS) {
            int icon = shadowOf(((ImageButton) home.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Prints the button's resource name, a colon, and the resource name of the drawable
            // the button was created from.
            System.out.println(res.getResourceEntryName(id) + ": " + res.getResourceEntryName(icon));
        }
    }
}
