/*
 * Blaster stand-in (test code, not the product): a plain stand-in for the serial IR blaster
 * (iTwo) that speaks the wire protocol of JOBS.md §A on a pseudo-terminal. socat makes a pty
 * pair, <dir>/host and <dir>/device; the stand-in answers on the device end and the service is
 * pointed at the host end (QSApp port setting, or the Setup bind extra "Port").
 *
 * It answers: version (0x0B; once a test asks, with the status LOW_VOLTAGE), send ZipIR key
 * (0x23, with the XOR check bytes its version asks for; hold until a lone 0x00 or send once), learn (0x12, with the pulses of the last
 * signal it was sent, as if that remote were held to it), firmware start and
 * packets (0x15/0x16) and stop (a lone 0x00: ignored when idle; ends a transmission or a learn
 * with one status reply). Every command frame and every stop it receives is recorded.
 *
 * Replies are [length hi, length lo, status, payload...] with length = 1 + payload length; each
 * goes out in one write. Learned bytes are the learner buffer of
 * com.elvora.driver.LearnedDataBuilder.buildLearnedData(carrier in tens of Hz, pulses in us)
 * made from the last signal as a held key gives it (make frame, the repeat frame twice when there
 * is one, break frame), followed by the XOR check bytes.
 */
package com.elvora.stubs.blaster;

