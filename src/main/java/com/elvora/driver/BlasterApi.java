package com.elvora.driver;

/**
 * Listener of a transport (IrTransport.addListener/removeListener): the transport calls
 * onDataAvailable whenever a reply from the blaster is ready, and the driver then fetches it with
 * IrTransport.read().
 */
public interface BlasterApi {
	/**
	 * @param source the transport that holds the data
	 */
	void onDataAvailable(Object source);
}
