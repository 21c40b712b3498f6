package de.mivivan.net.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.activities.HomeActivity;
import de.mivivan.adapter.SearchResultAdapter;
import de.mivivan.adapter.entries.SearchResult;
import de.mivivan.db.SearchResultDB;
import de.mivivan.gui.DialogFactory;
import de.mivivan.net.SocketMgr;
import de.mivivan.thread.ConnectThread;

/** The rules that search and connect rest on. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @After
    public void tearDown() {
        Robo.disconnect();
    }

    /**
     * Each setter returns the result, so one expression builds a complete entry.
     */
    private static SearchResult pc(boolean connected, String name, String ip, int port, String version) {
        return new SearchResult().setConnected(connected).setPcName(name).setIp(ip).setPort(port).setPcVersion(version);
    }

    @Test
    public void announcementsAreParsedWithTheSendersAddressAndPortMinusOneIsSkipped() throws Exception {
        // A fixed port that the receiver and the sender must share.
        int port = 57040;
        MulticastReceiver receiver = new MulticastReceiver(port);
        // Gives the receiver time to open its socket and join the group; a packet sent earlier
        // would be lost.
        Thread.sleep(300);
        try (MulticastSocket sender = new MulticastSocket()) {
            // A time-to-live of 0 keeps the packets on this machine, and the loopback interface
            // makes them reach the local receiver.
            sender.setTimeToLive(0);
            sender.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            for (String text : new String[]{"<false><Waiting><10.1.2.3><-1><4.3.0>", "<true><Busy PC><10.1.2.3><53819><4.2.0>"}) {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.2.5.6"), port));
            }
        }
        SearchResultAdapter found = WifiMgr.getInstance().getSearchResultAdapter();
        Robo.waitUntil("the announcement is listed", () -> found.getCount() > 0);
        // The receiver is stopped before counting, so the count cannot change during the asserts.
        receiver.finish();
        assertEquals(1, found.getCount());
        SearchResult result = found.getItem(0);
        assertTrue(result.isConnected());
        assertEquals("Busy PC", result.getPcName());
        assertEquals("127.0.0.1", result.getIp());
        assertEquals(53819, result.getPort());
        assertEquals("4.2.0", result.getPcVersion());
    }

    @Test
    public void listsDropEqualResultsWhateverTheirPortButKeepAnotherConnectionState() {
        SearchResultAdapter adapter = new SearchResultAdapter();
        adapter.addSearchResult(pc(false, "A", "1.2.3.4", 1, "4.3.0"));
        // Differs only by port, so it counts as the same result and the count stays at 1.
        adapter.addSearchResult(pc(false, "A", "1.2.3.4", 2, "4.3.0"));
        assertEquals(1, adapter.getCount());
        // Each of these three differs in connection state, address or version, so all are added: 1
        // + 3 = 4.
        adapter.addSearchResult(pc(true, "A", "1.2.3.4", 1, "4.3.0"));
        adapter.addSearchResult(pc(false, "A", "1.2.3.5", 1, "4.3.0"));
        adapter.addSearchResult(pc(false, "A", "1.2.3.4", 1, "4.2.0"));
        assertEquals(4, adapter.getCount());
        // Position 4 is past the last entry, and null is returned rather than an exception.
        assertNull(adapter.getSearchResult(4));

        WifiMgr wifi = WifiMgr.getInstance();
        SearchResultDB saved = (SearchResultDB) new SearchResultDB().setConnected(false).setPcName("B").setIp("5.6.7.8").setPort(1).setPcVersion("4.3.0");
        wifi.addPersistableResult(saved);
        // Equals the saved result apart from its port, so it is kept out of the found list and
        // only the saved entry remains.
        wifi.addSearchResult(pc(false, "B", "5.6.7.8", 9, "4.3.0"));
        assertEquals(0, wifi.getSearchResultAdapter().getCount());
        assertEquals(1, wifi.getSearchResultPersistableAdapter().getCount());
    }

    @Test
    public void connectingRefusesWithAToastAndRemovesTheProgressDialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int closedPort;
        // Binding to port 0 and closing again gives a free port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The expected toast for each case: already connected comes first, then a wrong version,
        // and otherwise an unreachable PC because the port is closed.
        Object[][] cases = {
                {pc(true, "A", "127.0.0.1", closedPort, "4.3.0"), R.string.connect_thread_the_pc_is_already_connected_to_a_client},
                {pc(false, "A", "127.0.0.1", closedPort, "4.2.0"), R.string.connect_thread_the_pc_has_a_wrong_version_please_update_the_pc_program_as_well_as_this_app},
                {pc(false, "A", "127.0.0.1", closedPort, "4.3.0"), R.string.connect_thread_could_not_find_the_pc},
        };
        for (Object[] c : cases) {
            String expected = home.getString((Integer) c[1]);
            new ConnectThread(home, (SearchResult) c[0]);
            Robo.waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // Each refusal must also remove the progress dialog, or it would remain on the home
            // screen.
            assertNull(home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
        }

        // A real loopback socket pair marks the app as already connected, so the next attempt must
        // be refused before it dials.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            SocketMgr.getInstance().connect(client, client.getInputStream(), client.getOutputStream());
            String expected = home.getString(R.string.connect_thread_the_android_device_is_already_connected_to_a_client);
            new ConnectThread(home, pc(false, "A", "127.0.0.1", server.getLocalPort(), "4.3.0"));
            Robo.waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            assertNull(home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
        }
    }
}
