/*
 * Holds the one live link to the server, either a TCP socket or a Bluetooth socket, and wraps its
 * streams as data streams. Writes go onto a single-thread executor, so they leave in the order
 * they were queued and never block the caller, while reads run directly on the calling thread
 * under the lock on this object. Each connect call sets new streams, a new executor and a
 * SocketTester thread that sends a keep-alive every two seconds. When a keep-alive fails or the
 * link drops, the tester calls disconnect, which closes everything, clears the presentation, tells
 * the listeners and restarts the server search.
 */
package de.mivivan.net;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import de.mivivan.Compatibility;
import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.Util;
import de.mivivan.listener.ConnectionListener;
import de.mivivan.net.search.Connector;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.PresentationMgr;
import de.mivivan.thread.ManualIpFromPcTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>
 * Combines all methods used to handle load and store in all threads concerned.
 * 
 */
public class SocketMgr {

	private static SocketMgr instance = new SocketMgr();
	/**
	 * Static, so registered listeners stay across connections and hear of every connect and
	 * disconnect.
	 */
	private static ArrayList<ConnectionListener> listener = new ArrayList<ConnectionListener>();

	public static SocketMgr getInstance() {
		return instance;
	}

	public static void addConnectionListener(final ConnectionListener l) {
		listener.add(l);
	}

	public static void removeConnectionListener(final ConnectionListener l) {
		listener.remove(l);
	}

