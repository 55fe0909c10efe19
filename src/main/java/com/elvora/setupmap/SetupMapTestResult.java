package com.elvora.setupmap;

/**
 * One step of a setup map: the codeset to load, the key to send with it, and where the search
 * stands. Made by SetupCandidate.getTestResult and reportResult.
 */
public class SetupMapTestResult {

	/** Codeset whose key is sent in this test, e.g. "T0001"; "" when there is nothing to test. */
	public String keyCode = "";
	/** Name of the key to send, as the key label table names it, e.g. "power"; "" when none. */
	public String functionName = "";
	/** Readable summary of the step. */
	public String description = "";
	/** Position of the best candidate in SetupCandidate.getKeys(), -1 when there is none. */
	public int bestMatchIndex = -1;
	/** Position of the best candidate in SetupCandidate.getCandidates(), -1 when there is none. */
	public int index = -1;
	/** State of the setup map after this step. */
	public SetupCandidate.Status status = SetupCandidate.Status.Invalid;
	/** Best candidate codeset, "" when there is none. */
	public String bestCode = "";
}
