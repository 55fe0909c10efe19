/*
 * Runs the CreateUser call on its own thread, stores the parsed reply in response, and always
 * marks itself done so that OnlineService.createUser stops waiting.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;
import com.elvora.logging.Logger;

class CreateUserTask extends OnlineTask {

	public CreateUserResponse response = null;

    public CreateUserTask(String url, String oemId, String productId, String oemUserId) {
    	super(url);
    	try {
    		params.put("oemId", oemId);
    		params.put("productId", productId);
    		params.put("userId", oemUserId);
    		// Logs every value passed in, including the URL, at debug level before the request
    		// runs.
    		Logger.getInstance().debug(String.format("URL=%s, OEM ID=%s, Pord ID=%s, User Id =%s", url, oemId, productId, oemUserId));
    	} catch (Exception e) {
    		OnlineClient.logError(e);
    	}
    }

    @Override
    public void run() {
    		try {
    			OnlineClient onlineClient = new OnlineClient(url);
    			String responseBody = onlineClient.invoke("CreateUser", params);
                if (responseBody != null) {
                    Gson gson = new Gson();
                    // Stays null when the call returns no body, and the caller then gets null.
                    response = gson.fromJson(responseBody, CreateUserResponse.class);
                }

    		} catch (Exception e) {
    			OnlineClient.logError(e);
    		} finally {
    			OnlineService.markTaskDone(this);
    		}
    	}

}
