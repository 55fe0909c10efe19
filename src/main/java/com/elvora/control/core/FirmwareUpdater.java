/*
 * Runs a firmware update on its own thread, pushing an image to the IR blaster and reporting a
 * numeric result to SetupService. The image is a two-byte big-endian packet count followed by
 * fixed 531-byte packets. run sends the header through startSecureFlashLoad and then each packet
 * through continueSecureFlashLoad, reporting progress after each accepted packet. A failed step
 * maps the blaster's last status to resultCode. The finally block always reports that code and
 * clears controller.firmwareThread.
 */
package com.elvora.control.core;

import com.elvora.driver.IrErrorCode;

class FirmwareUpdater extends Thread
{
	final SetupService controller;
	/**
	 * 0 means success, 18 a bad or missing image, 19 an invalid command, 20 BAD_FDRA, and 1 any
	 * other status or an exception.
	 */
	public int resultCode = 0;

	private byte[] firmwareData = null;

	public FirmwareUpdater(SetupService controller, byte[] firmware)
	{
		this.controller = controller;

		// A null image records 18 at construction.
		if (firmware != null)
			firmwareData = firmware;
		else
			resultCode = 18;
	}

	private void reportFirmwareResult()
	{
		IrErrorCode code = controller.irBlaster.getLastStatus();
		switch (code)
		{
			case SUCCEEDED:
				resultCode = 0;
				break;
			case INCORRECTSEQNUMBER:
			case INVALIDIMAGE:
			case DECRYPTFAILED:
				resultCode = 18;
				break;
			case INVALIDCOMMAND:
				resultCode = 19;
				break;
			case BAD_FDRA:
				resultCode = 20;
				break;
			default:
				resultCode = 1;
		}
		controller.logger.info("Firmware result: " + code.toString() + " - " + resultCode);
	}

	private volatile boolean running = false;
	/**
	 * running is volatile, so the worker thread sees the change; the loop stops before the next
	 * packet, and the packet already in progress still completes.
	 */
	public void cancel()
	{
		running = false;
	}

	public void run()
	{
		long startTime;

		try
		{
			running = true;
			controller.logger.info("Start updating firmware");
			controller.startTimeout();
			startTime = System.currentTimeMillis();

			resultCode = 0;
			int len = firmwareData.length;
			// big endian
			int packetCount = firmwareData[0] * 256 + (firmwareData[1] & 0xFF);
			controller.logger.info("----- firmware packets : " + packetCount);
			// The data after the header must hold every packet. For example, 2 packets need len >=
			// 2*531+2 = 1064. Extra trailing bytes are accepted.
			if (packetCount <= 0 || packetCount * 531 > len - 2)
			{
				resultCode = 18;
				return;
			}
			byte[] header = new byte[2];
			header[0] = firmwareData[0];
			header[1] = firmwareData[1];
			// The start packet carries only the two header bytes, before any data packet.
			// A reply counts only when its status is SUCCEEDED; any other status ends the update
			// and is mapped by reportFirmwareResult.
			boolean startOK = controller.irBlaster.startSecureFlashLoad(header)
					&& controller.irBlaster.getLastStatus() == IrErrorCode.SUCCEEDED;
			if (!startOK)
			{
				reportFirmwareResult();
				controller.logger.error("----- firmware start packet: failed");
				return;
			}
			int packetIndex = 0;
			while ((packetIndex < packetCount) && running)
			{
				byte[] data = new byte[531];
				// Packet i starts at i*531+2, so packet 0 starts at offset 2 and packet 1 at
				// offset 533.
				System.arraycopy(firmwareData, packetIndex * 531 + 2, data, 0, 531);
				boolean dataOK = controller.irBlaster.continueSecureFlashLoad(data, packetIndex)
						&& controller.irBlaster.getLastStatus() == IrErrorCode.SUCCEEDED;
				if (dataOK)
				{
					// Integer division: with 258 packets, the first packet reports 100/258 = 0 and
					// the last reports 100.
					int percent = (packetIndex + 1) * 100 / packetCount;
					controller.notifyFirmwareProgress(percent);
				}
				else
				{
					reportFirmwareResult();
					return;
				}
				packetIndex++;
				Thread.sleep(5);
			}

			// If cancel ended the loop, this block is skipped and the finish notice carries the 0
			// set at the start.
			if (running)
			{
				controller.logger.info("Firmware update completed: " + (System.currentTimeMillis() - startTime));
				reportFirmwareResult();
				String oldVersion = controller.irBlaster.getVersionString();
				// a 250 ms wait before the running version is read
				Thread.sleep(250);
				String newVersion = controller.irBlaster.getBlasterVersion();
				controller.logger.info("Firmware updated: " + oldVersion + " -> " + newVersion);
			}
		}
		catch (Exception e)
		{
			controller.logger.error("Firmware update: " + e.toString());
			// Any exception, including an interruption during sleep, maps to 1.
			resultCode = 1;
		}
		finally
		{
			// The finally block runs on every exit path, including the early returns above.
			controller.notifyFirmwareFinished(resultCode);
			controller.firmwareThread = null;
		}
	}
}
