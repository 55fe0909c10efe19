/*
 * In use, a driver registers a BlasterApi listener and calls setStatusIndex so replies are split
 * correctly. It then writes a command and, on each onDataAvailable, takes one reply with read().
 * startReading and stopReading bracket an exchange during which the link must stay open, and
 * setConnectionState records whether the blaster answered.
 */
package com.elvora.driver;

import java.io.IOException;

/**
 * Byte link to the blaster. Received replies are kept in order; each listener is told through
 * BlasterApi.onDataAvailable when one is ready, and read() hands them out one at a time.
 */
public interface IrTransport {
	/**
	 * SerialDataComm ignores null listeners and listeners it already holds.
	 */
	void addListener(BlasterApi listener);

	void removeListener(BlasterApi listener);

	/**
	 * Drops every received reply not read yet.
	 */
	void clearBuffers();

	/**
	 * Closes the link. A later write or startReading opens it again.
	 */
	void close();

	CodesetManager getConnectionType();

	/**
	 * @return true between startReading and stopReading
	 */
	boolean isBusy();

	/**
	 * @return true while the link is not open
	 */
	boolean isClosed();

	/**
	 * @return the oldest received reply, or null when none is waiting
	 */
	byte[] read();

	/**
	 * Closes and reopens the link.
	 *
	 * @throws IOException when it cannot be opened again
	 */
	void reset() throws IOException;

	/**
	 * The driver's view of the link after an exchange: true when the blaster failed to answer (or
	 * the driver lets the link go), false when it answered.
	 */
	void setConnectionState(boolean lost);

	/**
	 * Index of the status byte in a reply; the bytes before it hold the reply length.
	 */
	void setStatusIndex(int index);

	/**
	 * Opens the link if needed and keeps it open (no idle close) until stopReading.
	 */
	void startReading();

	/**
	 * Ends the hold taken by startReading; after this, the link may be closed again once it is
	 * idle.
	 */
	void stopReading();

	/**
	 * @return true when all bytes were written
	 */
	boolean write(byte[] data);
}
