package de.mivivan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Display;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.mivivan.PcStandInProcess;
import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.Security;
import de.mivivan.Services;
import de.mivivan.activities.HomeActivity;
import de.mivivan.activities.SearchActivity;
import de.mivivan.activities.fragments.SearchNoBluetoothFragment;
import de.mivivan.activities.fragments.SearchWifiFragment;
import de.mivivan.db.DataBaseAdapter;
import de.mivivan.net.search.Connector;
import de.mivivan.net.search.WifiMgr;

/** Jobs 3 to 8: search, saved PCs, manual address, show my address, connect, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class SearchConnectTest {

    private PcStandInProcess pc;
    private HomeActivity home;
    /**
     * Kept as a controller rather than an activity so awaitSearchClosed can drive the screen
     * through pause, stop and destroy.
     */
    private ActivityController<SearchActivity> searchScreen;

    @After
    public void tearDown() throws Exception {
        Robo.disconnect();
        if (pc != null) {
            pc.close();
        }
    }

    private SearchActivity openSearch() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The intent is taken from the home screen's started activities, so the search screen gets
        // exactly the extras that the home screen passes.
        home.findViewById(R.id.home_button_connect).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        searchScreen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        return searchScreen.get();
    }

    /** Waits until the search screen finishes, then lets it go through its end as the system would. */
    private void awaitSearchClosed() {
        // The screen finishes itself from another thread once a connection is up, so this polls
        // instead of asserting at once.
        Robo.waitUntil("the search screen closes", searchScreen.get()::isFinishing);
        // Robolectric does not run the lifecycle of a finishing activity, so the remaining steps
        // are run here as the system would run them.
        searchScreen.pause().stop().destroy();
    }

    private SearchActivity searchUntilFound(SearchActivity search) {
        shadowOf(search).clickMenuItem(R.id.search_menu_refresh_item);
        // Polls the shared found-results adapter; the first announcement received ends the wait.
        Robo.waitUntil("the PC is found", () -> WifiMgr.getInstance().getSearchResultAdapter().getCount() > 0);
        return search;
    }

    /** Starts the PC stand-in, finds it and taps it: the app connects and the search screen closes. */
    private void connectByTap() throws Exception {
        pc = new PcStandInProcess();
        SearchActivity search = searchUntilFound(openSearch());
        shadowOf((ListView) search.findViewById(R.id.search_listView_found_devices)).performItemClick(0);
        awaitWholeScreenSize();
        awaitSearchClosed();
    }

    /** Waits for the screen size the PC read: the display's width and height, and no command in between. */
    private void awaitWholeScreenSize() {
        Display display = Services.windowManager.getDefaultDisplay();
        // Only the part before " page=" is compared: for example, "screen size 480x800 page=0
        // step=0 ..." becomes "screen size 480x800" and must match the display.
        assertEquals("screen size " + display.getWidth() + "x" + display.getHeight(), pc.awaitLine("screen size").split(" page=")[0]);
        // A short idle lets any further messages reach the PC, so a malformed message sent after
        // the size would appear as "unknown command".
        Robo.idle(50);
        assertNull(pc.findLine("unknown command"));
    }

    private static String[] storedAddresses() {
        // Opens its own database connection and closes it, so it can be polled repeatedly from
        // waitUntil.
        DataBaseAdapter db = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor cursor = db.fetchAll(DataBaseAdapter.TABLE_SEARCH_RESULT);
        String[] result = new String[cursor.getCount()];
        // A new cursor is placed before the first row, so the first moveToNext reads row 0; for an
        // empty table the loop never runs.
        for (int i = 0; cursor.moveToNext(); i++) {
            result[i] = cursor.getString(cursor.getColumnIndexOrThrow(DataBaseAdapter.KEY_IP));
        }
        cursor.close();
        db.close();
        return result;
    }

    private void enterAddress(SearchActivity search, String... fields) {
        // The dialog is created on the main looper; the idle lets it show before getLatestDialog
        // is called.
        shadowOf(search).clickMenuItem(R.id.search_menu_ip_manual_item);
        Robo.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // fields must have at least four entries, one for each address part in this order; extra
        // entries are ignored.
        int[] ids = {R.id.ip_manual_editText_ipv4_1, R.id.ip_manual_editText_ipv4_2, R.id.ip_manual_editText_ipv4_3, R.id.ip_manual_editText_ipv4_4};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchListsThePcFollowsRefreshAndStopAndSwitchesTabs() throws Exception {
        pc = new PcStandInProcess("--name", "Office");
        SearchActivity search = openSearch();
        searchUntilFound(search);
        assertEquals("Office", WifiMgr.getInstance().getSearchResultAdapter().getItem(0).getPcName());
        assertEquals("127.0.0.1", WifiMgr.getInstance().getSearchResultAdapter().getItem(0).getIp());
        assertTrue(Robo.spinnerShown(search.getWindow().getDecorView()));

        shadowOf(search).clickMenuItem(R.id.search_menu_stop_item);
        // Stopping is asynchronous, so the test waits for the connector to report that the search
        // has stopped before checking the spinner.
        Robo.waitUntil("the search stops", () -> !Connector.getInstance().isSearching());
        assertFalse(Robo.spinnerShown(search.getWindow().getDecorView()));

        // Both tabs put their fragment into the same container, so the container id shows which
        // tab is active.
        search.getSupportActionBar().selectTab(search.getSupportActionBar().getTabAt(1));
        Robo.idle(50);
        Fragment shown = search.getSupportFragmentManager().findFragmentById(R.id.search_fragment_wifi);
        assertTrue(shown instanceof SearchNoBluetoothFragment);
        search.getSupportActionBar().selectTab(search.getSupportActionBar().getTabAt(0));
        Robo.idle(50);
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.search_fragment_wifi) instanceof SearchWifiFragment);
    }

    @Test
    public void aTapOnAFoundPcConnectsAndALongPressDisconnects() throws Exception {
        connectByTap();
        assertTrue(SocketMgr.getInstance().isConnected());
        // While connected, the initialize button is enabled and the connect button shows its off
        // icon; the long press below reverses both.
        assertEquals(R.drawable.ic_home_initialize_on, Robo.icon(home, R.id.home_button_initialize));
        assertEquals(R.drawable.ic_home_network_off, Robo.icon(home, R.id.home_button_connect));

        assertTrue(home.findViewById(R.id.home_button_connect).performLongClick());
        Robo.idle(50);
        assertFalse(SocketMgr.getInstance().isConnected());
        assertEquals(home.getString(R.string.activity_home_connection_got_closed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_home_initialize_off, Robo.icon(home, R.id.home_button_initialize));
        assertEquals(R.drawable.ic_home_network_on, Robo.icon(home, R.id.home_button_connect));
        // Confirms that the PC side saw the session end, not only the app.
        pc.awaitLine("session closed");
    }

    @Test
    public void aDroppedSessionDisconnectsAndSearchesAgain() throws Exception {
        connectByTap();
        // The search must have ended before the drop, or the later wait for a new search would
        // pass at once.
        Robo.waitUntil("the search ends", () -> !Connector.getInstance().isSearching());

        pc.close();
        // Set to null so tearDown does not close the process a second time.
        pc = null;
        // The wait text shows that the drop is noticed by the app's socket tester, not by anything
        // this test calls.
        Robo.waitUntil("the socket tester disconnects", () -> !SocketMgr.getInstance().isConnected());
        Robo.waitUntil("the search starts again", Connector.getInstance()::isSearching);
        Robo.idle(50);
        assertEquals(R.drawable.ic_home_network_on, Robo.icon(home, R.id.home_button_connect));
    }

    @Test
    public void showMyAddressLetsThePcConnect() throws Exception {
        SearchActivity search = openSearch();
        shadowOf(search).clickMenuItem(R.id.search_menu_show_ip);
        Robo.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(search.getString(R.string.ip_address), shadowOf(dialog).getTitle());

        pc = new PcStandInProcess("--connect", "127.0.0.1");
        awaitWholeScreenSize();
        awaitSearchClosed();
        assertTrue(SocketMgr.getInstance().isConnected());
        assertEquals(R.drawable.ic_home_initialize_on, Robo.icon(home, R.id.home_button_initialize));
    }

    @Test
    public void aManualAddressIsStoredEncryptedListedAtEachScanConnectsAndIsDeleted() throws Exception {
        pc = new PcStandInProcess("--name", "Lab", "--no-announce");
        SearchActivity search = openSearch();
        enterAddress(search, "127", "0", "0", "1");
        WifiMgr wifi = WifiMgr.getInstance();
        // Both the saved list and the stored row are filled asynchronously after the address is
        // checked, so each is polled separately.
        Robo.waitUntil("the PC is saved", () -> wifi.getSearchResultPersistableAdapter().getCount() == 1);
        assertEquals("Lab", wifi.getSearchResultPersistableAdapter().getItem(0).getPcName());
        Robo.waitUntil("the address is stored", () -> storedAddresses().length == 1);
        String stored = storedAddresses()[0];
        // The stored value must differ from the plain address, yet Security.decrypt must restore
        // it exactly.
        assertNotEquals("127.0.0.1", stored);
        assertEquals("127.0.0.1", Security.decrypt(stored));

        SearchActivity again = rescan(search);
        contextItem(again, 0);
        awaitWholeScreenSize();
        awaitSearchClosed();
        assertTrue(SocketMgr.getInstance().isConnected());
        // Disconnects before reopening search so the next connect and delete start from a
        // disconnected app.
        Robo.disconnect();

        // A new search screen is opened because connecting closed the previous one.
        SearchActivity last = rescan(openSearch());
        contextItem(last, 1);
        // The adapter drops the entry at once, but the database row is removed later, so only the
        // row is waited for.
        assertEquals(0, wifi.getSearchResultPersistableAdapter().getCount());
        Robo.waitUntil("the address is deleted", () -> storedAddresses().length == 0);
    }

    /** Searches again once the running search ends, and waits until the saved PC is listed. */
    private SearchActivity rescan(SearchActivity search) {
        WifiMgr wifi = WifiMgr.getInstance();
        // The refresh is only clicked once the running search has ended, so it starts a new scan.
        Robo.waitUntil("the running search ends", () -> !Connector.getInstance().isSearching());
        shadowOf(search).clickMenuItem(R.id.search_menu_refresh_item);
        // Waiting for isScanning first prevents the next wait from passing on the old count of 1
        // before the lists are cleared.
        Robo.waitUntil("the new scan has cleared the lists", wifi::isScanning);
        Robo.waitUntil("the saved PC is pinged again", () -> wifi.getSearchResultPersistableAdapter().getCount() == 1);
        // The saved PC does not announce itself, so after the rescan it appears only in the saved
        // list.
        assertEquals(0, wifi.getSearchResultAdapter().getCount());
        return search;
    }

    /** Chooses an item of the saved PC's context menu: 0 connects, 1 deletes. */
    private static void contextItem(SearchActivity search, int item) {
        ListView saved = (ListView) search.findViewById(R.id.search_listView_saved_devices);
        // The context-menu handler needs a row view, so this waits until the list has drawn its
        // single row.
        Robo.waitUntil("the saved PC is shown", () -> saved.getChildCount() == 1);
        // Row position 0 and id 0 point at the one saved PC.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(saved.getChildAt(0), 0, 0);
        Fragment fragment = search.getSupportFragmentManager().findFragmentById(R.id.search_fragment_wifi);
        // The RoboMenuItem's id selects the action, and getMenuInfo is overridden so the fragment
        // receives the saved list's first row as the menu's target.
        fragment.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void anAddressWithNoPcShowsTheToastAndStoresNothing() throws Exception {
        SearchActivity search = openSearch();
        enterAddress(search, "127", "0", "0", "1");
        String expected = search.getString(R.string.dialog_factory_the_pc_program_can_t_be_found_at_this_ip);
        Robo.waitUntil("the toast shows", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, WifiMgr.getInstance().getSearchResultPersistableAdapter().getCount());
        assertEquals(0, storedAddresses().length);
    }
}
