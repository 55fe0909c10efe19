package com.elvora.driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Driver for the i-Two IR blaster. Replies arrive through onDataAvailable as raw chunks. They are
 * queued in receivedChunks under lock2 and consumed oldest first by pollReply. Waiters are woken
 * through the dataAvailable monitor.
 */
public class ITwoBlaster extends IrBlaster implements BlasterApi {
	private static final int ACK_REPLY_LENGTH = 80;
	private static final int DEFAULT_LEARN_TIMEOUT = 60;
	public static final int REPLY_LENGTH = 80;
	private static final byte SEND_KEY_COMMAND = (byte) 0x23;
	private static final String MIN_CHECKSUM_VERSION = "170004";
	private boolean ackEnabled = true;
	private boolean checksumSupported = true;
	private Lock lock2 = null;
	private ArrayList receivedChunks = new ArrayList();
	private boolean executing = false;

	public ITwoBlaster(IrTransport connection) {
		super(connection, "");

		deviceType = DeviceModel.iTwo;

		log.verbose("initializing i-Two IR BLaster...");
		// Plain string comparison, so it only orders versions correctly when both are six-digit
		// strings. A null version leaves checksums off.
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
		return REPLY_LENGTH;
	}

	/**
	 * XOR of every byte, for example {0x01, 0x02, 0x04} gives 0x07. A null or empty packet gives
	 * 0.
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
	 * Several device codes collapse to UNDEFINEDERROR. A null code throws NullPointerException
	 * from the switch.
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
	 * Returns and removes the oldest queued chunk, or null when nothing is queued. A chunk is one
	 * read, not necessarily a whole reply.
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
			lock2.unlock();

		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
		return ret;
	}

	private void clearReceived() {

		try {
			acquireLock();
			if (receivedChunks.size() > 0) {
				receivedChunks.clear();
			}

			lock2.unlock();

		} catch (Exception e) {
			log.error(e.toString());
		}
	}

	/**
	 * Created on first use so the queue can be touched before setConnection has run.
	 */
	private void acquireLock() {
		if (lock2 == null) {
			lock2 = new ReentrantLock();
		}
		lock2.lock();
	}

	@Override
	public DeviceModel getDeviceType() {
		return DeviceModel.iTwo;
	}

