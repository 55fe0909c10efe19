/*
 * Sends one named method call as a JSON POST to the base URL and returns the raw reply body, or
 * null on any failure. Each instance builds its own HTTP client with a single-connection manager.
 * invoke and invokeWithTimeout hand the client, URL, method name and parameters to a
 * RequestThread, then poll its state from the calling thread until it reports idle. The static
 * helpers log through the shared Logger and turn objects into a JSONObject via Gson.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;
import com.elvora.logging.Logger;

import java.util.Map;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineClient {
	
	private DefaultHttpClient httpClient = null;
	private String baseUrl;
	
	/**
	 * Registers plain HTTP on port 80 and TLS on port 443, each with a 30-second connect timeout
	 * and a 30-second read timeout. If setup throws, the error is logged and httpClient stays
	 * null.
	 */
	public OnlineClient(String url) {
        // sets up parameters
        try {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			final SSLSocketFactory sslSocketFactory;
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			
			// Timeout in milliseconds until a connection is established.  30 seconds.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			// Timeout in milliseconds for waiting for data 30 seconds
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			
			ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm,params);
			baseUrl = url;
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.getInstance().logException(e);
		}
	}
	
    /**
     * Serializes the object with Gson and reparses the text with org.json. Returns null if that
     * parse throws.
     */
    public static JSONObject toJsonObject(Object object) {
		JSONObject jsonObject = null;
		try {
			Gson gson = new Gson(); 
			jsonObject = new JSONObject(gson.toJson(object));
		} catch (JSONException e) {
			logError(e);
		}
		return jsonObject;
	}
	
	public static void logMessage(String message) {
		Logger.getInstance().debug(message);
	}
	
	public static void logError(Throwable e) {
		e.printStackTrace();
	    Logger.getInstance().debug(e.toString());
	}

    /**
     * Has no deadline of its own: it polls every 100 ms until the request thread goes idle, so
     * only the client's connect and read timeouts end a stalled call. Any error gives null.
     */
    public String invoke(String methodName, Map params) {
        String responseBody = null;
        try {
            RequestThread requestThread = new RequestThread(httpClient, baseUrl, methodName, params);
            requestThread.start();
            while (requestThread.getCurrentState() != RequestThread.STATE_IDLE) {
                Thread.sleep(100);
            }
            responseBody = requestThread.getResponseBody();            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    public String invokeWithTimeout(String methodName, Map params, int timeout) {
        String responseBody = null;
        try {
            RequestThread requestThread = new RequestThread(httpClient, baseUrl, methodName, params);
            // The clock starts just before the thread does, so the timeout covers the whole
            // request. Example: with timeout 10000 and a poll every 50 ms, the loop gives up once
            // 10000 ms have passed.
            long startTime = System.currentTimeMillis();
            requestThread.start();
            boolean bTimedOut = false;
            while (requestThread.getCurrentState() != RequestThread.STATE_IDLE) {
            	long currTime = System.currentTimeMillis();
            	
            	if (currTime - startTime >= timeout) { 
            		bTimedOut = true;
            		break;
            	}
            	Thread.sleep(50);
            }
            // A request that finished between the last poll and this check still returns its body.
            // Otherwise the timed-out thread keeps running and its result is dropped.
            if (bTimedOut && requestThread.getCurrentState() != RequestThread.STATE_IDLE) {
            	Logger.getInstance().info("Online access timedout!");
            }
            else
            	responseBody = requestThread.getResponseBody();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().error("webInvoke: " + e.toString());
        }
        return responseBody;
    }
    
}
