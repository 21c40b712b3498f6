/*
 * Opens each preference section the way its header would and changes values through the preference
 * widgets. It then checks that PreferencesMgr reads those values back, that the defaults hold from
 * the start, and that the about and image-source entries start the right intents or dialog.
 */
package de.mivivan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.pref.PreferencesMgr;

/** Job 14: the preference sections, the values the app reads, and the about and image-source entries. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * EXTRA_SHOW_FRAGMENT makes the activity show that section directly instead of the header
     * list.
     */
    private static PreferenceFragment open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Lets the fragment transaction commit before the shown fragments are listed.
        Robo.idle(20);
        List<Fragment> shown = activity.getFragmentManager().getFragments();
        assertEquals(fragment, shown.get(0).getClass().getName());
        return (PreferenceFragment) shown.get(0);
    }

    /**
     * Collects the fragment class name of every header, which is the form open takes.
     */
    private static List<String> sections() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        activity.onBuildHeaders(headers);
        List<String> fragments = new ArrayList<String>();
        for (PreferenceActivity.Header header : headers) {
            fragments.add(header.fragment);
        }
        return fragments;
    }

    @Test
    public void theSixSectionsOpenAndAChangedValueIsWhatTheAppReads() {
        List<String> fragments = sections();
        assertEquals(6, fragments.size());
        // Pairs of key and new value. The loop below checks that none equals the current value, so
        // the final reads prove each change was stored.
        String[][] changes = {{"wakeLock", "3"}, {"screenColor", "white"}, {"timeGapBetween", "2"}, {"scanTime", "5"}, {"fontSize", "24"}};
        for (String[] change : changes) {
            assertTrue(!change[1].equals(PreferencesMgr.getInstance().getString(change[0])));
        }
        for (String fragment : fragments) {
            PreferenceFragment shown = open(fragment);
            // Each key is set in whichever section holds it. Elsewhere findPreference gives null,
            // which neither instanceof branch matches.
            for (String[] change : changes) {
                Preference preference = shown.findPreference(change[0]);
                if (preference instanceof ListPreference) {
                    ((ListPreference) preference).setValue(change[1]);
                } else if (preference instanceof EditTextPreference) {
                    ((EditTextPreference) preference).setText(change[1]);
                }
            }
        }
        for (String[] change : changes) {
            // Read back through PreferencesMgr, the same path the app itself uses.
            assertEquals(change[1], PreferencesMgr.getInstance().getString(change[0]));
        }
    }

    @Test
    public void theDefaultsAreInPlaceFromTheStart() {
        PreferencesMgr prefs = PreferencesMgr.getInstance();
        assertTrue(prefs.getBoolean("scanOnStart"));
        assertEquals("3", prefs.getString("scanTime"));
        assertEquals("black", prefs.getString("screenColor"));
        // The stored text must be "1". The test multiplies it by 1000, giving 1000 as a
        // millisecond value.
        assertEquals(1000L, Long.valueOf(prefs.getString("timeGapBegin")) * 1000L);
        // wakeLock and fontSize only need to parse as integers. A non-numeric default throws
        // NumberFormatException and fails the test.
        Integer.parseInt(prefs.getString("wakeLock"));
        Integer.parseInt(prefs.getString("fontSize"));
    }

    private static Intent click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // The click listener must report the click as handled. The intent it started, if any, is
        // then taken from the application's queue.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theAboutAndImageSourceEntriesDoTheirAction() {
        PreferenceFragment about = open(PreferencesActivity.AboutSettingsFragment.class.getName());
        assertEquals("http://www.remote-app.example/privacy/policy", click(about, "viewPrivacyPolicy").getDataString());
        assertEquals("market://details?id=de.mivivan", click(about, "rateMarket").getDataString());
        Intent contact = click(about, "contact");
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        assertEquals(about.getString(R.string.app_contact_to),
                ((Intent) contact.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The started intent is ignored here. Only the dialog it shows is checked, found under the
        // tag "dialog" after idling.
        click(about, "premiumVersion");
        Robo.idle(20);
        assertTrue(about.getFragmentManager().findFragmentByTag("dialog") instanceof PreferencesActivity.PremiumDialog);

        PreferenceFragment images = open(PreferencesActivity.ImageSourcesSettingsFragment.class.getName());
        // Only the start of the address is checked.
        assertTrue(click(images, "sourceHomeIcons").getDataString().startsWith("http://forum.xda-developers.com/"));
    }
}
