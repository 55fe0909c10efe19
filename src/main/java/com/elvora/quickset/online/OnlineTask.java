/*
 * Base thread for one online call: it holds the endpoint URL, the request parameters that
 * subclasses fill, and the completion flag.
 */
package com.elvora.quickset.online;

import java.util.HashMap;
import java.util.Map;

class OnlineTask extends Thread {
	protected String url = "";
	protected Map params = new HashMap();
	// set by OnlineService.markTaskDone when run() ends
	volatile boolean taskDone = false;

	public OnlineTask(String url) {
		this.url = url;
	}

}
