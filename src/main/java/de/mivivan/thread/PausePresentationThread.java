package de.mivivan.thread;

import de.mivivan.net.SocketMgr;

public class PausePresentationThread extends Thread {

    private String color;

    public PausePresentationThread(String color) {
        this.color = color;
    }

    @Override
    public void run() {
        if ("black".equals(color)) {
            SocketMgr.getInstance().writeInt(3971);
        } else if ("white".equals(color)) {
            SocketMgr.getInstance().writeInt(4128);
        }
    }
}
