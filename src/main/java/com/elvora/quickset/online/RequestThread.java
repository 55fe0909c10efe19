/*
 * Performs one JSON POST on its own thread and exposes the reply body plus a busy or idle state
 * that OnlineClient polls. run() copies the parameter map into a JSONObject and posts it to the
 * base URL plus the method name through the client it was given. It stores the body and only then
 * switches to idle.
 */
package com.elvora.quickset.online;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestThread extends Thread {
    public static final int STATE_IDLE = 0;
    public static final int STATE_BUSY = 1;

    /**
     * Starts as busy rather than idle. Otherwise a poller that checks before run() begins would
     * mistake the not-yet-started thread for a finished one.
     */
    private int state = STATE_BUSY;
	private DefaultHttpClient httpClient = null;
	private String responseBody = null;
	private HttpResponse httpResponse = null;
	private HttpPost httpPost = null;
	private String baseUrl;
	
	public RequestThread(DefaultHttpClient httpClient, String baseUrl, String methodName, Map params) {
		this.httpClient = httpClient;
		this.baseUrl = baseUrl;
		this.path = methodName;
		this.params = params;
	}
	
    /**
     * Return the state of the thread
     */
    final synchronized int getCurrentState()
    {
        return state;
    }

    /**
     * Both state accessors are synchronized, and responseBody is written before the idle state is
     * set. A reader that sees idle therefore also sees the stored body.
     */
    private synchronized void setCurrentState(int value)
    {
        this.state = value;
    }

	public String path = null;
	public Map params = null;

    
	private void post(String methodName, String jsonData, String contentType) {
		responseBody = null;
		// The URL is the base URL, a slash, then the method name. A base URL that already ends in
		// a slash gives a doubled slash.
		httpPost = new HttpPost(baseUrl + "/" + methodName);
		httpResponse = null;
		try {
			StringEntity body = new StringEntity(jsonData, HTTP.UTF_8);

			body.setContentType(contentType + ";charset=UTF-8");
			body.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,contentType + ";charset=UTF-8"));
			httpPost.setEntity(body);
			
			// Request is created, now attempt to post and get a response
			httpResponse = httpClient.execute(httpPost);
			OnlineClient.logMessage("POST /" + methodName + ": " + body.toString());
			if (httpResponse != null) {
                // Reads the body whatever the status code, so an error page is handed to the
                // caller as if it were a normal reply.
                responseBody = EntityUtils.toString(httpResponse.getEntity());
                OnlineClient.logMessage("Response for /" + methodName + ": " + httpResponse.getStatusLine().getStatusCode() + " - " + httpResponse.getStatusLine().getReasonPhrase());
			} else {
                OnlineClient.logMessage("Response for /" + methodName + ": null");
			}			
		} catch (Exception e) {
			OnlineClient.logError(e);
		}
	}	

	public String getResponseBody() {
		return responseBody;
	}
	
	@Override
	public void run() {
		setCurrentState(RequestThread.STATE_BUSY);
		
		try {
			JSONObject paramsJsonObject = new JSONObject();
			for (Iterator<Map.Entry<String, Object>> paramIt = ((Set<Map.Entry<String, Object>>) params.entrySet()).iterator(); paramIt.hasNext(); ) {
				Map.Entry<String, Object> entry = paramIt.next();
				try {
					// A null value removes the key, so null arguments are left out of the JSON
					// body. A failing entry is logged and skipped, and the other entries are still
					// sent.
					paramsJsonObject.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					OnlineClient.logError(e);
				}
			}
			post(path, paramsJsonObject.toString(), "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Reached after any caught exception in building or posting, so pollers are released even
		// when the request fails.
		setCurrentState(STATE_IDLE);
	}
}
