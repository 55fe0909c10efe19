/*
 * Drives an IR blaster over an IrTransport by building command packets, writing them and matching
 * the replies that the transport's data callback queues. sendCommand runs one command at a time
 * under the instance monitor: it writes through writeToConnection, which can wait for an
 * acknowledgement, then optionally waits for a further reply through getDeviceValue.
 * getDeviceValue takes a queued reply first and otherwise sleeps on the dataAvailable monitor that
 * onDataAvailable notifies. The library version read by readVersion decides whether key packets
 * and learned codes carry an XOR checksum pair. Many base operations are refused here by logging
 * and returning a fixed failure value.
 */
package com.elvora.driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Driver for the i-Two IR blaster. Replies arrive through onDataAvailable as raw chunks. They are
 * queued in receivedChunks under receiveLock and consumed oldest first by pollReply. Waiters are woken
 * through the dataAvailable monitor.
 */
public class ITwoBlaster extends IrBlaster implements BlasterApi {
	private static final int LEARN_DELAY_MS = 60;
	/**
	 * Milliseconds writeToConnection waits for an acknowledgement after a successful write.
	 */
	public static final int ACK_WAIT_MS = 80;
	private static final byte SEND_KEY_COMMAND = (byte) 0x23;
	/**
	 * Compared as a string, so the order is lexicographic: "170003" sorts below it and disables
	 * checksums, while "170010" sorts above it and enables them.
	 */
	private static final String MIN_CHECKSUM_VERSION = "170004";
	/**
	 * When true, a write only counts as sent if a SUCCEEDED acknowledgement arrives; the
	 * flash-load methods and stopIR turn it off for their duration and then restore it.
	 */
	private boolean ackEnabled = true;
	/**
	 * Set by the constructor from the inherited libraryVersion; readVersion can raise it to true
	 * but never lowers it.
	 */
	private boolean checksumSupported = true;
	private Lock receiveLock = null;
	/**
	 * Raw list of Byte[] chunks, one per non-empty read in onDataAvailable, oldest at index 0.
	 */
	private ArrayList receivedChunks = new ArrayList();
	/**
	 * Set while sendCommand runs; a call that finds it set logs an error and returns false without
	 * writing.
	 */
	private boolean executing = false;

	public ITwoBlaster(IrTransport connection) {
		super(connection, "");

		deviceType = DeviceModel.iTwo;

		log.verbose("initializing i-Two IR BLaster...");
		// A null libraryVersion also leaves checksums off.
		if (libraryVersion != null
				&& libraryVersion.compareTo(MIN_CHECKSUM_VERSION) >= 0) {
			log.verbose("X4 firmware supports checksum!");
			checksumSupported = true;
		} else {
			checksumSupported = false;
		}
	}

	@Override
	public int getWriteDelay() {
		// Reuses the 80 that is also the acknowledgement wait in writeToConnection.
		return ACK_WAIT_MS;
	}

	/**
	 * XOR of every byte, so {0x10, 0x32} gives 0x22; null or empty input gives 0.
	 */
	private byte computeChecksum(byte[] packet) {
		byte sum = 0;
		if (packet != null) {
			for (byte b : packet) {
				sum = (byte) (sum ^ b);
			}
		}
		return sum;
	}

