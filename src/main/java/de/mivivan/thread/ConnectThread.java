/*
 * Connects the app to a PC found by search, on a thread that the constructor starts right after it
 * shows a progress dialog. run first halts the shared search and checks the chosen result and the
 * shared socket manager. It then opens the socket, hands it to that manager and finally sends the
 * screen size. Each failure becomes an IllegalArgumentException with a localized message. That
 * message is posted to the GUI handler, which removes the dialog and shows the message as a toast
 * on the UI thread.
 */
package de.mivivan.thread;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.Services;
import de.mivivan.adapter.entries.SearchResult;
import de.mivivan.gui.DialogFactory;
import de.mivivan.net.SocketMgr;
import de.mivivan.net.search.Connector;
import de.mivivan.net.search.WifiMgr;
import de.mivivan.pref.PreferencesMgr;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectThread extends Thread {

    private SearchResult result;
    private FragmentActivity activity;
    private Connector connector;

    private SocketMgr mgr = SocketMgr.getInstance();

    public ConnectThread(FragmentActivity activity, SearchResult result) {
        if ((activity == null) || (result == null)) {
            throw new NullPointerException();
        }
        DialogFactory.showProgressDialog(R.string.connecting, R.string.connecting_please_wait,
                activity.getSupportFragmentManager());
        this.activity = activity;
        this.result = result;
        this.connector = Connector.getInstance();
        // The thread starts itself, so callers must not call start again; the fields are set first
        // so that run sees them.
        start();
    }

    @Override
    public void run() {
        // wait for the search threads to finish
        connector.stopSearch();
        // Polls every 20 ms until the connector reports that searching has ended; an interrupt is
        // only logged and the loop goes on.
        while (connector.isSearching()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                L.e(e);
            }
        }

        try {
            if (result.isConnected()) {
                throw new IllegalArgumentException(activity.getString(R.string.connect_thread_the_pc_is_already_connected_to_a_client));
            }
            if (!result.getPcVersion().equals(Constant.PC_APP_VERSION)) {
                throw new IllegalArgumentException(activity.getString(R.string.connect_thread_the_pc_has_a_wrong_version_please_update_the_pc_program_as_well_as_this_app));
            }
            if (mgr.isConnected()) {
                throw new IllegalArgumentException(activity.getString(R.string.connect_thread_the_android_device_is_already_connected_to_a_client));
            }
            try {
                Socket socket = new Socket();
                // Waits at most 5000 ms; any error here, whether a timeout or a stream failure, is
                // reported as the PC not being found.
                socket.connect(new InetSocketAddress(result.getIp(), result.getPort()), 5000);
                mgr.connect(socket, socket.getInputStream(), socket.getOutputStream());
                // The result is marked only after the manager holds the socket, so a later attempt
                // on the same result is refused by the first check.
                result.setConnected(true);
            } catch (Exception e) {
                throw new IllegalArgumentException(activity.getString(R.string.connect_thread_could_not_find_the_pc));
            }
        } catch (IllegalArgumentException e) {
            PreferencesMgr.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    DialogFactory.removeDialog(activity.getSupportFragmentManager());
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // Clearing the Wi-Fi search state runs on the GUI handler, not on this thread.
        PreferencesMgr.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                WifiMgr.getInstance().clear();
            }
        });

        // send width/height, queued whole so that no keep-alive falls between them
        synchronized (mgr) {
            mgr.writeInt(Constant.A_SCREEN_SIZE);
            mgr.writeInt(Services.windowManager.getDefaultDisplay().getWidth());
            mgr.writeInt(Services.windowManager.getDefaultDisplay().getHeight());
        }
    }
}
