package de.mivivan.thread;

import de.mivivan.Constant;
import de.mivivan.net.SocketMgr;

public class PausePresentationThread extends Thread {

    private String color;

    public PausePresentationThread(String color) {
        this.color = color;
    }

    @Override
    public void run() {
        if ("black".equals(color)) {
            SocketMgr.getInstance().writeInt(Constant.A_BLACK_PAGE);
        } else if ("white".equals(color)) {
            SocketMgr.getInstance().writeInt(Constant.A_WHITE_PAGE);
        }
    }
}
