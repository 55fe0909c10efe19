/*
 * Offers blocking entry points for the online calls. Most of them build an OnlineTask, start it as
 * a thread, and wait in waitForTask until the task's volatile done flag is set in its finally step
 * or 30 seconds pass. They then read the task's response field. modelSearchWithMethod and
 * modelSearchByLoad instead call OnlineClient.invoke directly on the caller's thread. Every method
 * returns null rather than throwing when the call, the parsing or the wait fails.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;
import com.elvora.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OnlineService {
	
	private static final int TIMEOUT_MS = 30000;
	public static final int MAX_ATTEMPTS = 10;

	static final Lock lock = new ReentrantLock();
	
	/**
	 * Returns null if the wait reaches its 30-second limit, because the task's response is read
	 * whether or not the task has finished.
	 */
	public static AuthenticateUserResponse authenticateUser(String url, String oemId, String oemUserId) {
        AuthenticateUserResponse authenticateResponse = null;

			try {
	            AuthenticateUserTask authenticateRequest = new AuthenticateUserTask(url, oemId, oemUserId);
	            authenticateRequest.start();
				waitForTask(authenticateRequest);
				Logger.getInstance().info("Authentication done");
	            // The task assigns response before it sets the volatile done flag. Once the wait
	            // has seen the flag, this read therefore sees the parsed reply.
	            authenticateResponse = authenticateRequest.response;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return authenticateResponse;
	}

	public static CreateUserResponse createUser(String url, String oemId, String productId, String oemUserId) {
		CreateUserResponse createUserResponse = null;
				
			try {
	            CreateUserTask createUserRequest = new CreateUserTask(url, oemId, productId, oemUserId);
	            createUserRequest.start();
				waitForTask(createUserRequest);
				Logger.getInstance().info("Create User done");
	            createUserResponse = createUserRequest.response;
			} catch (Exception e) {
				e.printStackTrace();
			}
        return createUserResponse;
	}	
	
	public static GetBrandsResponse getBrands(String url, int region, String deviceTypes, String brandStartsWith, int pageIndex, int itemsPerPage, String ueiRc) {
        GetBrandsTask getBrandsRequest = new GetBrandsTask(url, region, deviceTypes, brandStartsWith, pageIndex, itemsPerPage, ueiRc);
        
        GetBrandsResponse getBrandsResponse = null;
			try {
		        getBrandsRequest.start();

		        waitForTask(getBrandsRequest);
		        getBrandsResponse = getBrandsRequest.response;
				Logger.getInstance().info("GetBrands done");
			} catch (Exception e) {	
				e.printStackTrace();
			}
		return getBrandsResponse;
	}

	public static GetCodesResponse getCodes(String url, int region, String deviceType, String brand, String codesToExclude, int pageIndex, int pageSize, String ueiRc) {
		GetCodesResponse getCodesResponse = null;
		
		try
		{
	        GetCodesTask getCodesRequest = new GetCodesTask(url, region, deviceType, brand, codesToExclude, pageIndex, pageSize, ueiRc);
	        getCodesRequest.start();
	        
	        waitForTask(getCodesRequest);
	        getCodesResponse = getCodesRequest.response;
	        Logger.getInstance().info("GetCodes done");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return getCodesResponse;
	}	

	/**
	 * The task's own 10-second request deadline falls inside the 30-second wait, so a slow reply
	 * returns null after about 10 seconds.
	 */
	public static GetPicksResponse getPicks(String url, String model, String codes, String ueiRc) {
        GetPicksResponse getPicksResponse = null;

			try {
	            GetPicksTask getPicksRequest = new GetPicksTask(url, model, codes, ueiRc);
                getPicksRequest.start();

	            waitForTask(getPicksRequest);
	            getPicksResponse = getPicksRequest.response;
				Logger.getInstance().info("GetPicks done");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return getPicksResponse;
	}	
	
	/**
	 * Runs on the calling thread with no task and no 30-second wait limit. It adds searchMethod
	 * and sortMethod to the model-search parameters, and maps startModelIndex and maxModelCount to
	 * the result page index and page size.
	 */
	public static ModelSearchResponse modelSearchWithMethod(String url, int region, String deviceTypes, String brand, String modelCode, int fuzzyThreshold, int startModelIndex, int maxModelCount, int searchMethod, int sortMethod, String ueiRc) {
		OnlineClient onlineClient = new OnlineClient(url);
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("region", region);
		params.put("deviceTypes", deviceTypes);
		params.put("brand", brand);
		params.put("model", modelCode);
		params.put("fuzzyThreshold", fuzzyThreshold);
		params.put("provideIsInternal", true);
		
        params.put("searchMethod", searchMethod);
		params.put("sortMethod", sortMethod);
		
		params.put("resultPageIndex", startModelIndex);
		params.put("resultPageSize", maxModelCount);
    	params.put("ueiRc", ueiRc);		
		
		ModelSearchResponse modelSearchResponse = null;
		try {
			String responseBody = onlineClient.invoke("ModelSearchWithMethod", params);
			if (responseBody != null) {
				Gson gson = new Gson();
				modelSearchResponse = gson.fromJson(responseBody, ModelSearchResponse.class);
			}
		} catch (Exception e) {
			OnlineClient.logError(e);
		}

		return modelSearchResponse;
	}	

	/**
	 * Runs the same search through ModelSearchTask and the ModelSearchEx method, so the caller is
	 * blocked for at most 30 seconds. Search and sort methods are not sent.
	 */
	public static ModelSearchResponse modelSearchAsync(String url, int region, String deviceTypes, String brand, String modelCode, int fuzzyThreshold, int startModelIndex, int maxModelCount, String ueiRc) {
        ModelSearchResponse modelSearchResponse = null;

		try
		{
            ModelSearchTask modelSearchRequest = new ModelSearchTask(url, region, deviceTypes, brand, modelCode, fuzzyThreshold, startModelIndex, maxModelCount, ueiRc);
            modelSearchRequest.start();
			
            waitForTask(modelSearchRequest);		       
            modelSearchResponse = modelSearchRequest.response;
			Logger.getInstance().info("ModelSearch done");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return modelSearchResponse;
	}	
	
	/**
	 * Works like modelSearchWithMethod but posts to ModelSearchByLoad and sends isInInternalLoad
	 * instead of provideIsInternal. The reply is parsed into a LoadSearchResult with ids, codes
	 * and names arrays.
	 */
	public static LoadSearchResult modelSearchByLoad(String url, int region, String deviceTypes, String brand, String modelCode, int fuzzyThreshold, int startModelIndex, int maxModelCount, int searchMethod, int sortMethod, boolean bInInternalLoad, String ueiRc) {
		OnlineClient onlineClient = new OnlineClient(url);
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("region", region);
		params.put("deviceTypes", deviceTypes);
		params.put("brand", brand);
		params.put("model", modelCode);
		params.put("fuzzyThreshold", fuzzyThreshold);
		
        params.put("searchMethod", searchMethod);
		params.put("sortMethod", sortMethod);
		
		params.put("isInInternalLoad", bInInternalLoad);
		params.put("resultPageIndex", startModelIndex);
		params.put("resultPageSize", maxModelCount);
    	params.put("ueiRc", ueiRc);
		
		LoadSearchResult loadSearchResult = null;
		try {
			String responseBody = onlineClient.invoke("ModelSearchByLoad", params);
			if (responseBody != null) {
				Gson gson = new Gson();
				loadSearchResult = gson.fromJson(responseBody, LoadSearchResult.class);
			}
		} catch (Exception e) {
			OnlineClient.logError(e);
		}

		return loadSearchResult;
	}	

	// each request waits on its own task, so a concurrent request's completion does not end the wait
	public static boolean waitForTask(OnlineTask task) {
		// Example: a task that finishes after 2.5 s ends the loop on the next 10 ms poll, and the
		// method returns true. A task still running after 30000 ms makes the loop break, and the
		// method returns false.
		long timerStart = System.currentTimeMillis();
		
		try {
			while (!task.taskDone) {
				long timerCurrent = System.currentTimeMillis();
                if (timerCurrent - timerStart >= TIMEOUT_MS)
                    break;
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException ex) {
					// Restores the interrupt flag so the caller can still see the interruption,
					// and stops waiting at once.
					Thread.currentThread().interrupt();
					break;
				}
			}
			Logger.getInstance().info("OnlineTask wait done");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Re-reads the volatile flag, so a task that finished just after the timeout check still
		// counts as done.
		return task.taskDone;
	}
	
	/**
	 * Called from each task's finally block, so the flag is set whether run() succeeded or threw.
	 * The volatile write also publishes the response field assigned before it.
	 */
	static void markTaskDone(OnlineTask task) {
			try {
				task.taskDone = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				Logger.getInstance().logException(e);
			}
	}
}