	/**
	 * Posted to the GUI handler, so listeners run there and not on the tester or caller thread
	 * that saw the change.
	 */
	private static void onConnectionChanged(final boolean connected) {
		PreferencesMgr.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionListener l : listener) {
					l.onConnectionChanged(connected);
				}
			}
		});
	}

	private DataInputStream in;
	private DataOutputStream out;
	private Socket socket;
	private ServerSocket serverSocket;
	private BluetoothSocket bluetoothSocket;
	private ExecutorService executor;
	private SocketTester socketTester;

	private SocketMgr() {
	}

	/**
	 * Either transport counts: true if the TCP socket is connected and not closed, or if
	 * Compatibility reports the Bluetooth socket as connected.
	 */
	public boolean isConnected() {
		boolean tunesBoxConnect = socket != null && socket.isConnected() && !socket.isClosed();
		return tunesBoxConnect || Compatibility.isConnected(bluetoothSocket);
	}

	/**
	 * The tester is stopped first, so a disconnect started elsewhere keeps the tester from calling
	 * disconnect again when its loop ends. Each close has its own try, so a failing or null stream
	 * for the unused transport does not skip the others.
	 */
	public void disconnect() {
		stopSocketTester();
		try {
			in.close();
		} catch (Throwable e) {
		}
		try {
			out.close();
		} catch (Throwable e) {
		}
		try {
			socket.close();
		} catch (Throwable e) {
		}
		try {
			socket.close();
		} catch (Throwable e) {
		}
		try {
			bluetoothSocket.close();
		} catch (Throwable e) {
		}
		in = null;
		out = null;
		socket = null;
		bluetoothSocket = null;
		// Writes already queued still run, but after shutdown every write method returns without
		// queuing anything.
		executor.shutdown();
		PresentationMgr.getInstance().setPresentation(null);
		onConnectionChanged(false);
		Connector.getInstance().startSearch();
		ManualIpFromPcTask.startTask();
	}

	/**
	 * A new executor and tester are made on each connect, and the tester starts itself in its
	 * constructor. Any server socket held from setServerSocket is closed here.
	 */
	public void connect(final Socket socket, final InputStream in, final OutputStream out) {
		this.socket = socket;
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
		executor = Executors.newSingleThreadExecutor();
		socketTester = new SocketTester();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
		}
		onConnectionChanged(true);
	}

	public void connect(final BluetoothSocket socket, final InputStream in, final OutputStream out) {
		bluetoothSocket = socket;
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
		executor = Executors.newSingleThreadExecutor();
		socketTester = new SocketTester();
		onConnectionChanged(true);
	}

	/**
	 * Only sets the stop flag and drops the reference. The thread ends after its current sleep and
	 * does not call disconnect; continueSocketTester starts a new one only when none is held.
	 */
	public void stopSocketTester() {
		if (socketTester != null) {
			socketTester.cancel();
			socketTester = null;
		}
	}

	public void continueSocketTester() {
		if (socketTester == null) {
			socketTester = new SocketTester();
		}
	}

	/**
	 * Synchronized with the tester's keep-alive submit, so a caller holding this lock across
	 * several writes keeps them together in the queue. Write errors are only logged, and the value
	 * is dropped when there is no running executor.
	 */
	public synchronized void writeInt(final int value) {
		if (executor != null && !executor.isShutdown()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						out.writeInt(value);
					} catch (Exception e) {
						L.d("Socket error", e);
					}
				}
			});
		}
	}

	public synchronized void writeLong(final long value) {
		if (executor != null && !executor.isShutdown()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						out.writeLong(value);
					} catch (Exception e) {
						L.d("Socket error", e);
					}
				}
			});
		}
	}

	public synchronized void writeUTF(final String text) {
		if (executor != null && !executor.isShutdown()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						out.writeUTF(text);
					} catch (Exception e) {
						L.d("Socket error", e);
					}
				}
			});
		}
	}

	public synchronized int readInt() throws IOException {
		return in.readInt();
	}

	public synchronized boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	/**
	 * available() counts bytes readable without blocking, so this drops only what has already
	 * arrived and keeps looping until that count is zero.
	 */
	public synchronized void cleanInputStream() throws IOException {
		if (in != null) {
			int num;
			while ((num = in.available()) > 0) {
				in.skipBytes(num);
			}
		}
	}

	/**
	 * Reads an int length followed by that many image bytes, then decodes them at the given
	 * thumbnail width.
	 */
	public synchronized Bitmap readBufferedImage(final int widthThumbnail) throws IOException {
		int length = in.readInt();
		byte[] bytes = readBytes(length);
		return Util.readBitmap(bytes, widthThumbnail);
	}

	/**
	 * Reads exactly length bytes in chunks of up to 8192, and short reads just loop. Length 20000
	 * reads 8192, 8192, then 3616. A negative length is rejected, zero gives an empty array, and
	 * stream end before the count is met throws EOFException.
	 */
	private byte[] readBytes(final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	public synchronized Bitmap readBufferedImage() throws IOException {
		return readBufferedImage(Util.MAX_WIDTH);
	}

	/**
	 * Reads an int count, then that many UTF strings. A negative count is rejected and zero gives
	 * an empty array.
	 */
	public synchronized String[] readNotes() throws IOException {
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Invalid count: " + count);
		}
		ArrayList<String> notes = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			notes.add(in.readUTF());
		}
		return notes.toArray(new String[notes.size()]);
	}

	public synchronized String readUTF() throws IOException {
		return in.readUTF();
	}

	/**
	 * Passing null closes the server socket held so far; passing a new one replaces it without
	 * closing the old one.
	 */
	public void setServerSocket(final ServerSocket serverSocket) {
		if (serverSocket == null && this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (Exception e) {
			}
		}
		this.serverSocket = serverSocket;
	}

	/**
	 * Started in its constructor. It loops while the link is up and cancel has not been called,
	 * and it ends the connection itself unless it was cancelled.
	 */
	private class SocketTester extends Thread {

		/**
		 * Volatile, so a cancel from another thread is seen by the loop.
		 */
		private volatile boolean stopped;

		public SocketTester() {
			stopped = false;
			start();
		}

		public void cancel() {
			stopped = true;
		}

		@Override
		public void run() {
			while (SocketMgr.this.isConnected() && !stopped) {
				try {
					// The keep-alive goes through the executor, behind the commands queued before it;
					// a command of several values is queued whole under the lock on this SocketMgr.
					Future<Void> keepAlive;
					synchronized (SocketMgr.this) {
						keepAlive = executor.submit(new Callable<Void>() {
							@Override
							public Void call() throws IOException {
								out.writeInt(Constant.DO_NOTHING);
								return null;
							}
						});
					}
					// Blocks until the keep-alive has been written behind the earlier queued
					// writes. A write failure comes back as an ExecutionException and ends the
					// loop.
					keepAlive.get();
				} catch (Exception e) {
					L.d("SocketError", e);
					break;
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					L.e(e);
				}
			}
			if (!stopped) {
				SocketMgr.this.disconnect();
			}
		}
	}
}
