/*
 * Maps file streams on a tty onto the IrTransport contract. open() runs under lock: it configures
 * the port with stty, opens both streams, and starts a reader thread bound to that input stream
 * plus one keep-alive thread per instance. closePort() swaps the streams out, which ends the
 * reader. received() cuts incoming chunks into replies under the replies lock, queues them, and
 * notifies listeners outside that lock; flushStale() releases leftover bytes. write() and
 * startReading() reopen a closed port, and every read, write and hold resets idleMillis.
 */
package com.elvora.driver;

import com.elvora.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * IrTransport over a serial port (a tty device file). The port is opened on first use for
 * reading and writing, set to raw 8N1 at the baud rate with stty, and closed again by the
 * KeepAliveThread after 5 s without traffic while nobody holds it (startReading/stopReading).
 *
 * A reader thread collects the received bytes into replies: the bytes before the status index
 * hold the big-endian length of the rest (status + payload), so with status index 2 the reply
 * 00 03 00 41 42 is one reply of 5 bytes. Each complete reply is queued and announced to the
 * listeners once; bytes that stay incomplete for READ_GAP_MS are handed out as they are.
 */
public class SerialDataComm implements IrTransport {
	private static final int READ_GAP_MS = 200;
	/**
	 * Upper bound on waiting for the reader or keep-alive thread to end; a thread that has not
	 * stopped by then is left running.
	 */
	private static final int JOIN_MS = 500;

	// used by KeepAliveThread
	Logger log = null;
	int idleMillis = 0;
	boolean disconnectRequested = false;
	boolean connected = false;
	final Object monitor = new Object();
	/**
	 * Serialises open() and closePort(), so the streams and the reader are swapped as one step.
	 */
	final Lock lock = new ReentrantLock();
	Thread thread = null;

	private final String portName;
	private final int baudRate;
	/**
	 * Copy-on-write, so notifyListeners can iterate while other threads add or remove listeners.
	 */
	private final List<BlasterApi> listeners = new CopyOnWriteArrayList<BlasterApi>();
	/**
	 * replies is also the monitor that guards pending and lastByteTime.
	 */
	private final LinkedList<byte[]> replies = new LinkedList<byte[]>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private long lastByteTime = 0;
	private int statusIndex = 2;
	private volatile boolean busy = false;
	/**
	 * null means closed. Each reader compares its own stream with this field to know when to stop.
	 */
	private volatile FileInputStream input = null;
	private FileOutputStream output = null;
	private Thread reader = null;

	public SerialDataComm(String port, int baudRate) {
		this.portName = port;
		this.baudRate = baudRate;
		this.log = Logger.getInstance();
	}