	@Override
	public String readVersion(boolean retry) {
		String ver = null;
		boolean received = false;
		int waitTime = 250;
		
		byte cmd = (byte) 0x0B;
		byte[] data = buildPacket(cmd, new ArrayList());
		List recdd = new ArrayList();
		log.debug("i-Two Get version...");
		received = sendCommand(data, (byte) 0x10, 1, true, waitTime, recdd);
		if (received) {
			received = (decodeStatus(recdd) == IrErrorCode.SUCCEEDED);
			log.debug("i-Two Get version: return: " + received);
		}

		// One retry only, after a soft reset.
		if (retry && !received) {
			// try reset and try again...
			softReset();
			recdd.clear();
			received = sendCommand(data, (byte) 0x10, 1, true, waitTime, recdd);
			if (received) {
				received = (decodeStatus(recdd) == IrErrorCode.SUCCEEDED);
			}
		}

		if (received) {
			log.debug("i-Two Get version: return2: " + received);
			try {
				// Longer replies carry a three-byte header that is dropped before decoding.
				// Shorter ones are decoded whole.
				if (recdd.size() > 12) {
					for (int ix = 0; ix < 3; ix++) {
						recdd.remove(0);
					}
					byte[] barray = toByteArray(recdd);

					ver = new String(barray, "UTF8");

				} else {
					ver = new String(toByteArray(recdd), "UTF8");

				}

				versionString = ver;
				log.verbose("------ i-Two Version: " + versionString);
				// A reply of "AAAAAABBBBBB" gives library "AAAAAA" and software "BBBBBB". Replies
				// under 12 characters leave both unchanged.
				if (versionString.length() >= 12) {
					libraryVersion = versionString.substring(0, 6);
					softwareVersion = versionString.substring(6, 12);
					// Checksum support is only ever switched on here, never off.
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
	public short getSomeShort(byte cmd) {
		log.error("Blaster.getFirstDeviceCode is no supported!");
		return 0;
	}

	@Override
	public short getShortResponse(byte[] cmd) {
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
	 * Resets the queue and lock first. The old connection stops notifying this driver before it is
	 * closed. Passing the current connection only reapplies the flags.
	 */
	@Override
	public void setConnection(IrTransport testConnection) {
		log.info("configuring settings for i-Two data comm");
		receivedChunks = new ArrayList();
		lock2 = new ReentrantLock();
		ackEnabled = true;
		minResponseLength = 3;

		statusIndex = 2;
		try {
			if (testConnection != connection) {
				if (connection != null) {
					connection.removeListener(this);
					connection.close();
					connection = null;
				}
				connection = testConnection;
				usesLongCodes = true;
				devicePrefix = PREFIX_I_TWO;
				legacyFirmware = false;
				fastFirmware = true;

				if (connection != null) {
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

	@Override
	public void onDataAvailable(Object sender) {
		try {
			synchronized (dataAvailable) {

				acquireLock();
				try {
					Byte[] evt = null;
					Byte[] data = readSerialData();
					if (data != null && data.length > 0) {
						evt = data;
						receivedChunks.add(evt);
						log.verbose("serial port data available: "
								+ (data != null ? data.length : 0) + " - "
								+ receivedChunks.size());
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.logException(e);
				} finally {
					lock2.unlock();
				}

				dataAvailable.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	}

	@Override
	protected boolean writeToConnection(byte[] data, byte pktsTotal) {
		boolean sent = false;
		try {
			if (connection != null && data != null && data.length > 0) {
				if ((pktsTotal & (byte) 0x04) == 0) {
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
					recData = getDeviceValue(REPLY_LENGTH);
					log.verbose("---- Got ACK: recData = "
							+ (recData != null ? recData.length : 0));
					// From here only a reply whose status is SUCCEEDED counts as sent.
					sent = false;
					if (recData != null) {

						List recd = new ArrayList();
						recd.addAll(Arrays.asList(recData));
						IrErrorCode status = decodeStatus(recd);
						setLastStatus(status);
						sent = (status == IrErrorCode.SUCCEEDED);
						if (sent && this.learning) {
							try {
								log.info("IR learning started!");
								if (this.listener != null) {
									this.listener.requestStop();
								}
							} catch (Exception e) {

								log.error("Blaster.learningStarted: " + e.toString());
							}
							// Overrides the SUCCEEDED just stored, so callers see that learning is
							// armed.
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
		if (!isIrActive()) {
			data.add(new byte[] { blastZone, keyCode });
			data.add(packet);
			log.info("Blaster SendKey: checking checksum");
			if (checksumSupported) {
				log.info("Blaster SendKey: adding checksum");
				byte[] slaveData = new byte[2];
				slaveData[0] = this.computeChecksum(packet);
				// The low byte is the complement of the high byte, for example H 0x5A gives L
				// 0xA5.
				slaveData[1] = (byte) ((~slaveData[0]) & 0xff);
				log.info("Blaster SendKey: checksum H = "
						+ String.format("0x%02X", slaveData[0])
						+ " - checksum L = "
						+ String.format("0x%02X", slaveData[1]));
				data.add(slaveData);
			}
			byte[] pkt = buildPacket(SEND_KEY_COMMAND, data);
			// Bit 0x80 of blastZone selects learning. That path waits 3500 ms for a reply.
			// Otherwise nothing is awaited and the connection stays acquired while IR runs.
			boolean learnActive = (blastZone & (byte) 0x80) == (byte) 0x80;
			List recdd = new ArrayList();
			if (learnActive) {
				sent = sendCommand(pkt, (byte) 0x0B, 1, true, 3500, recdd);
				if (sent) {
					sent = (decodeStatus(recdd) == IrErrorCode.SUCCEEDED);
				}
			} else {
				sent = sendCommand(pkt, (byte) 0x09, 1, false, 0, recdd);
				if (sent) {
					connection.startReading();
				}

			}
			this.setIrActive(sent && !learnActive);
			if (!learnActive && this.serialData != null) {

				recdd.addAll(Arrays.asList(this.serialData));
				sent = (decodeStatus(recdd) == IrErrorCode.SUCCEEDED);
				this.setIrActive(false);
				connection.stopReading();
			}
		}

		return sent;
	}

	@Override
	protected boolean sendCommand(byte[] data, byte packetCount,
			int repeated, boolean askReply, int timeout, List recdd) {

		boolean sent = false;
		synchronized (this) {
			
			// Reset so a status left from an earlier exchange is never reported.
			this.lastStatus = IrErrorCode.UNKOWN_ERROR;

			if (data == null || data.length == 0 || executing) {
				log.error("--- Blaster is in execution...");
			} else {
				executing = true;
				try {
					boolean simulcastActive = isIrActive();
					connection.startReading();

					int ix;
					Byte[] evt = pollReply();
					// While IR is active, a reply already queued is taken as that IR's completion.
					// Otherwise stale chunks are discarded so the next reply belongs to this
					// write.
					if (simulcastActive && evt != null) {
						// process the IR event and return the status
						log.verbose("Blaster completed IR and return status...");
						recdd.addAll(Arrays.asList(evt));
						setLastStatus(decodeStatus(recdd));
						// the reply is already there, so nothing is written
						ix = repeated;
						sent = true;
					} else {
						clearReceived();
						ix = 0;
					}
					while (ix < repeated) {
						try {
							// If lock is held elsewhere the write is skipped, and the attempt
							// counts as failed with a 25 ms pause.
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
									Byte[] reply = getDeviceValue(timeout);
									if (reply != null) {
										recdd.addAll(Arrays.asList(reply));
										setLastStatus(decodeStatus(recdd));
									}
									sent = (reply != null);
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
						ix++;
						if (ix < repeated) {
							log.error("Blaster Send retry...");
						}
					}

					connection.stopReading();
					if (askReply || !sent) {
						setConnectionState(!sent);
					}

					// Two consecutive failures trigger a soft reset when resetOnFail is set. Any
					// success clears the count.
					if (!sent && resetOnFail) {
						failCount++;
						if (failCount >= 2) {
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

	@Override
	public boolean sendIrPattern(byte[] unit, byte blastZones, byte[] packet) {

		// The unit is ignored and key code 0 is always sent.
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
	public boolean sendWithAck(byte[] data, byte[] ackData) {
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

	@Override
	public byte[] learnAndUpload(byte[] data) {
		byte[] payload = null;
		lastStatus = IrErrorCode.UNDEFINEDERROR;
		log.verbose("LearnAndUpload...");
		learnDelay = DEFAULT_LEARN_TIMEOUT;
		byte cmd = (byte) 0x12;
		byte packetCount = 0x10;
		byte[] packet = buildPacket(cmd, new ArrayList());
		boolean sent = false;
		List recdd = new ArrayList();
		// Makes writeToConnection fire requestStop (learning started) when the learn command is acknowledged.
		this.learning = true;
		try {
			log.debug("learn and upload: ");
			sent = sendCommand(packet, packetCount, 1, false, 32000, recdd);
			if (sent) {

				List data2 = new ArrayList();
				log.info("LearnAndUpload: " + (recdd != null ? recdd.size() : 0));
				if (extractPayload(recdd, data2)) {
					if (checksumSupported) {
						// The payload ends with checksum H then L. A payload shorter than two
						// bytes throws here, and the status stays UNDEFINEDERROR.
						byte checksumL = (Byte) data2.remove(data2.size() - 1);
						byte checksumH = (Byte) data2.remove(data2.size() - 1);
						log.info(String.format("LearnAndUpload: validating checksum - H: 0x%02X - L: 0x%02X", 
								checksumH, checksumL));
						if (checksumL == (byte) ((~checksumH) & 0xff)) {
							byte sumv = 0;
							Iterator iterator = data2.iterator();
							while (iterator.hasNext()) {
								sumv = (byte) (sumv ^ (Byte) iterator.next());
							}
							if (sumv == checksumH) {
								lastStatus = IrErrorCode.SUCCEEDED;
								payload = toByteArray(data2);
							} else {
								// Checksum failures are reported as a learning timeout.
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
						payload = toByteArray(data2);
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
		if (!sent && !connection.isClosed()) {
			log.debug("Checking blaster...");
			this.readVersion(false);

		}
		return payload;
	}

	@Override
	public Byte[] getDeviceValue(int timeout) {
		// A reply already queued is returned at once without waiting.
		Byte[] evt = pollReply();
		if (evt != null && evt.length > 0) {
			log.verbose("waitForReply data length:  " + evt.length);
		} else {
			evt = waitForEvent(timeout);
		}
		return evt;
	}

	@Override
	public short getShortFromPacket(byte[] data) {
		log.error("Blaster.getPreviousDeviceCode is no supported!");
		return 0;
	}

	@Override
	public boolean learnAndUploadKey(byte[] whichKey) {
		log.error("Blaster.learnAndSave is no supported!");
		return false;
	}

	/**
	 * Object.wait(0) blocks until notified, so a timeout of 0 waits indefinitely. A notify or
	 * spurious wakeup ends the wait early, and the result may then be null.
	 */
	@Override
	protected Byte[] waitForEvent(int timeout) {
		// Blocks until data arrives or the timeout passes, then returns the
		// next queued reply, if any.
		Byte[] recdd = null;
		synchronized (dataAvailable) {
			try {
				long start = System.currentTimeMillis();
				log.verbose("waitForEvent: " + timeout);
				dataAvailable.wait(timeout);
				if ((System.currentTimeMillis() - start) >= timeout) {
					log.verbose("waitForEvent done:  " + (System.currentTimeMillis() - start));
				}
				recdd = pollReply();
			} catch (Exception e) {
				log.error(e.toString());
			}
		}
		return recdd;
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
	public boolean setSomething(byte[] payload) {
		log.error("Blaster.deleteLearnedCode is no supported!");
		return false;
	}

	@Override
	public boolean sendRaw(byte[] data) {
		log.error("Blaster.deleteDownloadCode is no supported!");
		return false;
	}

}
