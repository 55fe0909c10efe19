/*
 * Posts a report to the SubmitReport method on the calling thread, with its type, version, ids and
 * data text, and with no task or wait limit. The reply is parsed into a SubmitReportResponse, or
 * null is returned if the call or the parsing throws.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ReportSubmitter {

	public static SubmitReportResponse submitReport(String url, String reportType, int reportVersion, String reportId, String blasterId, String reportData, String ueiRc) {
		OnlineClient onlineClient = new OnlineClient(url);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ueiRc", ueiRc);
		params.put("reportType", reportType);
		params.put("reportVersion", reportVersion);
		params.put("reportId", reportId);
		params.put("blasterId", blasterId);
		params.put("data", reportData);
		
		SubmitReportResponse submitReportResponse = null;
		try {
			String responseBody = onlineClient.invoke("SubmitReport", params);
			submitReportResponse = (new Gson()).fromJson(responseBody, SubmitReportResponse.class);
		} catch (Exception e) {
			OnlineClient.logError(e);
		}

		return submitReportResponse;
	}

}
