/*
 * Logger compares ordinals, so each level enables itself and every level after it.
 */
package com.elvora.logging;

/**
 * Log levels, most verbose first. DEVELOPER also turns on developer-only behaviour in the callers.
 */
public enum LogLevel {
	DEVELOPER, VERBOSE, DEBUG, INFO, NOTICE, WARN, ERROR
}
