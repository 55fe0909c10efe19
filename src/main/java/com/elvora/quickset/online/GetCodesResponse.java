/*
 * Plain holder: codes covers one page, while resultTotal counts every match.
 */
package com.elvora.quickset.online;

/**
 * Answer of GetCodes: result code, number of matching codesets and the codeset ids of the
 * requested page.
 */
public class GetCodesResponse {
	public int GetCodesResponseResult;
	public int resultTotal;
	public String[] codes;
}