	/**
	 * Codes without a same-named status, such as INVALID_KEY_CODE and DOWNLOAD_CODE_ALREADY_EXIST,
	 * and any code not listed map to UNDEFINEDERROR; INVALID_DEVICE_CODE and INVALID_DEVICE_TYPE
	 * map to INVALID_KEY_SCRIPT and LEARNING_ABORT. A null code throws NullPointerException from
	 * the switch.
	 */
	public static BlasterStatus toStatus(IrErrorCode code) {
		switch (code) {
		case UNKOWN_ERROR:
			return BlasterStatus.UNKOWN_ERROR;
		case SUCCEEDED:
			return BlasterStatus.SUCCEEDED;
		case INVALID_DEVICE_CODE:
			return BlasterStatus.INVALID_KEY_SCRIPT;
		case INVALID_DEVICE_TYPE:
			return BlasterStatus.LEARNING_ABORT;
		case INVALID_KEY_CODE:
			return BlasterStatus.UNDEFINEDERROR;
		case BAD_FDRA:
			return BlasterStatus.BAD_MEMORY;
		case OUT_OF_MEMORY:
			return BlasterStatus.OUT_OF_MEMORY;
		case LEARNING_ERROR_TIMEOUT:
			return BlasterStatus.LEARNING_ERROR_TIMEOUT;
		case INVALID_DATA_PACKET_FORMAT:
			return BlasterStatus.INVALID_DATA_PACKET_FORMAT;
		case DOWNLOAD_CODE_ALREADY_EXIST:
			return BlasterStatus.UNDEFINEDERROR;
		case LOW_VOLTAGE:
			return BlasterStatus.LOW_VOLTAGE;
		case INVALID_LEARNCODEID:
			return BlasterStatus.INVALID_LEARNCODEID;
		case INCORRECTSEQNUMBER:
			return BlasterStatus.INCORRECTSEQNUMBER;
		case INVALIDIMAGE:
			return BlasterStatus.INVALIDIMAGE;
		case DECRYPTFAILED:
			return BlasterStatus.DECRYPTFAILED;
		case INVALIDCOMMAND:
			return BlasterStatus.INVALIDCOMMAND;
		case IRLEARNINGREADY:
			return BlasterStatus.IRLEARNINGREADY;
		case UNDEFINEDERROR:
			return BlasterStatus.UNDEFINEDERROR;
		default:
			return BlasterStatus.UNDEFINEDERROR;
		}
	}

