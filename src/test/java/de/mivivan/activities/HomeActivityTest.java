/*
 * Drives the home screen through Wi-Fi, connection, presentation and internet changes, and checks
 * the icon each button shows. It also checks the toast or started screen for each click and what
 * each menu item starts. A loopback socket pair plays the PC connection, and every test ends
 * disconnected so the next one starts without a connection.
 */
package de.mivivan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.gui.DialogFactory;
import de.mivivan.net.SocketMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;

/** Jobs 1 and 2: the home screen's icons, buttons and menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;

    @After
    public void tearDown() {
        // Disconnects only if still connected, so a test that failed midway does not leave the
        // shared connection open.
        Robo.disconnect();
    }

    private String clickAndToast(int button) {
        // Clears earlier toasts, so the result is null when the click shows none.
        ShadowToast.reset();
        home.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private String clickAndStarted(int button) {
        home.findViewById(button).performClick();
        // Takes the next queued started intent. A click that starts nothing leaves null here, and
        // the call then fails with NullPointerException.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHomeIconsFollowWifiConnectionPresentationAndInternet() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        // At start there is no Wi-Fi, no connection and no presentation. So Wi-Fi, initialize and
        // presentation are off, while connect and instructions are on.
        assertEquals(R.drawable.ic_home_wifi_off, Robo.icon(home, R.id.home_button_wifi));
        assertEquals(R.drawable.ic_home_network_on, Robo.icon(home, R.id.home_button_connect));
        assertEquals(R.drawable.ic_home_initialize_off, Robo.icon(home, R.id.home_button_initialize));
        assertEquals(R.drawable.ic_home_presentation_off, Robo.icon(home, R.id.home_button_presentation));
        assertEquals(R.drawable.ic_home_instruction_on, Robo.icon(home, R.id.home_button_instructions));

        Robo.network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(R.drawable.ic_home_wifi_on, Robo.icon(home, R.id.home_button_wifi));

        // Port 0 picks a free port. The client socket connects at once, and its connection waits
        // in a backlog of one without being accepted.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // Only the client end is handed to the app, as its PC link.
            SocketMgr.getInstance().connect(socket, socket.getInputStream(), socket.getOutputStream());
            // Lets the posted state change reach the icons before they are read.
            Robo.idle(20);
            assertEquals(R.drawable.ic_home_network_off, Robo.icon(home, R.id.home_button_connect));
            // Being connected turns the connect icon off and the initialize icon on. Presentation
            // stays off until a presentation is set.
            assertEquals(R.drawable.ic_home_initialize_on, Robo.icon(home, R.id.home_button_initialize));
            assertEquals(R.drawable.ic_home_presentation_off, Robo.icon(home, R.id.home_button_presentation));

            PresentationMgr.getInstance().setPresentation(new Presentation(true));
            Robo.idle(20);
            assertEquals(R.drawable.ic_home_presentation_on, Robo.icon(home, R.id.home_button_presentation));
            // Ending the session turns connect back on and presentation off again, even though a
            // presentation was set.
            Robo.disconnect();
            Robo.idle(20);
            assertEquals(R.drawable.ic_home_network_on, Robo.icon(home, R.id.home_button_connect));
            assertEquals(R.drawable.ic_home_presentation_off, Robo.icon(home, R.id.home_button_presentation));
        }

        // The mobile network, now also the active one, is disconnected. The instruction icon goes
        // off, and clicking it only explains why.
        Robo.network(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(R.drawable.ic_home_instruction_off, Robo.icon(home, R.id.home_button_instructions));
        assertEquals(home.getString(R.string.home_activity_you_have_no_internet_access_for_reading_the_instruction),
                clickAndToast(R.id.home_button_instructions));
    }

    @Test
    public void theButtonsOpenTheirScreensOrSayWhatIsMissing() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With nothing connected, each blocked button answers with a toast instead of starting a
        // screen.
        assertEquals(home.getString(R.string.activity_home_you_need_to_initialize_a_presentation_first), clickAndToast(R.id.home_button_presentation));
        assertEquals(home.getString(R.string.activity_home_you_need_to_connect_to_a_pc_first), clickAndToast(R.id.home_button_initialize));
        assertEquals(home.getString(R.string.activity_home_you_need_to_connect_to_a_wifi), clickAndToast(R.id.home_button_wifi));
        assertEquals(SearchActivity.class.getName(), clickAndStarted(R.id.home_button_connect));
        assertEquals(InstructionActivity.class.getName(), clickAndStarted(R.id.home_button_instructions));
        assertEquals(PreferencesActivity.class.getName(), clickAndStarted(R.id.home_button_preferences));

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            SocketMgr.getInstance().connect(socket, socket.getInputStream(), socket.getOutputStream());
            // Once connected, connect is refused while initialize opens its screen, and
            // presentation opens once a presentation is set.
            assertEquals(home.getString(R.string.activity_home_your_device_is_already_connected), clickAndToast(R.id.home_button_connect));
            assertEquals(InitializeActivity.class.getName(), clickAndStarted(R.id.home_button_initialize));
            PresentationMgr.getInstance().setPresentation(new Presentation(true));
            assertEquals(PresentationActivity.class.getName(), clickAndStarted(R.id.home_button_presentation));
        }
    }

    @Test
    public void theMenuRatesSharesContactsAndOffersPremium() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_rate);
        assertEquals("market://details?id=de.mivivan", shadowOf(home).getNextStartedActivity().getDataString());
        // With activity checking on, starting an intent that nothing resolves fails, and the app
        // answers with a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(home).clickMenuItem(R.id.menu_rate);
        assertEquals(home.getString(R.string.google_play_not_available), ShadowToast.getTextOfLatestToast());
        // Turned off again, so later intents in this test are recorded even without a resolving
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        shadowOf(home).clickMenuItem(R.id.menu_premium);
        // Lets the dialog's fragment transaction commit before the fragment is looked up by tag.
        Robo.idle(20);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));

        shadowOf(home).clickMenuItem(R.id.menu_share_without_actionprovider);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(home).clickMenuItem(R.id.menu_contact);
        // The contact item wraps a mail intent in a chooser, so the address is read from the
        // wrapped intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.app_contact_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
