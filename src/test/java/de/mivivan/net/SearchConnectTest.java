package de.mivivan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.mivivan.PcStandInProcess;
import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.activities.HomeActivity;
import de.mivivan.activities.SearchActivity;
import de.mivivan.net.search.WifiMgr;

@RunWith(RobolectricTestRunner.class)
public class SearchConnectTest {

    private PcStandInProcess pc;

    @After
    public void tearDown() throws Exception {
        if (pc != null) {
            pc.close();
        }
    }

    @Test
    public void searchFindsThePcAndATapConnects() throws Exception {
        pc = new PcStandInProcess("--name", "Office");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_button_connect).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(search).clickMenuItem(R.id.search_menu_refresh_item);
        Robo.waitUntil("the PC is found", () -> WifiMgr.getInstance().getSearchResultAdapter().getCount() > 0);
        assertEquals("Office", WifiMgr.getInstance().getSearchResultAdapter().getItem(0).getPcName());

        ListView found = (ListView) search.findViewById(R.id.search_listView_found_devices);
        shadowOf(found).performItemClick(0);
        pc.awaitLine("screen size");
        Robo.waitUntil("the search screen closes", search::isFinishing);
        assertTrue(SocketMgr.getInstance().isConnected());
        assertEquals(R.drawable.ic_home_initialize_on,
                shadowOf(((android.widget.ImageButton) home.findViewById(R.id.home_button_initialize)).getDrawable()).getCreatedFromResId());
    }
}
