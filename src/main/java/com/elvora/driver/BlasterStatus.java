package com.elvora.driver;

/**
 * Contains the enumerated status information returned by the Blaster
 * which indicates the success or failure or reason for failure of an operation.
 */
public enum BlasterStatus {
	/**
	 * Operation failed for unknown reason.
	 */
	UNKOWN_ERROR, 
	/**
	 *  Operation completed successfully.
	 */
	SUCCEEDED,
	/**
	 * The key script used was invalid. 
	 */
	INVALID_KEY_SCRIPT,
	/**
	 * The attempt to learn an IR code was aborted.
	 */
	LEARNING_ABORT,
	/**
	 * Blaster failed to write to its memory.
	 */
	BAD_MEMORY,
	/**
	 * The Blaster has run out of internal memory.
	 */
	OUT_OF_MEMORY,
	/**
	 * An IR learn attempt did not complete.
	 */
	LEARNING_ERROR_TIMEOUT,
	/**
	 * A data packet sent to the Blaster was rejected as invalid.
	 */
	INVALID_DATA_PACKET_FORMAT,
	/**
	 * The Blaster reported a low supply voltage.
	 */
	LOW_VOLTAGE,
	/**
	 * The learned code id is invalid.
	 */
	INVALID_LEARNCODEID,
	/**
	 * Each status from here on is produced from the IrErrorCode of the same name.
	 */
	INCORRECTSEQNUMBER,
	INVALIDIMAGE,
	DECRYPTFAILED,
	INVALIDCOMMAND,
	IRLEARNINGREADY,
	/**
	 * Also returned for any error code that has no status of its own, including unlisted ones.
	 */
	UNDEFINEDERROR
}
