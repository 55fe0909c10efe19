/*
 * A small UDP time server on this machine that answers like a public NTP server but differs from
 * one: it listens on loopback port 18123, not the standard port 123, never rate-limits clients or
 * sends kiss-o'-death replies, which public servers may do, and fills in stratum, precision and
 * root dispersion as fixed values rather than deriving them from a disciplined clock.
 */
package com.elvora.stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the public NTP servers NtpClient asks (network time of the model-search quota): a
 * small UDP time server on this machine that answers client requests (mode 3) with this
 * machine's clock as a stratum-1 server of the local clock ("LOCL"). The reply is a real NTPv3/v4
 * server packet (mode 4, the client's version): originate = the client's transmit timestamp,
 * receive = the time the request arrived, transmit = the time the reply leaves.
 *
 * It listens on the loopback address, port DEFAULT_PORT (the NtpServers setting in
 * src/main/res/values/ntp.xml names localhost:18123). Tests start it in-process with start() and
 * may stop it with stop() to have no server answering. The running socket is kept in the JVM's
 * system properties, so a start or stop from any class loader (Robolectric sandboxes, plain
 * JUnit) sees the same responder.
 */
public class NtpResponder implements Runnable {

	/** Port of the NtpServers setting (port 123 needs root). */
	public static final int DEFAULT_PORT = 18123;

	private static final String RUNNING_KEY = "com.elvora.stubs.ntp.NtpResponder.socket";

	private static final int PACKET_SIZE = 48;
	private static final int MODE_CLIENT = 3;
	private static final int MODE_SERVER = 4;
	private static final int ORIGINATE_OFFSET = 24;
	private static final int RECEIVE_OFFSET = 32;
	private static final int TRANSMIT_OFFSET = 40;
	private static final int REFERENCE_OFFSET = 16;
	/** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01 (Java epoch). */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private final DatagramSocket socket;

	private NtpResponder(DatagramSocket socket) {
		this.socket = socket;
	}

	/** Starts the responder on the loopback address and DEFAULT_PORT unless it runs already. */
	public static synchronized void start() throws IOException {
		Object running = System.getProperties().get(RUNNING_KEY);
		if (running instanceof DatagramSocket && !((DatagramSocket) running).isClosed())
			return;
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT));
		System.getProperties().put(RUNNING_KEY, socket);
		Thread thread = new Thread(new NtpResponder(socket), "ntp-responder");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the responder, if it runs. */
	public static synchronized void stop() {
		Object socket = System.getProperties().remove(RUNNING_KEY);
		if (socket instanceof DatagramSocket)
			((DatagramSocket) socket).close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				long receiveTime = System.currentTimeMillis();
				byte[] reply = answer(buffer, request.getLength(), receiveTime);
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (SocketException e) {
				// closed by stop()
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the server reply to one request, or null when the packet is not an NTP client
	 * request.
	 */
	static byte[] answer(byte[] request, int length, long receiveTime) {
		if (length < PACKET_SIZE)
			return null;
		int mode = request[0] & 0x07;
		int version = (request[0] >> 3) & 0x07;
		if (mode != MODE_CLIENT || version < 1 || version > 4)
			return null;

		byte[] reply = new byte[PACKET_SIZE];
		// LI 0 (no warning), the client's version, mode 4 (server)
		reply[0] = (byte) ((version << 3) | MODE_SERVER);
		reply[1] = 1; // stratum 1: this machine's own clock is the reference
		reply[2] = request[2]; // poll interval as asked
		reply[3] = (byte) -20; // precision about one microsecond (2^-20 s)
		// root delay 0 (bytes 4-7); root dispersion about 1 ms (bytes 8-11)
		reply[10] = 0;
		reply[11] = 0x42;
		// reference id "LOCL" (the local clock)
		reply[12] = 'L';
		reply[13] = 'O';
		reply[14] = 'C';
		reply[15] = 'L';
		// The reference timestamp is set to the time this request arrived, whereas a real NTP
		// server reports when its clock was last set or corrected.
		writeTimestamp(reply, REFERENCE_OFFSET, receiveTime);
		System.arraycopy(request, TRANSMIT_OFFSET, reply, ORIGINATE_OFFSET, 8);
		writeTimestamp(reply, RECEIVE_OFFSET, receiveTime);
		writeTimestamp(reply, TRANSMIT_OFFSET, System.currentTimeMillis());
		return reply;
	}

	/** Writes a Java time in milliseconds as a 64-bit NTP timestamp (seconds since 1900, fraction). */
	static void writeTimestamp(byte[] buffer, int offset, long time) {
		long seconds = Math.floorDiv(time, 1000L);
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		long fraction = milliseconds * 0x100000000L / 1000L;
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
		for (int i = 0; i < 4; i++)
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
	}
}
