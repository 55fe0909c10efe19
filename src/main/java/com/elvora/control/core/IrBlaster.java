/*
 * Exposes a serial-port infrared blaster as a Binder: onTransact decodes transaction codes and
 * calls the send, codeset and key-map methods, which drive either the ITwoBlaster or the older
 * driver that initBlaster opened. All driver traffic goes through one reentrant lock taken with
 * tryLock timeouts, so a busy blaster makes most calls return 1 instead of blocking a binder
 * thread. The class mirrors which codesets the blaster, or for iTwo the engine behind
 * QuicksetService and QSNativeLib, holds in codesetIds and in a usage-ranked entries list.
 * uploadCodeset evicts low-use codesets when space runs out, and every change ends with
 * refreshCodesets. With no driver open, most calls report success only when QSApp auto-activation
 * is on.
 */
package com.elvora.control.core;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.elvora.control.NameTable;
import com.elvora.driver.ClearOption;
import com.elvora.driver.DeviceModel;
import com.elvora.driver.ITwoBlaster;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.driver.IrErrorCode;
import com.elvora.driver.LockState;
import com.elvora.driver.SerialDataComm;
import com.elvora.logging.LogLevel;
import com.elvora.logging.Logger;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.quicksetsdk.zteitwo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * setDeviceManager must be called before sends, ensureUnlocked or reloadCodeset run: checkCodeset,
 * reloadCodeset and ensureUnlocked use deviceManager without testing it for null.
 */
public class IrBlaster extends Binder {

	/**
	 * The open driver, an ITwoBlaster or the older com.elvora.driver.IrBlaster, chosen by
	 * initBlaster from QSApp's device type. It is null before initBlaster creates one and after
	 * close. Each public method tests it and takes its no-driver path when it is null.
	 */
	com.elvora.driver.IrBlaster blaster = null;
	DeviceManager deviceManager = null;

	/**
	 * The engine singleton, the source of codeset binaries, ZipIR waveforms, iTwo key maps and the
	 * reset codeset.
	 */
	private QuicksetService quickset = null;
	/**
	 * The interface token that enforceInterface checks on every transaction and that
	 * getInterfaceDescriptor reports. A client proxy must write the same token, or
	 * enforceInterface throws.
	 */
	static public String DESCRIPTOR = "";
	/**
	 * Serializes all traffic to the blaster. It must be reentrant: uploadCodeset calls
	 * removeLowUseCodesets and refreshCodesets while holding it, and failed sends call
	 * reloadCodeset while holding it, and each of these callees locks again. Every taker uses
	 * tryLock with LOCK_TIMEOUT_MS (removeCodeset uses SHORT_LOCK_TIMEOUT_MS) and gives up instead
	 * of waiting forever.
	 */
	final Lock lock = new ReentrantLock();

	private static final long LOCK_TIMEOUT_MS = 1000;
	private static final long SHORT_LOCK_TIMEOUT_MS = 500;