	/**
	 * Removes and returns the oldest queued chunk; callers get null both for an empty queue and
	 * when an exception is logged.
	 */
	private Byte[] pollReply() {
		Byte[] ret = null;
		try {
			acquireLock();
			if (receivedChunks.size() > 0) {
				ret = (Byte[]) receivedChunks.get(0);
				receivedChunks.remove(0);
			} else {
				ret = null;
			}
			receiveLock.unlock();

		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
		return ret;
	}

	/**
	 * Discards stale chunks so the next poll after a fresh write sees only replies to that write.
	 */
	private void clearReceived() {

		try {
			acquireLock();
			if (receivedChunks.size() > 0) {
				receivedChunks.clear();
			}

			receiveLock.unlock();

		} catch (Exception e) {
			log.error(e.toString());
		}
	}

	private void acquireLock() {
		if (receiveLock == null) {
			receiveLock = new ReentrantLock();
		}
		receiveLock.lock();
	}

	@Override
	public DeviceModel getDeviceType() {
		return DeviceModel.iTwo;
	}

	/**
	 * Sends CMD_GET_VERSION and waits 250 ms for a single reply with a SUCCEEDED status; with
	 * retry set, a failure triggers softReset and exactly one resend.
	 */
	@Override
	public String readVersion(boolean retry) {
		String ver = null;
		boolean received = false;
		int waitTime = 250;
		
		byte[] data = buildPacket(CMD_GET_VERSION, new ArrayList());
		List response = new ArrayList();
		log.debug("i-Two Get version...");
		received = sendCommand(data, RESPONSE_FLAG, 1, true, waitTime, response);
		if (received) {
			received = (decodeStatus(response) == IrErrorCode.SUCCEEDED);
			log.debug("i-Two Get version: return: " + received);
		}

		if (retry && !received) {
			// try reset and try again...
			softReset();
			response.clear();
			received = sendCommand(data, RESPONSE_FLAG, 1, true, waitTime, response);
			if (received) {
				received = (decodeStatus(response) == IrErrorCode.SUCCEEDED);
			}
		}

		if (received) {
			log.debug("i-Two Get version: return2: " + received);
			try {
				// Example: a 15-byte response loses its first three bytes and leaves 12
				// characters, of which 0–5 become libraryVersion and 6–11 become softwareVersion;
				// a response of 12 bytes or fewer is decoded whole.
				if (response.size() > 12) {
					for (int ix = 0; ix < 3; ix++) {
						response.remove(0);
					}
					ver = new String(toByteArray(response), "UTF8");

				} else {
					ver = new String(toByteArray(response), "UTF8");

				}

				versionString = ver;
				log.verbose("------ i-Two Version: " + versionString);
				// Shorter strings are still returned and stored in versionString, but the library
				// and software versions stay unchanged.
				if (versionString.length() >= 12) {
					libraryVersion = versionString.substring(0, 6);
					softwareVersion = versionString.substring(6, 12);
					if (libraryVersion.compareTo(MIN_CHECKSUM_VERSION) >= 0) {
						log.verbose("X4 firmware supports checksum!");
						checksumSupported = true;
					}
					log.info(String
							.format("i-Two Blaster versions: Library:%s Software:%s",
									libraryVersion, softwareVersion));
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.logException(e);
			}
		} else {

			ver = null;
		}

		return ver;
	}

	/**
	 * This and the other methods that only log an error refuse the operation, returning null for
	 * lists, 0 for codes and false for booleans.
	 */
	@Override
	public List listAllUpgradeCodes() {
		log.error("Blaster.listAllUpgradeCodes is no supported!");
		return null;
	}

	@Override
	public List getKeyMap(byte[] deviceCode) {
		log.error("Blaster.getKeyMap is no supported!");
		return null;
	}

	@Override
	public short getFirstDeviceCode(byte cmd) {
		log.error("Blaster.getFirstDeviceCode is no supported!");
		return 0;
	}

	@Override
	public short getNextDeviceCode(byte[] cmd) {
		log.error("Blaster.getNextDeviceCode is no supported!");
		return 0;
	}

	@Override
	public boolean usesLongCodesFlag() {
		return true;
	}

	@Override
	public boolean clear(ClearOption optionBits) {
		log.error("Blaster.masterReset is no supported!");
		return false;
	}

	/**
	 * Resets the reply queue, its lock and acknowledgement mode, and sets a reply layout of at
	 * least 3 bytes with the status at index 2. When the connection changes, the old one is
	 * unregistered and closed before the new one is registered. Passing the current connection
	 * only refreshes the flags and lockState.
	 */
	@Override
	public void setConnection(IrTransport newConnection) {
		log.info("configuring settings for i-Two data comm");
		receivedChunks = new ArrayList();
		receiveLock = new ReentrantLock();
		ackEnabled = true;
		minResponseLength = 3;

		statusIndex = 2;
		try {
			if (newConnection != connection) {
				if (connection != null) {
					connection.removeListener(this);
					connection.close();
					connection = null;
				}
				connection = newConnection;
				usesLongCodes = true;
				devicePrefix = PREFIX_I_TWO;
				legacyFirmware = false;
				fastFirmware = true;

				if (connection != null) {
					// Registration must come before readVersion, because replies reach the queue
					// only through onDataAvailable.
					connection.addListener(this);
					String ver = readVersion(true);
					log.debug("IR Blaster version: " + ver);
					if (versionString != null && versionString.length() > 0) {

						fastFirmware = true;
						ackEnabled = true;
					}
					lockState = LockState.Normal;
				}
			} else {

				if (versionString != null && versionString.length() > 0) {

					fastFirmware = true;
					ackEnabled = true;
				}
				lockState = LockState.Normal;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	}

	/**
	 * Holds the dataAvailable monitor while queueing, so waitForEvent cannot miss the notifyAll
	 * between its wait and its poll. Waiters are woken even when the read returned nothing.
	 */
	@Override
	public void onDataAvailable(Object sender) {
		try {
			synchronized (dataAvailable) {

				acquireLock();
				try {
					Byte[] data = readSerialData();
					if (data != null && data.length > 0) {
						receivedChunks.add(data);
						log.verbose("serial port data available: "
								+ (data != null ? data.length : 0) + " - "
								+ receivedChunks.size());
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.logException(e);
				} finally {
					receiveLock.unlock();
				}

				dataAvailable.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	}

	/**
	 * Returns true only if the write succeeded and, with acknowledgements on, the reply decoded as
	 * SUCCEEDED; a failed write closes the connection.
	 */
	@Override
	protected boolean writeToConnection(byte[] data, byte options) {
		boolean sent = false;
		try {
			if (connection != null && data != null && data.length > 0) {
				// Bit 0x04 of options skips stopWrite; the 0x09 and 0x0B that sendKey passes both
				// have it clear, so stopWrite runs first.
				if ((options & (byte) 0x04) == 0) {
					stopWrite();
				}
				sent = connection.write(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sent = false;
			log.logException(e);
		} finally {
			if (!sent) {
				log.debug("failed to write data to blaster...");
				connection.close();
			}
		}
		if (sent) {
			if (ackEnabled) {
				log.info("checking ACk...");
				Byte[] recData = null;
				try {
					log.verbose("---- Waiting for ACK:");
					recData = getDeviceValue(ACK_WAIT_MS);
					log.verbose("---- Got ACK: recData = "
							+ (recData != null ? recData.length : 0));
					// From here a missing or unreadable acknowledgement counts as failure even
					// though the bytes went out.
					sent = false;
					if (recData != null) {

						IrErrorCode status = decodeStatus(Arrays.asList(recData));
						setLastStatus(status);
						sent = (status == IrErrorCode.SUCCEEDED);
						if (sent && this.learning) {
							try {
								log.info("IR learning started!");
								if (this.listener != null) {
									this.listener.onLearningStarted();
								}
							} catch (Exception e) {

								log.error("Blaster.learningStarted: " + e.toString());
							}
							// Replaces the SUCCEEDED just recorded, so callers can tell the learn
							// command was accepted and the device now awaits an IR signal.
							lastStatus = IrErrorCode.IRLEARNINGREADY;
						}
					} else {
						sent = false;

					}
				} catch (Exception e) {
					sent = false;
					log.error(e.toString());
				}
			}
		}
		return sent;
	}

	/**
	 * Packet payload is [blastZone, keyCode] plus packet, plus [x, ~x] when checksums are on.
	 * Example: packet {0x10, 0x32} gives x = 0x22 and ~x = 0xDD.
	 */
	@Override
	public boolean sendKey(byte[] unit, byte keyCode, byte blastZone,
			byte[] packet) {
		List data = new ArrayList();
		boolean sent = true;
		log.debug("Blaster SendIrKey...");

		// A key still held is stopped first, then the new key is sent.
		if (isIrActive()) {
			log.verbose("Blaster SendKey needs stop IR...!");
			stopIR();
			shortPause();
		}
		// If IR is still active after stopIR, nothing is sent and the initial true is returned.
		if (!isIrActive()) {
			data.add(new byte[] { blastZone, keyCode });
			data.add(packet);
			log.info("Blaster SendKey: checking checksum");
			if (checksumSupported) {
				log.info("Blaster SendKey: adding checksum");
				byte[] slaveData = new byte[2];
				slaveData[0] = this.computeChecksum(packet);
				slaveData[1] = (byte) ((~slaveData[0]) & 0xff);
				log.info("Blaster SendKey: checksum H = "
						+ String.format("0x%02X", slaveData[0])
						+ " - checksum L = "
						+ String.format("0x%02X", slaveData[1]));
				data.add(slaveData);
			}
			byte[] pkt = buildPacket(SEND_KEY_COMMAND, data);
			// The high bit selects the awaited path: a blastZone of 0x81 waits up to IR_WAIT_MS
			// for a status reply, while 0x01 only writes and leaves reading on.
			boolean learnActive = (blastZone & (byte) 0x80) == (byte) 0x80;
			List response = new ArrayList();
			if (learnActive) {
				sent = sendCommand(pkt, (byte) 0x0B, 1, true, IR_WAIT_MS, response);
				if (sent) {
					sent = (decodeStatus(response) == IrErrorCode.SUCCEEDED);
				}
			} else {
				sent = sendCommand(pkt, (byte) 0x09, 1, false, 0, response);
				if (sent) {
					connection.startReading();
				}

			}
			this.setIrActive(sent && !learnActive);
			// Any inherited serialData is decoded as the key's final status, and IR is marked
			// inactive.
			if (!learnActive && this.serialData != null) {

				response.addAll(Arrays.asList(this.serialData));
				sent = (decodeStatus(response) == IrErrorCode.SUCCEEDED);
				this.setIrActive(false);
				connection.stopReading();
			}
		}

		return sent;
	}

	/**
	 * If IR is active and a reply is already queued, that reply is the result and nothing is
	 * written. Otherwise the queue is cleared and up to repeated writes are tried, each followed
	 * by a wait of timeout ms for a reply when timeout is positive. Consecutive failures counted
	 * in failCount trigger softReset at MAX_FAILURES when resetOnFail is set.
	 */
	@Override
	protected boolean sendCommand(byte[] data, byte packetCount,
			int repeated, boolean askReply, int timeout, List response) {

		boolean sent = false;
		synchronized (this) {
			
			// Cleared first, so a stale status from an earlier command is never reported for this
			// one.
			this.lastStatus = IrErrorCode.UNKOWN_ERROR;

			if (data == null || data.length == 0 || executing) {
				log.error("--- Blaster is in execution...");
			} else {
				executing = true;
				try {
					boolean simulcastActive = isIrActive();
					connection.startReading();

					int attempt;
					Byte[] reply = pollReply();
					if (simulcastActive && reply != null) {
						// process the IR event and return the status
						log.verbose("Blaster completed IR and return status...");
						response.addAll(Arrays.asList(reply));
						setLastStatus(decodeStatus(response));
						// the reply is already there, so nothing is written
						attempt = repeated;
						sent = true;
					} else {
						clearReceived();
						attempt = 0;
					}
					while (attempt < repeated) {
						try {
							// tryLock does not block; if another holder has the lock, the attempt
							// counts as failed and is followed by a 25 ms sleep.
							if (lock.tryLock()) {
								sent = writeToConnection(data, packetCount);
								lock.unlock();
							}
							if (!sent) {
								Thread.sleep(25);
							} else {
								// A timeout of 0 means no reply is awaited beyond writeToConnection's own
								// acknowledgement.
								if (timeout > 0) {
									Byte[] answer = getDeviceValue(timeout);
									if (answer != null) {
										response.addAll(Arrays.asList(answer));
										setLastStatus(decodeStatus(response));
									}
									sent = (answer != null);
								}
							}
							if (sent) {
								shortPause();
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							log.logException(e);
						}
						attempt++;
						if (attempt < repeated) {
							log.error("Blaster Send retry...");
						}
					}

					connection.stopReading();
					// Commands that expect no reply update the connection state only on failure.
					if (askReply || !sent) {
						setConnectionState(!sent);
					}

					if (!sent && resetOnFail) {
						failCount++;
						if (failCount >= MAX_FAILURES) {
							softReset();
						}
					} else if (sent) {
						failCount = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.logException(e);
				}
				executing = false;
			}

		}

		return sent;
	}

	/**
	 * A pattern is sent as a key with keyCode 0; unit is ignored.
	 */
	@Override
	public boolean sendIrPattern(byte[] unit, byte blastZones, byte[] packet) {

		return this.sendKey(null, (byte) 0x00, blastZones, packet);

	}

	@Override
	public boolean continueSecureFlashLoad(byte[] data, int timeout) {
		// Acknowledgement checking is paused so writeToConnection does not wait for an 80 ms reply and
		// count its absence as failure.
		boolean restore = ackEnabled;
		ackEnabled = false;
		boolean ok = super.continueSecureFlashLoad(data, timeout);
		ackEnabled = restore;
		return ok;
	}

	@Override
	public boolean downloadDeviceToFdra(byte[] data, byte[] ackData) {
		log.error("Blaster.downLoadDeviceToFDRA is no supported!");
		return false;
	}

	@Override
	public byte[] stopIR() {
		// Same acknowledgement pause as in continueSecureFlashLoad.
		boolean restore = ackEnabled;
		ackEnabled = false;
		byte[] data = super.stopIR();
		ackEnabled = restore;
		return data;
	}

	/**
	 * Learned data ends with [H, L]. It is accepted only if L equals ~H and H equals the XOR of
	 * the other bytes, e.g. {0x10, 0x32, 0x22, 0xDD} yields {0x10, 0x32}. Checksum mismatches and
	 * send failures are reported as LEARNING_ERROR_TIMEOUT. The listener always receives the final
	 * status, with a null payload on failure.
	 */
	@Override
	public byte[] learnAndUpload(byte[] data) {
		byte[] payload = null;
		lastStatus = IrErrorCode.UNDEFINEDERROR;
		log.verbose("LearnAndUpload...");
		learnDelay = LEARN_DELAY_MS;
		byte[] packet = buildPacket(CMD_LEARN_AND_UPLOAD, new ArrayList());
		boolean sent = false;
		List response = new ArrayList();
		// Makes writeToConnection fire onLearningStarted when the learn command is acknowledged.
		this.learning = true;
		try {
			log.debug("learn and upload: ");
			sent = sendCommand(packet, RESPONSE_FLAG, 1, false, LEARN_TIMEOUT_MS, response);
			if (sent) {

				List learned = new ArrayList();
				log.info("LearnAndUpload: " + (response != null ? response.size() : 0));
				if (extractPayload(response, learned)) {
					if (checksumSupported) {
						// The last byte is L and the one before it is H, so they are removed in
						// that order.
						byte checksumL = (Byte) learned.remove(learned.size() - 1);
						byte checksumH = (Byte) learned.remove(learned.size() - 1);
						log.info(String.format("LearnAndUpload: validating checksum - H: 0x%02X - L: 0x%02X", 
								checksumH, checksumL));
						if (checksumL == (byte) ((~checksumH) & 0xff)) {
							byte checksum = 0;
							Iterator iterator = learned.iterator();
							while (iterator.hasNext()) {
								checksum = (byte) (checksum ^ (Byte) iterator.next());
							}
							if (checksum == checksumH) {
								lastStatus = IrErrorCode.SUCCEEDED;
								payload = toByteArray(learned);
							} else {
								lastStatus = IrErrorCode.LEARNING_ERROR_TIMEOUT;
								log.error("LearnAndUpload: checksum is not correct!!!");
							}
						} else {
							// error in checksum
							lastStatus = IrErrorCode.LEARNING_ERROR_TIMEOUT;
							log.error("LearnAndUpload: checksum low and hight are not matched!");
						}
					} else {
						// No checksum needed, just valida and return
						lastStatus = IrErrorCode.SUCCEEDED;
						payload = toByteArray(learned);
					}
				}
			} else {
				lastStatus = IrErrorCode.LEARNING_ERROR_TIMEOUT;
			}
		} catch (Exception e) {

			log.error("Blaster.learnAndUpload: " + e.toString());
		}

		connection.stopReading();
		this.learning = false;

		try {
			log.verbose("LearnAndUpload: firing event");
			if (this.listener != null) {
				this.listener.onLearningStatus(lastStatus, payload);
			}
		} catch (Exception e) {

			log.error("Blaster.learnAndUpload: " + e.toString());
		}
		// After a failed send on a still-open connection, a version read without retry probes
		// whether the blaster still answers.
		if (!sent && !connection.isClosed()) {
			log.debug("Checking blaster...");
			this.readVersion(false);

		}
		return payload;
	}

	/**
	 * An empty chunk is treated like no reply and leads to a wait of up to timeout ms.
	 */
	@Override
	public Byte[] getDeviceValue(int timeout) {
		Byte[] reply = pollReply();
		if (reply != null && reply.length > 0) {
			log.verbose("waitForReply data length:  " + reply.length);
		} else {
			reply = waitForEvent(timeout);
		}
		return reply;
	}

	@Override
	public short getPreviousDeviceCode(byte[] data) {
		log.error("Blaster.getPreviousDeviceCode is no supported!");
		return 0;
	}

	@Override
	public boolean learnAndSave(byte[] whichKey) {
		log.error("Blaster.learnAndSave is no supported!");
		return false;
	}

	@Override
	protected Byte[] waitForEvent(int timeout) {
		// Blocks until data arrives or the timeout passes, then returns the
		// next queued reply, if any.
		Byte[] response = null;
		synchronized (dataAvailable) {
			try {
				long start = System.currentTimeMillis();
				log.verbose("waitForEvent: " + timeout);
				// Returns early on notifyAll, then polls regardless, so it yields null if nothing
				// was queued; by Object.wait rules, a timeout of 0 would wait without limit.
				dataAvailable.wait(timeout);
				if ((System.currentTimeMillis() - start) >= timeout) {
					log.verbose("waitForEvent done:  " + (System.currentTimeMillis() - start));
				}
				response = pollReply();
			} catch (Exception e) {
				log.error(e.toString());
			}
		}
		return response;
	}

	@Override
	public boolean setLvdEnabled(boolean enable) {
		log.error("--- Disabling LVD is not supported!!!");
		return false;
	}

	@Override
	public boolean startSecureFlashLoad(byte[] securityKey) {
		// Same acknowledgement pause as in continueSecureFlashLoad.
		boolean restore = ackEnabled;
		ackEnabled = false;
		boolean valid = super.startSecureFlashLoad(securityKey);
		ackEnabled = restore;
		return valid;
	}

	@Override
	public boolean deleteLearnedCode(byte[] payload) {
		log.error("Blaster.deleteLearnedCode is no supported!");
		return false;
	}

	@Override
	public boolean deleteDownloadCode(byte[] data) {
		log.error("Blaster.deleteDownloadCode is no supported!");
		return false;
	}

}
