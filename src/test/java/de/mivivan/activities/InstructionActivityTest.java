/*
 * Serves chapter lists per language through Downloads, opens the instruction screen, and checks
 * the listed chapters and the page a click opens. It also checks which language is chosen and the
 * reload after a failed download. Each test restores the US locale and withdraws the served files,
 * so a later test gets 404 unless it serves its own.
 */
package de.mivivan.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import de.mivivan.Downloads;
import de.mivivan.R;
import de.mivivan.Robo;

/** Job 12: the instruction chapters, downloaded for the device language. */
@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    private static String chapters(String language) {
        // Downloads answers a request for this https address from its loopback server under
        // /files.example/PowerPoint%20Remote/. The raw %20 is kept on both sides of the lookup.
        return "https://files.example/PowerPoint%20Remote/Instruction/" + language + "/chapter.txt";
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(Locale.US);
        Downloads.serve(chapters("en"), null);
        Downloads.serve(chapters("de"), null);
    }

    private static ListView openList() {
        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The wait ends once the list has items or any toast has appeared, so both success and
        // failure stop it. It lasts 30 seconds at most.
        Robo.waitUntil("the chapters are loaded", () -> !list.getAdapter().isEmpty() || ShadowToast.getTextOfLatestToast() != null);
        return list;
    }

    private static String[] items(ListAdapter adapter) {
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) adapter.getItem(i);
        }
        return items;
    }

    @Test
    public void theChaptersAreListedAndAClickOpensOne() throws Exception {
        // Blank lines are dropped and surrounding spaces trimmed, so this text yields three
        // chapters.
        Downloads.serve(chapters("en"), "Start\n\n   Instruction  \nConnection\n");
        ListView list = openList();
        assertEquals("[Start, Instruction, Connection]", java.util.Arrays.toString(items(list.getAdapter())));
        // Position 1 is "Instruction", and its page opens through a started intent carrying the
        // address.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.slide-remote.example/docs/instruction", page.getDataString());
    }

    @Test
    public void germanGetsItsOwnChaptersAndOthersTheEnglishOnes() throws Exception {
        Downloads.serve(chapters("de"), "Anfang\n");
        Downloads.serve(chapters("en"), "Start\n");
        // German gets the de list. French gets the en list, even though both files are served.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("[Anfang]", java.util.Arrays.toString(items(openList().getAdapter())));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("[Start]", java.util.Arrays.toString(items(openList().getAdapter())));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndWifiComingBackReloads() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Wi-Fi is off and nothing is served, so the load fails and shows its error toast.
        Robo.network(ConnectivityManager.TYPE_WIFI, false);
        ListView list = openList();
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.instruction_list_fragment_couldn_t_load_the_instruction_do_you_have_internet_access), ShadowToast.getTextOfLatestToast());

        Downloads.serve(chapters("en"), "Start\n");
        // Bringing Wi-Fi back reloads the list on the same screen without reopening it.
        Robo.network(ConnectivityManager.TYPE_WIFI, true);
        Robo.waitUntil("the chapters are loaded again", () -> list.getAdapter().getCount() == 1);
    }
}
