/*
 * Listens on one port of the multicast group at Constant.MULTI_CAST_IP and turns each datagram
 * into a SearchResult for WifiMgr. The thread starts in its constructor. finish closes the socket
 * to break the blocking receive, then waits on monitor until run signals that it has ended.
 */
package de.mivivan.net.search;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.adapter.entries.SearchResult;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

/**
 * <p>
 * Responsible for reading and receiving all information coming from the
 * TunesBox server PC.
 * 
 */
public class MulticastReceiver extends Thread {

	private static final int BUFFER_SIZE = 8192;

	private int port;
	private MulticastSocket multicastSocket;
	private Object monitor;
	private boolean finished;
	private boolean stopped;

	protected MulticastReceiver(final int port) {
		this.port = port;
		stopped = false;
		finished = false;
		monitor = new Object();
		start();
	}

	@Override
	public void run() {
		try {
			byte[] receiveBuffer = new byte[BUFFER_SIZE];
			multicastSocket = new MulticastSocket(port);
			multicastSocket.joinGroup(InetAddress.getByName(Constant.MULTI_CAST_IP));
			DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

			while (!stopped) {
				// blocking method
				multicastSocket.receive(datagramPacket);
				// A datagram in another form is skipped; the receiver goes on listening.
				try {
					// Fields sit back to back in angle brackets: connected flag, PC name, IP,
					// port, version. For "<true><PC1>" the first pass takes "true" and cuts 6
					// chars, then the second takes "PC1" and leaves "". Too few fields or a bad
					// number throws a RuntimeException, which is caught below.
					String receiveInfo = new String(receiveBuffer, 0, datagramPacket.getLength());
					ArrayList<String> entries = new ArrayList<String>();
					String val;
					while (receiveInfo.length() > 0) {
						val = receiveInfo.substring(receiveInfo.indexOf("<") + 1, receiveInfo.indexOf(">")); //$NON-NLS-1$ //$NON-NLS-2$
						entries.add(val);
						receiveInfo = receiveInfo.substring(val.length() + 2);
					}
					SearchResult searchResult = new SearchResult().setConnected(Boolean.parseBoolean(entries.remove(0)))
							.setPcName(entries.remove(0)).setIp(entries.remove(0)).setPort(Integer.parseInt(entries.remove(0)))
							.setPcVersion(entries.remove(0));
					// The IP field is replaced by the sender address of the datagram.
					searchResult.setIp(datagramPacket.getAddress().getHostAddress());
					// A port of -1 is not added to the list.
					if (searchResult.getPort() != -1) {
						WifiMgr.getInstance().addSearchResult(searchResult);
					}
				} catch (RuntimeException e) {
					L.e(e);
				}
				// receive shrinks the packet length to the last datagram, so it is reset to the
				// full buffer before the next receive.
				datagramPacket.setLength(receiveBuffer.length);
			}
		} catch (Exception e) {
			L.e(e);
			if (multicastSocket != null) {
				multicastSocket.close();
			}
		}
		finished = true;
		L.d("MultiCastReceiver finishes. Port ==", port); //$NON-NLS-1$
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * The check and the wait both happen under monitor, and run takes monitor to notify, so a
	 * notify cannot slip in between them. Closing the socket makes receive throw, which sends run
	 * out through the outer catch.
	 */
	protected void finish() {
		synchronized (monitor) {
			if (!finished) {
				try {
					multicastSocket.close();
					stopped = true;
					monitor.wait();
				} catch (InterruptedException e) {
					L.e(e);
				}
			}
		}
	}
}
