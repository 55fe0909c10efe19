/*
 * Maps numeric result codes to English texts through a single switch. Codes with no constant here,
 * such as 5, 7, 8, 18 to 21, 24 or any negative value, fall to "Unknown result code".
 */
package com.elvora.control;

/**
 * Texts of the result codes the setup service reports as its last status.
 */
public class ResultCodes {

	public static final int OK = 0;
	public static final int FAILED = 1;
	public static final int NOT_FOUND = 2;
	public static final int NOT_SUPPORTED = 3;
	public static final int FIRMWARE_UPDATE_RUNNING = 4;
	/**
	 * The numbering has gaps: 5, 7 and 8 have no constant, so getMessage reports them as unknown.
	 */
	public static final int INVALID_SESSION = 6;
	public static final int NOT_READY = 9;
	public static final int INVALID_KEY = 10;
	public static final int SERVICE_NOT_STARTED = 11;
	public static final int LEARNING_FAILED = 12;
	public static final int LEARNING_TIMEOUT = 13;
	public static final int LEARNING_ABORTED = 14;
	public static final int LEARNED_FUNCTIONS_FULL = 15;
	public static final int BLASTER_BUSY_OR_LOCKED = 16;
	public static final int FIRMWARE_UPDATE_IN_PROGRESS = 17;
	public static final int ONLINE_REGISTRATION_ERROR = 22;
	public static final int ONLINE_SERVICE_UNAVAILABLE = 23;
	public static final int ONLINE_ACCESS_DENIED = 25;
	public static final int ONLINE_PARAMETER_ERROR = 26;
	public static final int ONLINE_QUOTA_REACHED = 27;

	/**
	 * Adding a code needs both a constant and a case; a constant without a case still gets the
	 * default text. The method never returns null.
	 */
	public static String getMessage(int code) {
		switch (code) {
		case OK:
			return "Success";
		case FAILED:
			return "Failed";
		case NOT_FOUND:
			return "Not found";
		case NOT_SUPPORTED:
			return "Not supported";
		// Distinct from FIRMWARE_UPDATE_IN_PROGRESS (17), which has its own text, so the two codes
		// must not be merged when reading statuses.
		case FIRMWARE_UPDATE_RUNNING:
			return "Blaster firmware update is running";
		case INVALID_SESSION:
			return "Invalid session";
		case NOT_READY:
			return "Services are not ready";
		case INVALID_KEY:
			return "Invalid key or parameter";
		case SERVICE_NOT_STARTED:
			return "Quickset service is not started";
		case LEARNING_FAILED:
			return "IR learning failed";
		case LEARNING_TIMEOUT:
			return "IR learning timed out";
		case LEARNING_ABORTED:
			return "IR learning aborted";
		case LEARNED_FUNCTIONS_FULL:
			return "Device has reached the maximum of learned functions";
		case BLASTER_BUSY_OR_LOCKED:
			return "IR blaster is busy or locked";
		case FIRMWARE_UPDATE_IN_PROGRESS:
			return "Firmware update is already in progress";
		case ONLINE_REGISTRATION_ERROR:
			return "Online registration or project error";
		case ONLINE_SERVICE_UNAVAILABLE:
			return "Online service is not available";
		case ONLINE_ACCESS_DENIED:
			return "Online access denied";
		case ONLINE_PARAMETER_ERROR:
			return "Online parameter or configuration error";
		case ONLINE_QUOTA_REACHED:
			return "Online quota limit reached";
		// Any value without a case lands here, for example 5 or 28.
		default:
			return "Unknown result code";
		}
	}
}
