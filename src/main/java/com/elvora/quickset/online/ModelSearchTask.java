/*
 * Runs the ModelSearchEx call on its own thread with the region, brand, model text, fuzzy
 * threshold and paging values. The parsed reply is stored in response for
 * OnlineService.modelSearchAsync.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

class ModelSearchTask extends OnlineTask {
	
	public ModelSearchResponse response = null;
	
	public ModelSearchTask(String url, int region, String deviceTypes, String brand, String modelCode, int fuzzyThreshold, int pageIndex, int resultPageSize, String ueiRc) {
		super(url);
		try {
			params.put("region", region);
			params.put("deviceTypes", deviceTypes);
			params.put("brand", brand);
			params.put("model", modelCode);
			params.put("fuzzyThreshold", fuzzyThreshold);
			// Always asks the service to include each model's internal flag; callers have no way
			// to turn this off.
			params.put("provideIsInternal", true);
			
			params.put("resultPageIndex", pageIndex);
			params.put("resultPageSize", resultPageSize);
	    	params.put("ueiRc", ueiRc);
		} catch (Exception e) {
			OnlineClient.logError(e);
		}
	}
	
	@Override
	public void run() {
		try {
			OnlineClient onlineClient = new OnlineClient(url);
			String responseBody = onlineClient.invoke("ModelSearchEx", params);
			
			if (responseBody != null) {
				Gson gson = new Gson();
				
				response = gson.fromJson(responseBody, ModelSearchResponse.class);
			}
		} catch (Exception e) {
			OnlineClient.logError(e);
		} finally {
			// Marks completion even on failure, so the waiting caller returns promptly with a null
			// response.
			OnlineService.markTaskDone(this);
		}
	}
}
