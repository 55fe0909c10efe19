package com.elvora.quickset.online;

import java.util.HashMap;
import java.util.Map;

class OnlineTask extends Thread {
	protected String url = "";
	protected Map params = new HashMap();

	public OnlineTask(String url) {
		this.url = url;
	}

}
