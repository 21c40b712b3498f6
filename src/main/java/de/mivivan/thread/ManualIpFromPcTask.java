/*
 * Waits in the background for a PC to connect to this device. startTask creates the task only
 * while no instance exists and the shared socket manager is not connected, so at most one runs at
 * a time. The server socket is handed to the manager while waiting and cleared once a client is
 * accepted, and then the screen size is sent. onPostExecute and onCancelled reset the instance so
 * that a later startTask can run again.
 */
package de.mivivan.thread;

import android.os.AsyncTask;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.Services;
import de.mivivan.net.SocketMgr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ManualIpFromPcTask extends AsyncTask<Void, Void, Void> {

    private static ManualIpFromPcTask instance;

    public static void startTask() {
        if (instance == null && !SocketMgr.getInstance().isConnected()) {
            instance = new ManualIpFromPcTask();
            AsyncTaskExecutionHelper.executeParallel(instance);
        }
    }

    private ManualIpFromPcTask() { /* ignore */ }

    @Override
    protected Void doInBackground(Void... params) {
        SocketMgr mgr = SocketMgr.getInstance();
        ServerSocket server = null;
        // Tries ten ports, START_PORT up to START_PORT + 9, and keeps the first that binds; each
        // failed bind is logged.
        for (int i = 0; i < 10 && server == null; i++) {
            try {
                server = new ServerSocket(Constant.START_PORT + i);
            } catch (IOException e) {
                L.e(e);
            }
        }

        if (server == null) {
            L.e(new NullPointerException());
        } else {
            mgr.setServerSocket(server);

            try {
                // Blocks until a client connects; an IOException from accept or from the streams
                // ends the task without a message.
                Socket socket = server.accept();
                mgr.connect(socket, socket.getInputStream(), socket.getOutputStream());
                mgr.setServerSocket(null);

                // send width/height, queued whole so that no keep-alive falls between them
                synchronized (mgr) {
                    mgr.writeInt(Constant.A_SCREEN_SIZE);
                    mgr.writeInt(Services.windowManager.getDefaultDisplay().getWidth());
                    mgr.writeInt(Services.windowManager.getDefaultDisplay().getHeight());
                }
            } catch (IOException e) { /* ignore */ }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        instance = null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        onPostExecute(aVoid);
    }
}
