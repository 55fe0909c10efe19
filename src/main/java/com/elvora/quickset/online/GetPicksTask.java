/*
 * Requests picks for the given codes on its own thread, with a shorter request deadline than the
 * other tasks, and stores the parsed reply in response.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

class GetPicksTask extends OnlineTask {

    public GetPicksResponse response = null;

    public GetPicksTask(String url, String model, String codes, String ueiRc) {
    	super(url);
    	try {
    		// The model argument is sent under the key deviceType.
    		params.put("deviceType", model);
    		params.put("code", codes);
    		params.put("ueiRc", ueiRc);
    	} catch (Exception e) {
    		OnlineClient.logError(e);
    	}
    }

    @Override
    public void run() {
        try {
        	// Ten seconds is below the 30-second limit in OnlineService.waitForTask. A slow reply
        	// therefore ends here with a null body rather than outlasting the caller's wait.
        	int timeout = 10 * 1000; // 10 seconds
            OnlineClient onlineClient = new OnlineClient(url);
            String responseBody = onlineClient.invokeWithTimeout("GetPicks", params, timeout);

            if (responseBody != null) {
            	Gson gson = new Gson();
                response = gson.fromJson(responseBody, GetPicksResponse.class);
            }
        } catch (Exception e) {
            OnlineClient.logError(e);
        } finally {
        	OnlineService.markTaskDone(this);
        }
    }

}
