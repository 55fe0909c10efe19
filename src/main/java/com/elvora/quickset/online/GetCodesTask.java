/*
 * Fetches one page of codes for a brand and its device types on its own thread. The exclusion list
 * and paging values are forwarded unchanged, and the parsed page is left in response.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

class GetCodesTask extends OnlineTask {

	public GetCodesResponse response = null;
	
	public GetCodesTask(String url, int region, String deviceTypes, String brand, String codesToExclude, int pageIndex, int resultPageSize, String ueiRc) {

		super(url);
		try {
	    	params.put("ueiRc", ueiRc);
			params.put("region", region);
			params.put("deviceTypes", deviceTypes);
			params.put("brand", brand);
			params.put("codesToExclude", codesToExclude);
			params.put("resultPageIndex", pageIndex);
			params.put("resultPageSize", resultPageSize);
		} catch (Exception e) {
			OnlineClient.logError(e);
		}
	}
	
	@Override
	public void run() {
		try {
			OnlineClient onlineClient = new OnlineClient(url);
			String responseBody = onlineClient.invoke("GetCodes", params);
			if (responseBody != null) {
				Gson gson = new Gson();
				
				response = gson.fromJson(responseBody, GetCodesResponse.class);
			}
		
		} catch (Exception e) {
			OnlineClient.logError(e);
		} finally {
			// Runs on success and on failure alike, so waitForTask sees completion even when
			// response stayed null.
			OnlineService.markTaskDone(this);
		}
	}
}
