/*
 * On its own thread, which the caller must start, sends the black-page command for
 * PauseActivity.BLACK or the white-page command for WHITE, and nothing for any other value or
 * null.
 */
package de.mivivan.thread;

import de.mivivan.Constant;
import de.mivivan.activities.PauseActivity;
import de.mivivan.net.SocketMgr;

public class PausePresentationThread extends Thread {

    private String color;

    public PausePresentationThread(String color) {
        this.color = color;
    }

    @Override
    public void run() {
        if (PauseActivity.BLACK.equals(color)) {
            SocketMgr.getInstance().writeInt(Constant.A_BLACK_PAGE);
        } else if (PauseActivity.WHITE.equals(color)) {
            SocketMgr.getInstance().writeInt(Constant.A_WHITE_PAGE);
        }
    }
}
