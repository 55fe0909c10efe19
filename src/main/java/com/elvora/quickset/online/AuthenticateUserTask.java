/*
 * Runs the AuthenticateUser call on its own thread. The constructor fills the request parameters,
 * run() posts them and parses the JSON reply into response, and the finally step sets the done
 * flag that OnlineService waits on.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

class AuthenticateUserTask extends OnlineTask {

	public AuthenticateUserResponse response = null;

    public AuthenticateUserTask(String url, String oemId, String oemUserId) {
		super(url);
		params.put("oemId", oemId);
		params.put("userId", oemUserId);
	}
    
    @Override
    public void run() {

        try {
        	OnlineClient onlineClient = new OnlineClient(url);
            String responseBody = onlineClient.invoke("AuthenticateUser", params);
            if (responseBody != null) {
                Gson gson = new Gson();
                response = gson.fromJson(responseBody, AuthenticateUserResponse.class);
            }

        } catch (Exception e) {
            OnlineClient.logError(e);
        } finally {
        	OnlineService.markTaskDone(this);
        }
    }

}
