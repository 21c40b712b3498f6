/*
 * Checks one IP on its own thread. It runs the system ping and, if the reply line ends in "ms",
 * tries each echo port with a 500 ms connect timeout, reading the server's reply. The first usable
 * reply goes to WifiMgr as a persistable result, written to the database first when persistResult
 * is set. A reply with port -1 schedules a fresh Pinger 200 ms later. finish blocks until run ends
 * and reports whether a result was added, and run removes itself from WifiMgr's list.
 */
package de.mivivan.net.search;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.db.SearchResultDB;
import de.mivivan.pref.PreferencesMgr;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>
 * Checks if a given ip leads to a PC/Mac/Notebook running Tunes Box Server.
 * 
 */
public class Pinger extends Thread {

	private String ip;
	private boolean persistResult;
	private long rowId;
	private boolean finished;
	private boolean stopped;
	private boolean addedResult;
	private Object monitor;

	protected Pinger(final String ip, final boolean persistResult, final long rowId) {
		this.ip = ip;
		this.persistResult = persistResult;
		this.rowId = rowId;
		finished = false;
		stopped = false;
		addedResult = false;
		monitor = new Object();
		start();
	}

	@Override
	public void run() {
		if (ip != null) {
			L.d("pinger starting:", ip, System.currentTimeMillis()); //$NON-NLS-1$
			if (!stopped && isReachable(ip)) {
				L.d("reachable", ip); //$NON-NLS-1$
				testEchoSockets(ip);
			}
			L.d("pinger finished", ip, System.currentTimeMillis()); //$NON-NLS-1$
		}
		finished = true;
		synchronized (monitor) {
			monitor.notify();
		}
		WifiMgr.getInstance().removePinger(this);
	}

	private void testEchoSockets(final String ip) {
		for (int port : Constant.ECHO_PORTS) {
			if (stopped) {
				break;
			}
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(ip, port), 500);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// The reply is read as a boolean, a UTF name, an int port and a UTF version; the
				// IP is the one that was pinged.
				SearchResultDB searchResult = (SearchResultDB) new SearchResultDB().setConnected(in.readBoolean()).setPcName(in.readUTF()).setIp(ip)
						.setPort(in.readInt()).setPcVersion(in.readUTF());
				// This pinger stops without a result, and a new one with the same arguments starts
				// after 200 ms on the background thread.
				if (searchResult.getPort() == -1) {
					PreferencesMgr.getInstance().postToBackgroundThread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException ie) {
							}
							new Pinger(Pinger.this.ip, Pinger.this.persistResult, Pinger.this.rowId);
						}
					});
					in.close();
					socket.close();
					break;
				}
				// With persistResult a database entry is created; otherwise the given rowId is
				// kept on the result.
				if (persistResult) {
					PreferencesMgr.getInstance().createDbEntry(searchResult);
				} else {
					searchResult.setRowId(rowId);
				}
				WifiMgr.getInstance().addPersistableResult(searchResult);
				addedResult = true;
				in.close();
				socket.close();
				break;
			} catch (ConnectException ce) {
				// A refused or failing port is logged, and the loop moves on to the next port.
				L.d("refused", ip, port); //$NON-NLS-1$
			} catch (UnknownHostException uhe) {
				// skip this port
			} catch (IOException ioe) {
				L.e(ioe);
			}
		}
	}

	/**
	 * Skips the first line of ping output and tests whether the second, trimmed, ends in "ms". Any
	 * exception, including a missing second line, gives false.
	 */
	private boolean isReachable(final String ip) {
		boolean isReachable = false;
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "ping", ip }); //$NON-NLS-1$
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			reader.readLine();
			String line = reader.readLine().trim();
			process.destroy();
			reader.close();
			isReachable = line.endsWith("ms"); //$NON-NLS-1$
		} catch (Exception e) {
		}
		return isReachable;
	}

	/**
	 * Checked only before the ping and between ports, so a connect or read already under way runs
	 * to its end.
	 */
	public void stopPinging() {
		stopped = true;
	}

	/**
	 * The while loop rechecks finished after each wake-up and returns at once if run has already
	 * ended.
	 */
	public boolean finish() {
		synchronized (monitor) {
			while (!finished) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					L.e(e);
				}
			}
		}
		return addedResult;
	}

	/**
	 * Built from finished, ip, persistResult and rowId, the same fields equals compares, so the
	 * value changes when finished is set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (finished ? 1231 : 1237);
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		result = prime * result + (persistResult ? 1231 : 1237);
		result = prime * result + (int) (rowId ^ (rowId >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Pinger other = (Pinger) obj;
		if (finished != other.finished) {
			return false;
		}
		if (ip == null) {
			if (other.ip != null) {
				return false;
			}
		} else if (!ip.equals(other.ip)) {
			return false;
		}
		if (persistResult != other.persistResult) {
			return false;
		}
		if (rowId != other.rowId) {
			return false;
		}
		return true;
	}
}