	/**
	 * Transaction codes count up from FIRST_CALL_TRANSACTION, and the client proxy must number
	 * them in the same order. onTransact maps sendCodeset to uploadCodeset, containsCodeset to
	 * checkCodesetAvailable, isReady to ensureUnlocked and getName to the NameTable lookup.
	 */
	static final int TRANSACTION_sendIRWithDelay = (Binder.FIRST_CALL_TRANSACTION);
	static final int TRANSACTION_sendIRMacro = (Binder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_stopIR = (Binder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_getKeyMap = (Binder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_sendCodeset = (Binder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_downloadCodeset = (Binder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_removeCodeset = (Binder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_containsCodeset = (Binder.FIRST_CALL_TRANSACTION + 7);
	static final int TRANSACTION_isReady = (Binder.FIRST_CALL_TRANSACTION + 8);
	static final int TRANSACTION_getName = (Binder.FIRST_CALL_TRANSACTION + 9);
	static final int TRANSACTION_removeUnusedCodesets = (Binder.FIRST_CALL_TRANSACTION + 10);

	/**
	 * Eviction only runs when more than LOW_USE_KEEP_COUNT entries exist, and it then deletes
	 * REMOVE_BATCH_SIZE of them, so 6 held codesets drop to 3.
	 */
	private static final int LOW_USE_KEEP_COUNT = 5;
	private static final int REMOVE_BATCH_SIZE = 3;
	/**
	 * Integer ids of the codesets held, as last read by refreshCodesets. checkCodeset and
	 * checkCodesetAvailable answer from this list without asking the blaster. Each refresh
	 * replaces the list rather than editing it.
	 */
	private List codesetIds = new ArrayList();

	/**
	 * One ItemEntry per id in codesetIds, each with a usage priority that markUsed raises and
	 * removeLowUseCodesets sorts on. refreshCodesets rebuilds it from scratch, so counts gathered
	 * by sends are lost; only the names in deviceCodesets are marked again.
	 */
	private List entries = new ArrayList();
	// codesets of the stored devices, see setFunctionNames
	private List deviceCodesets = new ArrayList();
	/**
	 * Set before the thread starts, so a second locked check from ensureUnlocked does not start
	 * another DeviceStatusThread.
	 */
	boolean statusThreadStarted = false;
	private Logger logger = null;

	public static boolean retryEnabled = true;
	/**
	 * The order removeLowUseCodesets sorts by; the first REMOVE_BATCH_SIZE entries in this order
	 * are deleted.
	 */
	private static final Comparator PRIORITY_COMPARATOR = new PriorityComparator();

	/**
	 * initBlaster needs it to read the SerialPort resource; without it no driver is opened.
	 */
	private Service service = null;
	private ControlServiceInterface listener = null;

	/**
	 * Reads a codeset's key map from the older blaster under the lock; for the iTwo model this
	 * returns null. A null outcome, whether from a lock timeout, an exception or a null answer, is
	 * retried once by recursing with retrying set, so at most two attempts are made.
	 */
	private List getKeyMapInternal(String name, boolean retrying) {
		List keyMap = null;

		if (blaster != null) {
			if (blaster.getDeviceType() != DeviceModel.iTwo) {
				try {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						try {
							logger.debug("getKeyMap: " + name);
							byte[] codeset = CodesetNames.convertCodesetToBytes(name);
							keyMap = blaster.getKeyMap(codeset);
						} catch (Exception e) {
							logger.logException(e);
							logger.error("getKeyMap: " + e.toString());
						} finally {
							lock.unlock();
						}
					}
				} catch (Exception e) {
					logger.logException(e);
				}

				if (keyMap == null && !retrying) {
					keyMap = getKeyMapInternal(name, true);
				}
			}
		}

		return keyMap;
	}

	/**
	 * Makes up to two attempts to open the driver on the stored UART port and read its version. An
	 * empty version closes the driver and tries again. A non-empty version loads the held-codeset
	 * list and stops the loop. Any exception, including a SecurityException from opening the port,
	 * ends the attempts.
	 */
	public IrBlaster(Service service) {
		quickset = QuicksetService.getInstance();
		logger = Logger.getInstance();
		this.service = service;
		String version = null;

		for (int i = 0; i < 2; i++) {
			try {
				if (initBlaster(QSApp.getUartPort())) {
					if (blaster != null) {
						version = blaster.getVersionString();

						logger.debug("IR Blaster version: " + version);

						if (version == null || version.length() == 0) {
							logger.error("Failed to get IR Blaster version: last status = "
									+ blaster.getLastStatus().toString());

							// just in case: close device before retry
							blaster.close();
						}

						if (version != null && version.length() > 0) {
							refreshCodesets();
							break;
						}
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				logger.logException(e);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				logger.logException(e);
				break;
			}
		}
	}

	/**
	 * Raises the priority of the first entry whose name equals the given name. The increment stops
	 * at Integer.MAX_VALUE so the priority cannot wrap to a negative value. A name with no entry
	 * changes nothing, and later entries with the same name are left alone.
	 */
	private void markUsed(String name) {
		Iterator i = entries.iterator();
		while (i.hasNext()) {
			ItemEntry item = (ItemEntry) i.next();
			if (item.name.compareTo(name) != 0) {
				continue;
			}

			if (item.priority < Integer.MAX_VALUE) {
				item.priority++;
			}

			break;
		}
	}

	/**
	 * Rebuilds codesetIds and entries from the device: the iTwo model through the engine's native
	 * list, the older blaster through listAllUpgradeCodes. It returns 0 whenever a driver exists,
	 * even if the lock timed out and the old lists were kept. Without a driver it returns 0 under
	 * auto-activation and 2 otherwise.
	 */
	private int refreshCodesets() {
		int newStatus = 2;

		if (blaster != null) {
			try {
				logger.debug("listAllUpgradeCodes start ");

				// The lists are replaced only after the lock is won, so callers that time out keep
				// seeing the previous cache.
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						// cleared only once the lock is held, so a refresh that cannot lock keeps them
						codesetIds = new ArrayList();
						entries = new ArrayList();

						if (blaster.getDeviceType() == DeviceModel.iTwo) {

							byte[] zipIrCodeSetList = QSNativeLib
									.QSlistCodesetsZipIR();

							if (zipIrCodeSetList != null
									&& zipIrCodeSetList.length >= 2) {
								try {

									// Stays empty when the count is zero or does not match the
									// length. It is still assigned to codesetIds below, so a
									// malformed list empties the cache.
									List codes = new ArrayList();

									// Byte 1 is the count, read unsigned as 0..255; byte 0 is not
									// read.
									int noOfCodeSets = zipIrCodeSetList[1] & 0xff;

									// after a 2-byte header, each entry is a type char and a big-endian number
									if (noOfCodeSets > 0
											&& (zipIrCodeSetList.length - 2) == noOfCodeSets * 3) {
										List codeSetNames = new ArrayList(
												noOfCodeSets);
										// Example: {x, 2, 'A', 0x01, 0x2C, 'B', 0x00, 0x05} has 6
										// bytes after the header, which equals 2*3. It yields
										// A0300 (0x012C = 300) and B0005.
										for (int i = 2; i < zipIrCodeSetList.length; i += 3) {
											char typeLetter = (char) zipIrCodeSetList[i];
											short number = (short) (((zipIrCodeSetList[i + 1] & 0xFF) << 8) | zipIrCodeSetList[i + 2] & 0xFF);
											String codesetName = String.format(
													"%c%04d", typeLetter, number);
											codeSetNames.add(codesetName);
											codes.add(CodesetNames.convertCodesetToInteger(codesetName));
										}
									}

									// the codesets the engine holds, as the legacy branch keeps the blaster's
									codesetIds = codes;

								} catch (Exception e) {
									e.printStackTrace();
									logger.error(e.toString());
								}
							}
						} else {
							// A null list keeps the empty codesetIds created above.
							List codes = blaster.listAllUpgradeCodes();

							if (codes != null) {
								logger.debug("listAllUpgradeCodes received: "
										+ codes.size());
								codesetIds = codes;
							}
						}
						// Every held id gets a fresh entry. The stored devices' codesets are then
						// marked once, which raises their priority before any send does.
						Iterator i = codesetIds.iterator();

						while (i.hasNext()) {
							Integer id = (Integer) i.next();
							entries.add(new ItemEntry(id));
						}
						i = deviceCodesets.iterator();
						while (i.hasNext()) {
							markUsed((String) i.next());
						}
					} catch (Exception e) {
						logger.error("getKeyMap: " + e.toString());
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				}

				logger.debug("listAllUpgradeCodes done... ");
			} catch (Exception e) {
				logger.logException(e);
			}
			newStatus = 0;
		} else {
			if (QSApp.isAutoActivate()) {
				newStatus = 0;
			}
		}
		return newStatus;
	}

	/**
	 * Runs after a failed send, with the lock held. It resends the stored device bytes only when
	 * the driver's last status is INVALID_DEVICE_CODE. uploadCodeset then locks again, which the
	 * reentrant lock allows, and refreshes the cache on success.
	 */
	private void reloadCodeset(String name) {
		IrErrorCode lastStatus = blaster.getLastStatus();

		if (lastStatus == IrErrorCode.INVALID_DEVICE_CODE) {
			byte[] data = deviceManager.getDeviceBytesByName(name);

			if (data != null) {
				uploadCodeset(name, data);
				logger.error("Updating codeset data...");
			}
		}
	}

	/**
	 * Makes sure a codeset is held before a send, and takes no lock itself; uploadCodeset takes
	 * its own. "O0000" returns 0 at once. A codeset missing from codesetIds is uploaded from the
	 * stored device data, and the status stays 0 whatever the upload returns. It becomes 2 only
	 * when no stored device has that codeset.
	 */
	private int checkCodeset(String name) {
		int status = 0;

		if (name != null) {
			if (0 == "O0000".compareTo(name)) {
				return status;
			}
		}

		int id = CodesetNames.convertCodesetToInteger(name);

		if (!codesetIds.contains(id)) {
			byte[] data = deviceManager.getDeviceBytesByName(name);

			if (data != null) {
				if (uploadCodeset(name, data) == 0) {
				}
			} else {
				Log.d("UEI.SmartControl.ztei2", "checkCodeset: Not found");
				status = 2;
			}
		}

		return status;
	}

	/**
	 * Frees room by deleting the first REMOVE_BATCH_SIZE entries of a sorted copy of entries: by
	 * name through the engine for iTwo, by three-byte code on the older blaster. For the older
	 * blaster the result is that of the last delete tried; for iTwo it is true once any delete
	 * succeeds. It ends with refreshCodesets, except when reading an entry throws, which returns
	 * at once.
	 */
	private boolean removeLowUseCodesets() {
		boolean result = false;
		try {
			logger.verbose("removeLowUseCodesets...");
			if (blaster != null) {
				if (entries.size() > LOW_USE_KEEP_COUNT) {

					int i = 0;

					List byPriority = new ArrayList();
					byPriority.addAll(entries);
					// A copy is sorted so entries keeps its own order.
					Collections.sort(byPriority, PRIORITY_COMPARATOR);

					for (i = 0; i < REMOVE_BATCH_SIZE; i++) {
						try {
							ItemEntry entry = (ItemEntry) byPriority.get(i);
							try {
								// The lock is taken per delete, so other calls may run between
								// deletes. When called from uploadCodeset the lock is already held
								// by this thread, and each tryLock succeeds at once.
								if (lock.tryLock(LOCK_TIMEOUT_MS,
										TimeUnit.MILLISECONDS)) {
									try {
										if (blaster.getDeviceType() == DeviceModel.iTwo) {
											if (QuicksetService.getInstance()
													.deleteCodeset(entry.name)) {
												result = true;
											}
										} else {
											result = blaster.deleteDownloadCode(CodesetNames
													.toThreeBytes(entry.code));
										}
										if (result == false) {
											logger.error("DeleteDownloadCode failed: "
													+ entry.name);
										}
									} catch (Exception e) {
										logger.logException(e);
									} finally {
										lock.unlock();
									}
								}
							} catch (Exception e) {
								logger.logException(e);
							}
						} catch (Exception e) {
							logger.logException(e);
							return result;
						}
					}
				}
			}
			refreshCodesets();
		} catch (Exception e) {
			logger.logException(e);
		}

		return result;
	}

	/**
	 * Starts one DeviceStatusThread, guarded by statusThreadStarted, and only while a driver is
	 * open. ensureUnlocked calls it whenever the blaster counts as locked.
	 */
	private void startStatusThread() {
		if (blaster != null) {
			if (statusThreadStarted == false) {
				statusThreadStarted = true;
				DeviceStatusThread statusThread = new DeviceStatusThread(this);
				statusThread.start();
			}
		}
	}

	// IControl
	public int stopIR() {
		// Status is 0 only when the driver's stop reply decodes to SUCCEEDED; a lock timeout or a
		// failing reply leaves 1. Without a driver it is 0 under auto-activation and 1 otherwise.
		int status = 1;
		logger.info("stopIR...");

		if (blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						byte[] data = blaster.stopIR();
						IrErrorCode result = blaster.decodeStatus(data);
						if (result == IrErrorCode.SUCCEEDED) {
							status = 0;
						}
					} catch (Exception e) {
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					logger.error("stopIR failed on lock...");
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		logger.info("stopIR done");
		return status;
	}

	public int sendIRMacro(ZipIRFunction zipIRFunction) {
		// Sends a ZipIR function's key data with flag 0x80 (sendIR uses 0), holds the lock for 250
		// ms, then stops IR and returns 0. A refused send returns 1 without stopping. A null
		// function falls into the no-driver branch, so it returns 0 under auto-activation.
		int status = 1;

		if ((blaster != null) && (zipIRFunction != null)) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					byte[] zipIrKeyData = null;

					try {
						zipIrKeyData = zipIRFunction.getKeyData();
						logger.info("sendIRMacro: " + zipIRFunction.Id);
						if (zipIrKeyData != null) {
							Logger.getInstance().verbose(
									" ZipIR Function Data size : "
											+ zipIrKeyData.length);
						}
						boolean result = blaster.sendKey(null, (byte) 0,
								(byte) 0x80, zipIrKeyData);

						if (!result) {
							logger.error("sendIRMacro FAILED: "
									+ blaster.getLastStatus());
						} else {
							try {
								// The pause runs while the lock is held, so other blaster calls
								// wait for it.
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
								logger.logException(e);
							}

							status = 0;
							blaster.stopIR();
						}
					} catch (Exception e) {
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					logger.error("sendIRMacro failed on lock...");
				}
			} catch (InterruptedException e) {
				logger.logException(e);
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	public int sendIR(ZipIRFunction zipIRFunction, int delay) {
		// Sends a ZipIR function's key data and returns 0 once the driver accepts it. Unlike
		// sendIRMacro, a null function with a driver open returns 1 whatever auto-activation says.
		// Any exception after the lock is won stops IR before the lock is released.
		int status = 1;

		if (blaster != null) {
			if (zipIRFunction != null) {
				try {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						byte[] zipIrKeyData = null;

						try {
							zipIrKeyData = zipIRFunction.getKeyData();
							logger.info("sendIR: " + zipIRFunction.Id + " - "
									+ delay);
							if (zipIrKeyData != null) {
								Logger.getInstance().verbose(
										" ZipIR Function Data size : "
												+ zipIrKeyData.length);
							}
							boolean result = blaster.sendKey(null, (byte) 0,
									(byte) 0, zipIrKeyData);

							if (!result) {
								logger.error("sendIR FAILED: "
										+ blaster.getLastStatus());
							} else {
								status = 0;

								// delays outside 1..30000 ms send without waiting or stopping
								if (delay > 0 && delay <= 30000) {
									try {
										// Example: delay 500 holds the lock for 500 ms, and the
										// finally stops IR even if the sleep is interrupted.
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										e.printStackTrace();
										logger.logException(e);
									} finally {
										blaster.stopIR();
									}
								}

							}
							logger.info("sendIR done");
						} catch (Exception e) {
							blaster.stopIR();
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					} else {
						logger.error("sendIR failed on lock...");
					}
				} catch (InterruptedException e) {
					logger.logException(e);
				}
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	public int removeCodeset(String name) {
		// Deletes a codeset by name: on the older blaster by its byte form, on iTwo through the
		// engine. It waits only SHORT_LOCK_TIMEOUT_MS for the lock, and each branch unlocks in its
		// own finally.
		int status = 1;

		if (blaster != null) {

			logger.verbose("removeCodeset: " + name);

			try {
				if (lock.tryLock(SHORT_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {

					if (blaster.getDeviceType() != DeviceModel.iTwo) {

						try {
							if (blaster.deleteDownloadCode(CodesetNames.convertCodesetToBytes(name))) {
								logger.verbose("Removed: " + name);
								status = 0;
							} else {
								logger.info("Removing failed: " + name);
							}
						} catch (Exception e) {
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					} else {
						try {
							if (QuicksetService.getInstance().deleteCodeset(
									name)) {
								status = 0;
							} else {
								logger.info("--Failed to delete codeset fromn QS C SDK.");
							}
						} catch (Exception e) {
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					}
				} else {
					logger.info("--Failed to get lock for remove code");
				}
			} catch (Exception e) {
				logger.logException(e);
			}

			// Refreshing after the lock is released drops the deleted codeset from codesetIds and
			// entries.
			if (status == 0) {
				refreshCodesets();
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	// IControl
	public int sendMacro(String codesetName, int macroKey) {
		// Makes sure the codeset is held first. A 2 from checkCodeset skips the send and is
		// returned as is, unless auto-activation turns it into 0.
		int status = checkCodeset(codesetName);

		if (status == 0 && blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						// Counted as used before the send, so a failed send still raises the
						// codeset's priority.
						markUsed(codesetName);

						byte[] codeset = CodesetNames.convertCodesetToBytes(codesetName);
						// The older blaster gets the codeset bytes and the key code, with this
						// two-byte zero buffer as key data.
						byte[] keyData = new byte[2];
						byte key = (byte) macroKey;
						if (blaster.getDeviceType() == DeviceModel.iTwo) {
							// the iTwo blaster holds no codesets: it sends the key's ZipIR data
							keyData = getZipIRKeyData(codesetName, macroKey);
							codeset = null;
							key = 0;
						}

						logger.info("sendIRMacro: " + macroKey);
						// A null ZipIR buffer skips sendKey and is reported as 2. A refused send
						// is reported as 1 and may re-upload the codeset through reloadCodeset.
						boolean result = (keyData != null) && blaster.sendKey(codeset,
								key, (byte) 0x80, keyData);

						if (result) {

							try {
								// The pause runs with the lock held before returning 0; unlike
								// sendIRMacro, no stopIR follows.
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							status = 0;
						} else {
							logger.error("sendIRMacro failed: "
									+ blaster.getLastStatus());
							status = (keyData != null) ? 1 : 2;

							reloadCodeset(codesetName);
						}
					} catch (Exception e) {
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					logger.error("sendIRMacro failed on lock...");
					status = 1;
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	// IControl
	public int sendKey(String codesetName, int keyCode, int delay) {
		// Follows the same path as sendMacro, but with flag 0 instead of 0x80 and an optional
		// hold. The delay is capped at 30000 ms, and a positive delay sleeps and then stops IR.
		// Example: delay 45000 sleeps 30000 ms; a delay of 0 or less returns at once with no
		// stopIR.
		int status = checkCodeset(codesetName);

		if (status == 0 && blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						markUsed(codesetName);

						byte[] codeset = CodesetNames.convertCodesetToBytes(codesetName);
						byte[] keyData = new byte[2];
						byte key = (byte) keyCode;
						if (blaster.getDeviceType() == DeviceModel.iTwo) {
							// the iTwo blaster holds no codesets: it sends the key's ZipIR data
							keyData = getZipIRKeyData(codesetName, keyCode);
							codeset = null;
							key = 0;
						}

						logger.info("sendIR: " + keyCode + " - " + delay);
						boolean result = (keyData != null) && blaster.sendKey(codeset,
								key, (byte) 0, keyData);

						if (result) {
							status = 0;
							delay = Math.min(delay, 30000); // delay
															// should
															// not be
															// over 30
															// secs
							if (delay > 0) {
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									e.printStackTrace();
									logger.logException(e);
								} finally {
									blaster.stopIR();
								}
							}

						} else {
							logger.error("sendIR FAILED: "
									+ blaster.getLastStatus());
							status = (keyData != null) ? 1 : 2;
							reloadCodeset(codesetName);
						}
						logger.info("sendIR done");
					} catch (Exception e) {
						// The exception path stops IR before the finally releases the lock, so an
						// aborted send is not left running under a free lock.
						blaster.stopIR();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					status = 1;
					logger.error("sendIR failed on lock...");
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	public int sendIRPattern(String codesetName, Short shiftAndIr,
			int delay, byte[] learnedIRCodeData) {
		// Sends learned IR data with flag 0x10. Status starts at 0 and becomes 1 on a driver
		// refusal or a lock timeout. Without a driver it is 1 unless auto-activation is on.
		int status = 0;

		if (blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						markUsed(codesetName);
						// The two codeset bytes are the high and low bytes of shiftAndIr, so
						// 0x0A05 gives {0x0A, 0x05}. codesetName is used only for markUsed.
						byte codeset[] = new byte[2];
						codeset[0] = (byte) ((shiftAndIr & 0xFF00) >> 8);
						codeset[1] = (byte) (shiftAndIr & 0xFF);
						logger.debug("SendIRPattern: "
								+ shiftAndIr.toString()
								+ " - Data = "
								+ ((learnedIRCodeData != null) ? learnedIRCodeData.length
										: "NULL)"));

						boolean result = blaster
								.sendIrPattern(
										codeset,
										(byte) 0x10,
										learnedIRCodeData);

						if (result) {
							delay = Math.min(delay, 30000); // delay should not
															// be over 30 secs
							if (delay > 0) {
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									e.printStackTrace();
									logger.logException(e);
								} finally {
									blaster.stopIR();
								}
							}
						} else {
							status = 1;
							logger.error("sendIRWithLearnedCode failed: "
									+ blaster.getLastStatus());
						}
					} catch (Exception e) {
						blaster.stopIR();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					status = 1;
					logger.error("sendIRWithLearnedCode failed on lock...");
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		} else {
			if (!QSApp.isAutoActivate()) {
				status = 1;
			}
		}

		return status;
	}

	public int sendIRMacroPattern(String codesetName, Short shiftAndIr,
			byte[] learnedIRCodeData) {
		// The macro form with the default 250 ms pause.
		return sendIRMacroPattern(codesetName, shiftAndIr, learnedIRCodeData,
				250);
	}

	public int sendIRMacroPattern(String codesetName, Short shiftAndIr,
			byte[] learnedIRCodeData, int delay) {
		// Like sendIRPattern, but with flag 0x90 and a pause that is not capped at 30000 ms. IR is
		// not stopped after the pause, and the lock is held throughout the sleep.
		int status = 0;

		if (blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						markUsed(codesetName);
						byte codeset[] = new byte[2];
						codeset[0] = (byte) ((shiftAndIr & 0xFF00) >> 8);
						codeset[1] = (byte) (shiftAndIr & 0xFF);
						logger.debug("SendIRPattern: "
								+ shiftAndIr.toString()
								+ " - Data = "
								+ ((learnedIRCodeData != null) ? learnedIRCodeData.length
										: "NULL)"));

						boolean result = blaster
								.sendIrPattern(
										codeset,
										(byte) 0x90, learnedIRCodeData);

						if (result) {
							if (delay > 0) {
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							status = 1;
							logger.error("sendIRMacroWithLearnedCode failed: "
									+ blaster.getLastStatus());
						}
					} catch (Exception e) {
						blaster.stopIR();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					status = 1;
					logger.error("sendIRWithLearnedCode failed on lock...");
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		} else {
			if (!QSApp.isAutoActivate()) {
				status = 1;
			}
		}

		return status;
	}

	// IControl
	public int downloadCodeset(String name, String id) {
		// Fetches a codeset the engine knows and passes it to uploadCodeset under id; name is used
		// only for the containsCodeset check. An unknown name returns 0 under auto-activation and
		// 10 otherwise.
		int status = 1;

		if (quickset.containsCodeset(name)) {
			byte[] data = new byte[] {};

			// For the older blaster, the binary for id is fetched and bit 0 of its first byte is
			// set before upload. For iTwo the empty array is passed on, and uploadCodeset hands it
			// to the engine's sendCodeset.
			if (QSApp.getDeviceType() != DeviceModel.iTwo) {
				data = quickset.getCodesetBinary(id);

				if (data != null && data.length > 0) {
					data[0] |= 1;
				}
			}

			// A null binary leaves status 1.
			if (data != null) {
				status = uploadCodeset(id, data);
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			} else {
				status = 10;
			}
		}

		return status;
	}

	public int uploadCodeset(String id, byte[] data) {
		// Stores codeset data where sends will find it: in the engine for iTwo, through
		// downloadDeviceToFdra otherwise. On a refusal it evicts low-use codesets and retries
		// once. It returns 0 when the data is stored or already present, 7 when the older blaster
		// ran out of memory and eviction or the retry failed, and 1 for other failures or a lock
		// timeout. A null driver, id or data returns 0 under auto-activation and 1 otherwise.
		int status = 1;

		if ((blaster == null) || (id == null) || (data == null)) {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		} else {
			try {

				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						// The byte form of id is built for both models; for iTwo only the
						// developer log line uses it.
						byte[] codeset = CodesetNames.convertCodesetToBytes(id);
						long start = System.currentTimeMillis();
						logger.verbose("Download to blaster: " + id);

						if (logger.getLevel() == LogLevel.DEVELOPER) {
							logger.debug("Codeset Device Type Num: " + codeset[0]
									+ " - " + codeset[1]);
						}

						boolean result;

						if (blaster.getDeviceType() == DeviceModel.iTwo) {
							result = QuicksetService.getInstance().sendCodeset(id, data);
						} else {
							result = blaster.downloadDeviceToFdra(codeset, data);
						}

						if (result) {
							status = 0;
						} else {
							if (blaster.getDeviceType() == DeviceModel.iTwo) {
								// removeLowUseCodesets runs with the lock still held; its tryLocks
								// succeed at once because the lock is reentrant. Its
								// refreshCodesets rebuilds the cache before the retry.
								if (removeLowUseCodesets()) {
									result = QuicksetService.getInstance()
											.sendCodeset(id, data);
									if (result) {
										status = 0;
									}
								}
							} else {
								IrErrorCode lastError = blaster
										.getLastStatus();
								if (lastError == IrErrorCode.OUT_OF_MEMORY) {
									logger.info("Failed download to blaster: "
											+ id);
									logger.info("result: " + lastError);

									status = 7;

									if (removeLowUseCodesets()) {
										result = blaster
												.downloadDeviceToFdra(codeset, data);

										if (result) {
											status = 0;
										} else {
											logger.verbose("retry failed download to blaster: "
													+ data);
										}
									}

								} else if (lastError == IrErrorCode.DOWNLOAD_CODE_ALREADY_EXIST) {
									// A codeset already on the blaster counts as success, so a
									// repeated upload returns 0.
									logger.debug("Codeset data already exist");
									status = 0;
								} else {
									logger.info("Failed download to blaster: "
											+ id);
									logger.info("result: " + lastError);

									status = 1;
								}
							}
						}

						long duration = System.currentTimeMillis() - start;
						logger.debug("Codeset data downloaded: " + duration + "ms");
					} catch (Exception e) {
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					status = 1;
					logger.error("download failed on lock...");
				}

			} catch (Exception e) {
				logger.logException(e);
			}

			// Refreshing after unlocking adds the new id to codesetIds, so checkCodeset will not
			// upload it again.
			if (status == 0) {
				refreshCodesets();
			}
		}

		return status;
	}

	// IControl
	public int removeUnusedCodesets(List codesetNames) {
		// Keeps only the named codesets on the older blaster. A null or empty list clears the
		// blaster with ClearAll and empties codesetIds, leaving entries as they are. Otherwise
		// held ids that are not named are deleted in one locked pass; held ids 1, 2 and 3 with
		// names converting to 2 delete 1 and 3. It returns 0 even when deletes fail or the lock
		// times out. The iTwo model returns 0 and changes nothing.
		int status = 1;

		if (blaster != null) {
			logger.verbose("removeUnusedCodes...");
			if (blaster.getDeviceType() != DeviceModel.iTwo) {
				if (codesetNames == null || codesetNames.size() == 0) {
					clearLearnedCodes();
					codesetIds = new ArrayList();
					status = 0;
				} else {
					// Refreshes first so the comparison uses what the blaster holds now, not the
					// cached list.
					refreshCodesets();

					List existCodesets = codesetIds;
					if (existCodesets != null) {
						List activeCodesets = new ArrayList();
						List removeCodesets = new ArrayList();

						Iterator i = codesetNames.iterator();
						while (i.hasNext()) {
							String name = (String) i.next();
							int id = CodesetNames.convertCodesetToInteger(name);
							activeCodesets.add(id);
						}

						i = existCodesets.iterator();
						while (i.hasNext()) {
							Integer id = (Integer) i.next();
							if (!activeCodesets.contains(id)) {
								removeCodesets.add(id);
							}
						}

						if (removeCodesets.size() > 0) {
							try {
								if (lock.tryLock(LOCK_TIMEOUT_MS,
										TimeUnit.MILLISECONDS)) {
									try {
										i = removeCodesets.iterator();
										while (i.hasNext()) {
											Integer id = (Integer) i.next();
											logger.debug("removing: " + id);
											if (!blaster.deleteDownloadCode(CodesetNames
													.toThreeBytes(id))) {
												logger.info("Removing failed: "
														+ id);
											}
										}
									} catch (Exception e) {
										logger.logException(e);
									} finally {
										lock.unlock();
									}
								}
							} catch (Exception e) {
								logger.logException(e);
							}
						}

						// Refreshes again so codesetIds and entries drop what was deleted.
						refreshCodesets();
					}
					status = 0;
				}
			} else {
				status = 0;
			}
		} else {
			if (QSApp.isAutoActivate()) {
				status = 0;
			}
		}

		return status;
	}

	public int getMaxAttempts(boolean retry) {
		// Returns 3 whatever retry is.
		int attempts = 3;
		return attempts;
	}

	public int sendRawIR(byte[] learnedIRCodeData, boolean isInverted) {
		// Sends learned data directly, with no codeset and shift 0; an inverted signal sets the
		// flag byte to 1 << 7. It neither waits nor stops IR afterwards. It returns 1 on a refusal
		// or a lock timeout and 0 otherwise, including when no driver is open.
		int nReturn = 0;

		if (blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						byte shiftValue = 0x00;
						byte invertValue = 0x00;
						if(isInverted) {
							invertValue = (byte) (1 << 7);
						}
						if(null != learnedIRCodeData) {
							Logger.getInstance().verbose(" ZipIR learned Function Data size : " + learnedIRCodeData.length);
						}
						byte[] unit = null;
						boolean nStatus = blaster.sendKey(unit,
								shiftValue,
										invertValue, learnedIRCodeData);
						if (!nStatus) {
							nReturn = 1;
							logger.error("sendIRWithLearnedCode failed: "
									+ blaster.getLastStatus());
						}
					} catch (Exception e) {
						blaster.stopIR();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					nReturn = 1;
					logger.error("sendIRWithLearnedCode failed on lock...");
				}
			} catch (InterruptedException e) {

				logger.logException(e);
			}
		} else {
			if (QSApp.isAutoActivate()) {
			}
		}

		return nReturn;
	}

	public IBinder asBinder() {
		return this;
	}

	public LockState getLockState() {
		// Without a driver the state is Invalid, unless auto-activation reports Normal.
		LockState result = LockState.Invalid;

		if (blaster != null) {
			result = blaster.getLockState();
		} else {
			if (QSApp.isAutoActivate()) {
				result = LockState.Normal;
			}
		}

		return result;
	}

	public IrErrorCode getLastStatus() {
		IrErrorCode result = IrErrorCode.UNKOWN_ERROR;

		if (blaster != null) {
			result = blaster.getLastStatus();
		}

		return result;
	}

	public DeviceModel getDeviceType() {
		// Without a driver the model reads as iTwo, so getName and other callers see iTwo until
		// initBlaster opens a driver.
		DeviceModel result = DeviceModel.iTwo;

		if (blaster != null) {
			result = blaster.getDeviceType();
		}

		return result;
	}

	public String getVersionString() {
		String result = "UNKNOWN";

		if (blaster != null) {
			result = blaster.getVersionString();
		}

		return result;
	}

	public String getName(int index) {
		// A NameTable lookup only, with no blaster access and no lock.
		String result = NameTable.getName(index);

		return result;
	}

	public List getKeyMap(String name) {
		// The public entry to getKeyMapInternal, with one retry allowed.
		return getKeyMapInternal(name, false);
	}

	/**
	 * @return the ZipIR data of a key of a codeset the engine knows (its first toggle), or null
	 */
	private byte[] getZipIRKeyData(String codesetName, int keyCode) {
		byte[] data = null;
		ZipIRWaveforms[] waves = quickset.getZipIRWaveforms(codesetName, keyCode);

		// Only the first waveform is used. A null array, an empty array or a null first entry all
		// give null, which sendKey and sendMacro report as status 2.
		if (waves != null && waves.length > 0 && waves[0] != null) {
			data = waves[0].ZipIRData;
		}
		if (data == null) {
			logger.error("No ZipIR data for key " + keyCode + " of " + codesetName);
		}
		return data;
	}

	public void close() {
		// The driver is nulled after closing so later calls take their no-driver paths. If close
		// throws, blaster stays set.
		try {
			if (blaster != null) {
				blaster.close();
				blaster = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logException(e);
		}
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setListener(ControlServiceInterface listener) {
		// kept so that a driver made again by initBlaster reports to it too
		this.listener = listener;
		if (blaster != null) {
			blaster.setListener(listener);
		}
	}

	public boolean usesLongCodes() {
		boolean result = false;

		if (blaster != null) {
			result = blaster.usesLongCodesFlag();
		}

		return result;
	}

	public boolean initBlaster(String uartPort) {
		// Closes any open driver, then opens a new one at QSApp's baud rate on uartPort, or on the
		// SerialPort resource when uartPort is null or empty. The driver class follows QSApp's
		// device type. It returns true only when the new driver reports a non-empty version, and
		// then stores the port used through QSApp.setUartPort. Without a service it returns false
		// and leaves blaster null.
		boolean returnValue = false;
		logger.info("### init IR Blaster...");
		if (blaster != null) {
			try {
				blaster.close();
			} catch (Exception e) {
				e.printStackTrace();
				logger.logException(e);
			}

			blaster = null;
		}

		try {
			if (service != null) {
				int baudRate = QSApp.getBaudRate();
				String tempUartPort = service.getResources().getString(
						R.string.SerialPort);
				if (uartPort != null) {
					if (uartPort.length() > 0) {
						tempUartPort = uartPort;
					}
				}

				SerialDataComm serialDataComm = new SerialDataComm(
						tempUartPort, baudRate);
				if (QSApp.getDeviceType() == DeviceModel.iTwo) {
					blaster = new ITwoBlaster(serialDataComm);
				} else {
					blaster = new com.elvora.driver.IrBlaster(serialDataComm, "");
				}
				blaster.setListener(listener);

				if (blaster.getVersionString() != null
						&& blaster.getVersionString().length() > 0) {
					returnValue = true;
					// Reassigned so setUartPort below stores the port actually opened, which is
					// the resource port when the argument was empty.
					uartPort = tempUartPort;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.logException(e);
		}

		if (blaster != null) {
			if (blaster.getVersionString() != null
					&& blaster.getVersionString().length() > 0) {
				QSApp.setUartPort(uartPort);
			}
		}

		return returnValue;
	}

	public boolean unlockBlaster(boolean resetIfTestCodeFails) {
		// Downloads the engine's reset codeset to the blaster under the name R0000, but only when
		// ensureUnlocked reports the blaster locked or the caller forces it. The result is the
		// download's outcome. For iTwo it starts true, so it stays true when nothing is sent.
		// Without a driver it returns false.
		boolean result = false;

		if (blaster != null && blaster.getDeviceType() == DeviceModel.iTwo) {
			result = true;
		}

		if (blaster != null) {
			boolean status = ensureUnlocked();
			if (status || resetIfTestCodeFails == true) {
				try {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						try {
							logger.info("trying to unlock blaster...");

							byte[] unlockKey = quickset.getResetCodeset();

							if (unlockKey != null && unlockKey.length > 0) {
								logger.info("resetting IR blaster...");
								byte[] data = CodesetNames.convertCodesetToBytes("R0000");
								result = blaster.downloadDeviceToFdra(data, unlockKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.logException(e);
							logger.verbose("unlock blaster" + e.toString());
						} finally {
							lock.unlock();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
		}

		return result;
	}

	public boolean startSecureFlashLoad(byte[] packet) {
		// Passes a first flash packet of at least two bytes to the driver. A null or shorter
		// packet gives false, and any exception, including one from a missing driver, is logged
		// and gives false.
		boolean returnValue = false;

		try {
			if (packet != null) {
				if (packet.length >= 2) {
					returnValue = blaster.startSecureFlashLoad(packet);
				}
			}
		} catch (Exception e) {
			logger.error("Blaster.startSecureFlashLoad: " + e.toString());
		}
		return returnValue;
	}

	public boolean continueSecureFlashLoad(byte[] data, int index) {
		// Passes the next flash block with its index; null data or any exception gives false.
		boolean result = false;

		try {
			if (data != null) {
				result = blaster.continueSecureFlashLoad(data, index);
			}
		} catch (Exception e) {
			logger.error("Blaster.continueSecureFlashLoad: " + e.toString());
		}

		return result;
	}

	public byte[] learnIR(Short shiftAndIr) {
		// Builds the two codeset bytes from shiftAndIr as sendIRPattern does, then runs the
		// driver's learn under the lock. It returns the learned bytes, or null on a lock timeout
		// or a failure. The lock stays held for as long as learnAndUpload takes.
		byte[] result = null;

		byte codeset[] = new byte[2];
		codeset[0] = (byte) ((shiftAndIr & 0xFF00) >> 8);
		codeset[1] = (byte) (shiftAndIr & 0xFF);

		try {
			if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				try {
					logger.debug("Start learning...");
					result = blaster.learnAndUpload(codeset);
				} catch (Exception e) {
					logger.logException(e);
					logger.error("startIRLearing: " + e.toString());
				} finally {
					lock.unlock();
				}
			}
		} catch (Exception e) {
			logger.logException(e);
			logger.error("startIRLearing: " + e.toString());
		}

		return result;
	}

	public int[] getKeyMapArray(String name) {
		// Builds the key map as unsigned ints for the binder reply: iTwo asks the engine by name,
		// the older blaster by codeset bytes. Each code is masked with 0xFF, so a byte of -1
		// becomes 255. It returns null on a lock timeout, a failure or no driver, and
		// writeIntArray then writes a null array.
		int[] keyMap = null;

		if (blaster != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						logger.debug("getKeyMap: " + name);
						byte[] codeset = CodesetNames.convertCodesetToBytes(name);
						List map = null;
						int[] keyCodes = null;

						if (blaster.getDeviceType() == DeviceModel.iTwo) {
							keyCodes = quickset.getKeyMap(name);

							if (keyCodes != null) {
								logger.debug("getKeyMap: " + keyCodes.length);
								keyMap = new int[keyCodes.length];
								int index = 0;
								for (int k : keyCodes) {
									keyMap[index] = k & 0xFF;
									index++;
								}
							}
						} else {
							map = blaster.getKeyMap(codeset);
							if (map != null) {
								logger.debug("getKeyMap: " + map.size());
								keyMap = new int[map.size()];
								int index = 0;
								Iterator i = map.iterator();
								while (i.hasNext()) {
									int k = ((Byte) i.next()).intValue() & 0xFF;
									keyMap[index] = k;
									index++;
								}
							}
						}
					} catch (Exception e) {
						logger.logException(e);
						logger.error("getKeyMap: " + e.toString());
					} finally {
						lock.unlock();
					}
				}
			} catch (Exception e) {
				logger.logException(e);
			}
		}

		return keyMap;
	}

	public int checkCodesetAvailable(String codesetName) {
		// Answers from the cached codesetIds only, without locking or asking the blaster: 0 when
		// held, 2 when not. The id comes from CodesetNames.parseCodeset rather than
		// convertCodesetToInteger, so a held codeset is found only when parseCodeset gives the
		// integer stored in codesetIds.
		int status = 2;
		int id = CodesetNames.parseCodeset(codesetName);

		if (codesetIds.contains(id)) {
			status = 0;
		} else {
			status = 2;
		}

		return status;
	}

	public String getBlasterVersion() {
		// Reopens the driver through initBlaster, which closes the current one, then reads the
		// version and refreshes the cache. It returns UNKNOWN when reopening fails.
		String version = "UNKNOWN";

		if (initBlaster(QSApp.getUartPort())) {
			if (blaster != null) {
				version = blaster.getVersionString();
				logger.debug("IR Blaster version: " + version);

				if (version != null && version.length() > 0) {
					refreshCodesets();
				}
			}
		}

		return version;
	}

	public void reset() {
		// Clears the blaster with ClearAll and empties both caches. deviceCodesets is kept, so the
		// next refresh marks those names again.
		try {
			clearLearnedCodes();
			entries = new ArrayList();
			codesetIds = new ArrayList();
		} catch (Exception e) {
			e.printStackTrace();
			logger.logException(e);
		}
	}

	public boolean ensureUnlocked() {
		// Returns true when the blaster counts as locked, and starts the status thread in that
		// case. iTwo counts as locked only when the device manager's search limit is reached. The
		// older blaster also counts as locked when its lock state is not Normal, which is checked
		// first. Without a driver it returns true unless auto-activation is on.
		boolean nReturn = false;

		if (blaster != null) {
			boolean locked = false;

			if (blaster.getDeviceType() == DeviceModel.iTwo) {
				locked = deviceManager.isSearchLimitReached();
				if (locked) {
					logger.info("IR Blaster is locked!");
					startStatusThread();
					nReturn = true;
				}
			} else {
				if (blaster.getLockState() != LockState.Normal) {
					locked = true;
				}

				if (locked == true) {
					logger.info("IR Blaster is locked!");
					startStatusThread();
					nReturn = true;
				} else {
					locked = deviceManager.isSearchLimitReached();

					if (locked) {
						logger.info("IR Blaster is locked!");
						startStatusThread();
						nReturn = true;
					}
				}
			}
		} else {
			if (QSApp.isAutoActivate()) {
				nReturn = false;
			} else {
				nReturn = true;
			}
		}

		return nReturn;
	}

	public void stopLearning() {
		// Calls abortLearning here, whereas cancelLearning calls resetLearning. Both swallow
		// exceptions, including one from a missing driver.
		try {
			logger.debug("Stop learning...");
			blaster.abortLearning();
		} catch (Exception e) {
			logger.logException(e);
			logger.error("stopIRLearing: " + e.toString());
		}
	}

	public boolean isLearning() {
		boolean result = false;
		if (null != blaster) {
			result = blaster.isLearning();
		}
		return result;
	}

	public void cancelLearning() {
		try {
			logger.debug("Stop learning...");
			blaster.resetLearning();
		} catch (Exception e) {
			logger.logException(e);
			logger.error("stopIRLearing: " + e.toString());
		}
	}

	public void clearLearnedCodes() {
		// Uses ClearOption.ClearAll and leaves codesetIds alone, so reset and removeUnusedCodesets
		// empty the cache themselves.
		if (blaster != null) {
			blaster.clear(ClearOption.ClearAll);
		}
	}

	/**
	 * @return true when the driver is open and the blaster answered with its version
	 */
	public boolean isReady() {
		return blaster != null && blaster.getVersionString() != null
				&& blaster.getVersionString().length() > 0;
	}

	/**
	 * Answers the setup binder's "driver busy" question: true while a learn runs on the blaster or
	 * while the blaster is locked (see ensureUnlocked); such a blaster takes no new setup.
	 */
	public boolean isAvailable() {
		return isLearning() || ensureUnlocked();
	}

	/**
	 * @return true when the named serial port exists and can be opened for reading and writing;
	 *         the port in use is not changed
	 */
	public boolean hasPort(String port) {
		boolean result = false;
		if (port != null && port.length() > 0) {
			java.io.File file = new java.io.File(port);
			result = file.exists() && file.canRead() && file.canWrite();
		}
		return result;
	}

	/**
	 * Asks the blaster for its version to see whether it answers.
	 * 
	 * @return 0 when it answered, 1 when not, 2 without a driver, 16 when the blaster is in use
	 */
	public int readStatus() {
		int status = 2;

		if (blaster != null) {
			// Preset before waiting for the lock, so a timeout or an interrupt returns 16.
			status = 16;
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						String version = blaster.readVersion(false);
						status = (version != null && version.length() > 0) ? 0 : 1;
						logger.debug("readStatus: " + version + " - "
								+ blaster.getLastStatus());
					} catch (Exception e) {
						logger.logException(e);
						status = 1;
					} finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				logger.logException(e);
			}
		}

		return status;
	}

	/**
	 * @return the blaster model, followed by its firmware version once known, e.g.
	 *         "iTwo 170004170004"
	 */
	public String getName() {
		String name = getDeviceType().toString();
		// getDeviceType falls back to iTwo, so without a driver this names the iTwo model with no
		// version.
		String version = (blaster != null) ? blaster.getVersionString() : null;

		if (version != null && version.length() > 0) {
			name = name + " " + version;
		}

		return name;
	}

	/**
	 * Makes the codeset of a stored device the one the blaster (or, for iTwo, the engine) holds:
	 * it is sent again from the stored device data when it is not held.
	 * 
	 * @return 0 when held or sent, 2 when no stored device uses it
	 */
	public int selectDeviceCodeset(String codesetName) {
		int status = 2;

		if (codesetName != null && deviceManager != null) {
			try {
				status = checkCodeset(codesetName);
				if (status == 0) {
					// Marked only on success, unlike sendKey, which marks before sending.
					markUsed(codesetName);
				}
			} catch (Exception e) {
				logger.logException(e);
				status = 2;
			}
		}

		return status;
	}

	/**
	 * Takes the codesets the stored devices use. They are marked used, and again after every
	 * refresh, so that removeLowUseCodesets drops other codesets first.
	 */
	public void setFunctionNames(List<String> codesetNames) {
		List names = new ArrayList();

		if (codesetNames != null) {
			names.addAll(codesetNames);
		}

		// Kept as a copy, so later changes to the caller's list do not alter what refreshCodesets
		// marks; a null list clears the set.
		deviceCodesets = names;
		Iterator i = names.iterator();
		while (i.hasNext()) {
			markUsed((String) i.next());
		}
	}

	@Override
	public String getInterfaceDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {

		boolean result = true;

		logger.info("------ IControl API: " + code);
		// While the setup service is enabled, every code, known or not, gets only a no-exception
		// reply with 4 and nothing runs. A failed interface check is logged and the method still
		// returns true.
		if (SetupService.isEnabled() == true) {
			try {
				data.enforceInterface(DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(4);
			} catch (Exception e) {
				logger.error("IControl: " + e.toString());
			}
		} else {
			switch (code) {
			case TRANSACTION_sendIRWithDelay: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the order the client wrote them: codeset name, key code,
				// then delay in ms.
				String arg0 = data.readString();
				int arg1 = data.readInt();
				int arg2 = data.readInt();
				int _result = sendKey(arg0, arg1, arg2);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_sendIRMacro: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				int arg1 = data.readInt();
				int _result = sendMacro(arg0, arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_stopIR: {
				data.enforceInterface(DESCRIPTOR);
				int _result = stopIR();
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_getKeyMap: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				int[] _result = getKeyMapArray(arg0);
				reply.writeNoException();
				reply.writeIntArray(_result);
				break;
			}
			case TRANSACTION_sendCodeset: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				// createByteArray may give null, which uploadCodeset treats like a missing driver.
				byte[] arg1 = data.createByteArray();
				int _result = uploadCodeset(arg0, arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_downloadCodeset: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				// The first string is the name checked against the engine; the second is the id
				// uploaded.
				String arg1 = data.readString();
				int _result = downloadCodeset(arg0, arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_removeCodeset: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				int _result = removeCodeset(arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_containsCodeset: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				int _result = checkCodesetAvailable(arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_isReady: {
				data.enforceInterface(DESCRIPTOR);
				// The reply is 1 when ensureUnlocked finds the blaster locked and 0 otherwise.
				boolean _result = ensureUnlocked();
				reply.writeNoException();
				reply.writeInt((_result ? 1 : 0));
				break;
			}
			case TRANSACTION_getName: {
				data.enforceInterface(DESCRIPTOR);
				int arg0 = data.readInt();
				// The index is looked up in NameTable through getName(int), not through the
				// blaster's name.
				String _result = getName(arg0);
				reply.writeNoException();
				reply.writeString(_result);
				break;
			}
			case TRANSACTION_removeUnusedCodesets: {
				data.enforceInterface(DESCRIPTOR);
				List arg0;
				// removeUnusedCodesets treats a null list from the parcel like an empty one, which
				// clears the older blaster.
				arg0 = data.createStringArrayList();
				int _result = removeUnusedCodesets(arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			default: {
				// Unknown codes go to Binder's own handling, which answers the framework's
				// built-in transactions and returns false for others.
				result = super.onTransact(code, data, reply, flags);
			}
				break;
			}
		}

		return result;
	}

}