import com.elvora.driver.IrBlaster;
import com.elvora.driver.LearnedDataBuilder;
import com.elvora.logging.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BlasterStandIn implements Closeable {
	/** the version it reports: firmware library 170004 (0x23/0x12 frames carry XOR check bytes), software 170004 */
	public static final String DEFAULT_VERSION = "170004170004";

	/** frame code recorded for a lone 0x00 that stopped a transmission or a learn */
	public static final int STOP = -1;
	public static final int CMD_VERSION = 0x0B;
	public static final int CMD_LEARN = 0x12;
	public static final int CMD_FIRMWARE_START = 0x15;
	public static final int CMD_FIRMWARE_PACKET = 0x16;
	public static final int CMD_SEND = 0x23;

	public static final int FIRMWARE_PACKET_SIZE = 531;

	/** time from the learn ACK to the learned reply when a signal is known */
	private static final long LEARN_DELAY_MILLIS = 500;
	/** time a learn waits for a signal when none was sent yet */
	private static final long LEARN_TIMEOUT_MILLIS = 30000;

	// status codes (JOBS.md §A.2)
	public static final int OK = 0;
	public static final int LEARN_ABORTED = 2;
	public static final int LEARN_TIMEOUT = 6;
	public static final int BAD_PACKET = 7;
	public static final int LOW_VOLTAGE = 9;
	public static final int BAD_SEQUENCE = 11;
	public static final int BAD_IMAGE = 12;
	public static final int UNDEFINED = 15;

	private static final byte[] PREFIX = IrBlaster.PREFIX_I_TWO;

	/** One command frame (or STOP) as the stand-in received it. */
	public static final class Frame {
		public final int command;
		public final byte[] payload;

		Frame(int command, byte[] payload) {
			this.command = command;
			this.payload = payload;
		}
	}

	private final File dir;
	private final Object state = new Object();
	private final List<Frame> frames = new ArrayList<Frame>();
	private final List<byte[]> firmwarePackets = new ArrayList<byte[]>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "BlasterStandIn-timer");
		t.setDaemon(true);
		return t;
	});

	private Process socat;
	private Thread shutdownHook;
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	private volatile boolean running;

	// device state, guarded by 'state'
	private boolean transmitting;
	private ScheduledFuture<?> pending;
	private boolean learning;
	private byte[] lastSignal;
	private int firmwareExpected;
	private int firmwareNext;
	private boolean firmwareComplete;
	private int stops;
	private boolean failVersion;

	/**
	 * @param dir directory for the pty links "host" and "device"
	 */
	public BlasterStandIn(File dir) {
		this.dir = dir;
	}

	/** the port the service must open */
	public String getHostPort() {
		return new File(dir, "host").getPath();
	}

	public String getDevicePort() {
		return new File(dir, "device").getPath();
	}

	/**
	 * Starts socat, waits for both pty ends and starts answering on the device end.
	 */
	public void start() throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File host = new File(getHostPort());
		File device = new File(getDevicePort());
		host.delete();
		device.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host.getAbsolutePath(),
				"pty,raw,echo=0,link=" + device.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
		shutdownHook = new Thread(() -> socat.destroy());
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		long deadline = System.currentTimeMillis() + 5000;
		while (!(host.exists() && device.exists())) {
			if (!socat.isAlive() || System.currentTimeMillis() > deadline) {
				close();
				throw new IOException("socat did not make the pty pair in " + dir);
			}
			sleep(20);
		}
		in = new BufferedInputStream(new FileInputStream(device));
		out = new FileOutputStream(device);
		running = true;
		reader = new Thread(this::readLoop, "BlasterStandIn-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** Stops answering, ends socat and removes the pty links. */
	@Override
	public void close() {
		running = false;
		synchronized (state) {
			cancelPending();
		}
		timer.shutdownNow();
		if (socat != null) {
			socat.destroy();
			try {
				socat.waitFor(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		closeQuietly(in);
		closeQuietly(out);
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (shutdownHook != null) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {
				// JVM already shutting down
			}
			shutdownHook = null;
		}
	}

	/** every frame received so far, in order (STOP for a lone 0x00 that stopped something) */
	public List<Frame> getFrames() {
		synchronized (frames) {
			return new ArrayList<Frame>(frames);
		}
	}

	/** the received frames with this command code */
	public List<Frame> getFrames(int command) {
		List<Frame> result = new ArrayList<Frame>();
		for (Frame f : getFrames()) {
			if (f.command == command) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Waits until a frame with this command code is recorded at index 'from' or later (use
	 * getFrames().size() taken before the action to wait for frames it causes).
	 *
	 * @return the frame, or null on timeout
	 */
	public Frame waitForFrame(int command, int from, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (frames) {
			while (true) {
				for (int i = Math.max(0, from); i < frames.size(); i++) {
					if (frames.get(i).command == command) {
						return frames.get(i);
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				frames.wait(left);
			}
		}
	}

	/** lone 0x00 bytes that stopped a transmission or a learn */
	public int getStopCount() {
		synchronized (state) {
			return stops;
		}
	}

	public boolean isTransmitting() {
		synchronized (state) {
			return transmitting;
		}
	}

	/** ZipIR data of the last 0x23 frame (without zone, key and check bytes), or null */
	public byte[] getLastSignal() {
		synchronized (state) {
			return lastSignal;
		}
	}

	/** Answers the next version request with the status LOW_VOLTAGE (after its ACK). */
	public void failNextVersion() {
		synchronized (state) {
			failVersion = true;
		}
	}

	/** firmware packets accepted since the last 0x15 */
	public List<byte[]> getFirmwarePackets() {
		synchronized (state) {
			return new ArrayList<byte[]>(firmwarePackets);
		}
	}

	// ---- reading

	private void readLoop() {
		try {
			while (running) {
				int b = readByte();
				if (b == 0x00) {
					onStopByte();
				} else if (b == PREFIX[0]) {
					readFrame();
				}
				// anything else is line noise between frames
			}
		} catch (IOException e) {
			if (running) {
				System.err.println("BlasterStandIn: device end closed: " + e);
			}
		}
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private void readFrame() throws IOException {
		for (int i = 1; i < PREFIX.length; i++) {
			if (readByte() != PREFIX[i]) {
				return;
			}
		}
		int hi = readByte();
		int lo = readByte();
		int length = (hi << 8) | lo;
		if (length < 1) {
			return;
		}
		byte[] body = new byte[length];
		for (int i = 0; i < length; i++) {
			body[i] = (byte) readByte();
		}
		byte[] payload = new byte[length - 1];
		System.arraycopy(body, 1, payload, 0, payload.length);
		int command = body[0] & 0xFF;
		record(new Frame(command, payload));
		onFrame(command, payload);
	}

	private void record(Frame frame) {
		synchronized (frames) {
			frames.add(frame);
			frames.notifyAll();
		}
	}

	// ---- answering

	private void onStopByte() throws IOException {
		synchronized (state) {
			if (learning) {
				learning = false;
				cancelPending();
				stops++;
				record(new Frame(STOP, new byte[0]));
				reply(LEARN_ABORTED, null);
			} else if (transmitting) {
				transmitting = false;
				cancelPending();
				stops++;
				record(new Frame(STOP, new byte[0]));
				reply(OK, null);
			}
			// idle: the host's wake byte before a frame, no answer
		}
	}

	private void onFrame(int command, byte[] payload) throws IOException {
		synchronized (state) {
			switch (command) {
			case CMD_VERSION:
				reply(OK, null);
				if (failVersion) {
					failVersion = false;
					reply(LOW_VOLTAGE, null);
				} else {
					reply(OK, DEFAULT_VERSION.getBytes(StandardCharsets.US_ASCII));
				}
				break;
			case CMD_SEND:
				send(payload);
				break;
			case CMD_LEARN:
				learn();
				break;
			case CMD_FIRMWARE_START:
				firmwareStart(payload);
				break;
			case CMD_FIRMWARE_PACKET:
				firmwarePacket(payload);
				break;
			default:
				reply(UNDEFINED, null);
			}
		}
	}

	private void send(byte[] payload) throws IOException {
		// zone, key, ZipIR data, XOR check bytes
		if (payload.length < 4) {
			reply(BAD_PACKET, null);
			return;
		}
		byte[] data = new byte[payload.length - 4];
		System.arraycopy(payload, 2, data, 0, data.length);
		byte x = xor(data);
		if (payload[payload.length - 2] != x || payload[payload.length - 1] != (byte) ~x) {
			reply(BAD_PACKET, null);
			return;
		}
		reply(OK, null);
		cancelPending();
		learning = false;
		lastSignal = data;
		transmitting = true;
		if ((payload[0] & 0x80) != 0) {
			// send once: completion when the signal has gone out
			ZipIrDecoder.Signal signal = ZipIrDecoder.decode(data);
			long millis = (signal != null) ? Math.min(1000, Math.max(20, signal.durationMicros() / 1000)) : 50;
			pending = timer.schedule(() -> finishTransmission(), millis, TimeUnit.MILLISECONDS);
		}
		// hold: repeats until a lone 0x00 arrives
	}

	private void finishTransmission() {
		synchronized (state) {
			if (transmitting) {
				transmitting = false;
				pending = null;
				replyQuietly(OK, null);
			}
		}
	}

	private void learn() throws IOException {
		cancelPending();
		transmitting = false;
		reply(OK, null);
		learning = true;
		final byte[] learned = learnedBytes(lastSignal);
		if (learned != null) {
			pending = timer.schedule(() -> finishLearn(learned), LEARN_DELAY_MILLIS, TimeUnit.MILLISECONDS);
		} else {
			pending = timer.schedule(() -> finishLearn(null), LEARN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	private void finishLearn(byte[] learned) {
		synchronized (state) {
			if (learning) {
				learning = false;
				pending = null;
				if (learned == null) {
					replyQuietly(LEARN_TIMEOUT, null);
				} else {
					byte x = xor(learned);
					byte[] withCheck = new byte[learned.length + 2];
					System.arraycopy(learned, 0, withCheck, 0, learned.length);
					withCheck[learned.length] = x;
					withCheck[learned.length + 1] = (byte) ~x;
					replyQuietly(OK, withCheck);
				}
			}
		}
	}

	/** the learner buffer of the signal's key held to the learner, or null when it cannot be decoded */
	static byte[] learnedBytes(byte[] zipIr) {
		ZipIrDecoder.Signal signal = ZipIrDecoder.decode(zipIr);
		if (signal == null || signal.carrier <= 0) {
			return null;
		}
		// held: the repeat frame comes more than once, so the learner can tell it from the make frame
		int[] pulses = ZipIrDecoder.Signal.join(signal.make, signal.repeat, signal.repeat, signal.release);
		if (pulses.length == 0) {
			return null;
		}
		if (Logger.getInstance() == null) {
			// the product's encoder logs through the app logger
			Logger.init(null);
		}
		return new LearnedDataBuilder().buildLearnedData(signal.carrier, pulses);
	}

	private void clearFirmware() {
		firmwarePackets.clear();
		firmwareExpected = 0;
		firmwareNext = 0;
		firmwareComplete = false;
	}

	private void firmwareStart(byte[] payload) throws IOException {
		// one status reply, no ACK
		if (payload.length != 2) {
			reply(BAD_PACKET, null);
			return;
		}
		int count = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
		clearFirmware();
		if (count <= 0) {
			reply(BAD_IMAGE, null);
			return;
		}
		firmwareExpected = count;
		reply(OK, null);
	}

	private void firmwarePacket(byte[] payload) throws IOException {
		// one status reply, no ACK
		if (payload.length != 2 + FIRMWARE_PACKET_SIZE) {
			reply(BAD_PACKET, null);
			return;
		}
		int index = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
		if (firmwareExpected == 0 || firmwareComplete || index != firmwareNext) {
			reply(BAD_SEQUENCE, null);
			return;
		}
		byte[] packet = new byte[FIRMWARE_PACKET_SIZE];
		System.arraycopy(payload, 2, packet, 0, packet.length);
		firmwarePackets.add(packet);
		firmwareNext++;
		firmwareComplete = (firmwareNext == firmwareExpected);
		reply(OK, null);
	}

	private void cancelPending() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	private void replyQuietly(int status, byte[] payload) {
		try {
			reply(status, payload);
		} catch (IOException e) {
			System.err.println("BlasterStandIn: reply failed: " + e);
		}
	}

	/** writes [len hi, len lo, status, payload...] in one write */
	private void reply(int status, byte[] payload) throws IOException {
		int length = 1 + (payload != null ? payload.length : 0);
		byte[] reply = new byte[2 + length];
		reply[0] = (byte) (length >> 8);
		reply[1] = (byte) length;
		reply[2] = (byte) status;
		if (payload != null) {
			System.arraycopy(payload, 0, reply, 3, payload.length);
		}
		synchronized (this) {
			out.write(reply);
			out.flush();
		}
	}

	private static byte xor(byte[] data) {
		byte x = 0;
		for (byte b : data) {
			x ^= b;
		}
		return x;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
