/*
 * Plain holder; picks must be Base64-decoded to get the codeset bytes.
 */
package com.elvora.quickset.online;

/**
 * Answer of GetPicks: result code and the codeset binary as Base64 text.
 */
public class GetPicksResponse {
	public int GetPicksResult;
	public String picks;
}
