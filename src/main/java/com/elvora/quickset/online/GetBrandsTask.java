/*
 * Fetches one page of brands on its own thread. The constructor chooses between a plain endpoint
 * and a prefix-filtered one, and the parsed page is published through response.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

class GetBrandsTask extends OnlineTask {
	
	public GetBrandsResponse response = null;
	private String endpoint = "GetBrands";

	public GetBrandsTask(String url, int region, String deviceTypes, String brandsStartWith, int pageBase1, int pageSize, String ueiRc) {
		super(url);
		try {
	    	params.put("ueiRc", ueiRc);
			params.put("region", region);
			params.put("deviceTypes", deviceTypes);
			// A prefix of two or more characters, such as "So", switches the call to GetBrandsLike
			// and sends the prefix. A one-character or null prefix stays on GetBrands and the
			// prefix is not sent.
			if (brandsStartWith != null && brandsStartWith.length() >= 2) {
				endpoint = "GetBrandsLike";
				params.put("brandsStartWith", brandsStartWith);
			}
			params.put("resultPageIndex", pageBase1);
			params.put("resultPageSize", pageSize);
		} catch (Exception e) {
			OnlineClient.logError(e);
		}
	}

	@Override
	public void run() {
		try {
			OnlineClient onlineClient = new OnlineClient(url);
			String responseBody = onlineClient.invoke(endpoint, params);
			
			if (responseBody != null) {
				Gson gson = new Gson();
				
				response = gson.fromJson(responseBody, GetBrandsResponse.class);
			}

		} catch (Exception e) {
			OnlineClient.logError(e);
		} finally {
			OnlineService.markTaskDone(this);
		}
	}
}
