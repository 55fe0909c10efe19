package com.elvora.driver;

/**
 * Kind of link a transport uses to reach the blaster (IrTransport.getConnectionType()).
 */
public enum CodesetManager {
	/** serial port (UART) */
	Serial
}