	@Override
	public void addListener(BlasterApi listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(BlasterApi listener) {
		listeners.remove(listener);
	}

	@Override
	public void clearBuffers() {
		// Uses the same lock as received(), so a chunk that is being split is never half cleared.
		synchronized (replies) {
			replies.clear();
			pending.reset();
		}
	}

	@Override
	public CodesetManager getConnectionType() {
		return CodesetManager.Serial;
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public boolean isClosed() {
		return input == null;
	}

	@Override
	public byte[] read() {
		synchronized (replies) {
			return replies.poll();
		}
	}

	@Override
	public void setStatusIndex(int index) {
		statusIndex = index;
	}

	@Override
	public void setConnectionState(boolean lost) {
		// A confirmed connection needs an open port. Threads waiting on monitor are woken only
		// when the connection is confirmed.
		connected = !lost && !isClosed();
		if (connected) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}
	}

	@Override
	public void startReading() {
		// While busy is set, disconnect() restarts the idle count instead of closing the port.
		busy = true;
		idleMillis = 0;
		open();
	}

	@Override
	public void stopReading() {
		busy = false;
		idleMillis = 0;
	}

	@Override
	public boolean write(byte[] data) {
		boolean written = false;
		// open() runs first, so a write reopens a port that the idle close or an error has shut.
		if (data != null && open()) {
			// Local copy, because closePort on another thread can null the field between the check
			// and the write.
			FileOutputStream out = output;
			try {
				if (out != null) {
					out.write(data);
					out.flush();
					written = true;
					idleMillis = 0;
				}
			} catch (IOException e) {
				log.error("Serial write failed on " + portName + ": " + e.toString());
				// Closing here makes the next write reopen the port from scratch; this call
				// returns false.
				closePort();
			}
		}
		return written;
	}

	@Override
	public void reset() throws IOException {
		log.info("Resetting serial port " + portName);
		// Queued and partial replies from the old session are dropped before reopening.
		closePort();
		clearBuffers();
		if (!open()) {
			throw new IOException("Cannot open serial port " + portName);
		}
	}

	@Override
	public void close() {
		busy = false;
		closePort();
		clearBuffers();
		// The request flag is set and monitor waiters are woken before the join. The join is
		// skipped when close runs on the keep-alive thread itself, which would otherwise wait on
		// itself.
		disconnectRequested = true;
		synchronized (monitor) {
			monitor.notifyAll();
		}
		Thread watchdog = thread;
		if (watchdog != null && watchdog != Thread.currentThread()) {
			try {
				watchdog.join(JOIN_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Called by the KeepAliveThread once the port has been idle for 5 s: closes the port unless
	 * somebody holds it, in which case the idle time starts over.
	 */
	void disconnect() {
		if (busy) {
			idleMillis = 0;
		} else {
			log.debug("Serial port idle, closing " + portName);
			closePort();
		}
	}

	/**
	 * Opens the port if it is not open: stty sets raw mode and speed (reads return after at most
	 * 100 ms without data, so the reader can stop), then the streams, the reader and the
	 * watchdog start.
	 */
	private boolean open() {
		boolean opened = false;
		lock.lock();
		try {
			// Already open: reports success without touching the streams.
			if (input != null) {
				opened = true;
			} else if (portName != null && portName.length() > 0 && configurePort()) {
				output = new FileOutputStream(portName);
				input = new FileInputStream(portName);
				synchronized (replies) {
					// Bytes left from an earlier session would otherwise be prefixed to the first
					// new reply.
					pending.reset();
				}
				idleMillis = 0;
				// Not connected until the driver confirms with setConnectionState.
				connected = false;
				disconnectRequested = false;
				// Each reader is bound to its own stream, so after a reopen the old reader sees a
				// different input and exits.
				final FileInputStream in = input;
				reader = new Thread(new Runnable() {
					@Override
					public void run() {
						readLoop(in);
					}
				}, "SerialDataComm-reader");
				reader.setDaemon(true);
				reader.start();
				// Only one keep-alive thread per transport; a new one starts only after the old
				// one has ended.
				if (thread == null || !thread.isAlive()) {
					thread = new KeepAliveThread(this);
					thread.setDaemon(true);
					thread.start();
				}
				log.info("Serial port opened: " + portName + " @ " + baudRate);
				opened = true;
			}
		} catch (IOException e) {
			log.error("Cannot open serial port " + portName + ": " + e.toString());
			// Closes whichever stream had been opened before the failure, leaving the port closed.
			closeStreams();
		} finally {
			lock.unlock();
		}
		return opened;
	}

	private boolean configurePort() {
		boolean result = false;
		try {
			Process process = new ProcessBuilder("stty", "-F", portName, String.valueOf(baudRate), "raw", "-echo",
					"cs8", "-parenb", "-cstopb", "clocal", "-crtscts", "min", "0", "time", "1")
					.redirectErrorStream(true).start();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			InputStream out = process.getInputStream();
			byte[] buffer = new byte[256];
			int n;
			// The output is drained before waitFor so that stty cannot block on a full pipe; it is
			// logged only on failure.
			while ((n = out.read(buffer)) > 0) {
				text.write(buffer, 0, n);
			}
			// A timeout or a non-zero exit fails the open.
			if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) {
				result = true;
			} else {
				log.error("stty failed on " + portName + ": " + text.toString().trim());
			}
		} catch (IOException e) {
			log.error("stty failed on " + portName + ": " + e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}

	private void closePort() {
		Thread oldReader;
		lock.lock();
		try {
			// The reader is taken and the streams closed under the lock, but the join happens
			// outside it. A reader that hits a read error calls closePort itself and would
			// otherwise block on the lock until the join timed out.
			oldReader = reader;
			reader = null;
			closeStreams();
			connected = false;
		} finally {
			lock.unlock();
		}
		// The reader closes the port itself on a read error and cannot join itself.
		if (oldReader != null && oldReader != Thread.currentThread()) {
			try {
				oldReader.join(JOIN_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void closeStreams() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			log.debug("Closing serial input: " + e.toString());
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
			log.debug("Closing serial output: " + e.toString());
		}
		// Nulled even when close failed, so isClosed reports true afterwards.
		input = null;
		output = null;
	}

	private void readLoop(FileInputStream in) {
		byte[] buffer = new byte[1024];
		while (in == input) {
			long start = System.currentTimeMillis();
			int n;
			try {
				n = in.read(buffer);
			} catch (IOException e) {
				// A read error on a stream that is no longer current comes from closing or
				// reopening, and is ignored.
				if (in == input) {
					log.error("Serial read failed on " + portName + ": " + e.toString());
					closePort();
				}
				break;
			}
			if (n > 0) {
				idleMillis = 0;
				received(buffer, n);
			} else {
				flushStale();
				// no data within the tty's read timeout; pace the loop if read returned at once
				if (System.currentTimeMillis() - start < 50) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}

	private void received(byte[] buffer, int count) {
		List<byte[]> complete = new LinkedList<byte[]>();
		synchronized (replies) {
			pending.write(buffer, 0, count);
			lastByteTime = System.currentTimeMillis();
			byte[] data = pending.toByteArray();
			int offset = 0;
			// More than statusIndex bytes must be present, meaning the length bytes plus at least
			// the status byte.
			while (data.length - offset > statusIndex) {
				int length = 0;
				for (int i = 0; i < statusIndex; i++) {
					// Big-endian: the bytes 00 03 give 3.
					length = (length << 8) | (data[offset + i] & 0xFF);
				}
				if (length == 0) {
					// not a length: hand the rest out as it is
					length = data.length - offset - statusIndex;
				}
				// Example with status index 2: after receiving 00 05 00 41, total is 7 but only 4
				// bytes are present. They stay pending until more bytes arrive or flushStale hands
				// them out.
				int total = statusIndex + length;
				if (data.length - offset < total) {
					break;
				}
				byte[] reply = new byte[total];
				System.arraycopy(data, offset, reply, 0, total);
				complete.add(reply);
				offset += total;
			}
			pending.reset();
			// The unconsumed tail is kept for the next chunk.
			pending.write(data, offset, data.length - offset);
			replies.addAll(complete);
		}
		// Outside the lock, and once per new reply, so a listener can fetch each reply with one
		// read().
		notifyListeners(complete.size());
	}

	private void flushStale() {
		boolean flushed = false;
		synchronized (replies) {
			// Only after READ_GAP_MS without new bytes, so a reply still arriving is not cut.
			if (pending.size() > 0 && System.currentTimeMillis() - lastByteTime >= READ_GAP_MS) {
				replies.add(pending.toByteArray());
				pending.reset();
				flushed = true;
			}
		}
		if (flushed) {
			notifyListeners(1);
		}
	}

	private void notifyListeners(int count) {
		for (int i = 0; i < count; i++) {
			for (BlasterApi listener : listeners) {
				// A listener that throws is logged and does not stop the others.
				try {
					listener.onDataAvailable(this);
				} catch (Exception e) {
					log.logException(e);
				}
			}
		}
	}
}
