/*
 * Routes log calls to android.util.Log under one tag. Each public method fixes a LogLevel and
 * passes a finished message to write(). write() drops the message below the threshold and maps the
 * level to an Android priority. The pattern overloads first fill {0}-style placeholders with
 * MessageFormat.
 */
package com.elvora.logging;

import android.content.Context;
import android.util.Log;

import java.text.MessageFormat;

/**
 * App-wide logger on top of android.util.Log. init() creates the single instance; getInstance()
 * returns null before that.
 */
public class Logger {

	private static final String TAG = "Elvora.QuicksetSDK";

	private static Logger instance = null;

	/**
	 * Threshold: DEBUG and later levels are written; DEVELOPER and VERBOSE are dropped.
	 */
	private LogLevel level = LogLevel.DEBUG;

	private Logger() {
	}

	/**
	 * Synchronized, so concurrent first calls still create one instance; later calls return it
	 * unchanged.
	 */
	public static synchronized Logger init(Context context) {
		if (instance == null)
			instance = new Logger();
		return instance;
	}

	public static Logger getInstance() {
		return instance;
	}

	public LogLevel getLevel() {
		return level;
	}

	public boolean isEnabled(LogLevel check) {
		// Compares enum positions: with DEBUG as the level, isEnabled(INFO) is true and
		// isEnabled(VERBOSE) is false.
		return check.ordinal() >= level.ordinal();
	}

	private void write(LogLevel at, String msg, Throwable t) {
		if (!isEnabled(at))
			return;
		int priority;
		// android.util.Log has no DEVELOPER or NOTICE priority, so these share VERBOSE and INFO.
		switch (at) {
		case DEVELOPER:
		case VERBOSE:
			priority = Log.VERBOSE;
			break;
		case DEBUG:
			priority = Log.DEBUG;
			break;
		case INFO:
		case NOTICE:
			priority = Log.INFO;
			break;
		case WARN:
			priority = Log.WARN;
			break;
		default:
			priority = Log.ERROR;
		}
		Log.println(priority, TAG, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
	}

	private static String format(String pattern, Object... args) {
		try {
			return MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	public void verbose(String msg) { write(LogLevel.VERBOSE, msg, null); }

	public void verbose(String pattern, Object... args) { write(LogLevel.VERBOSE, format(pattern, args), null); }

	public void debug(String msg) { write(LogLevel.DEBUG, msg, null); }

	/**
	 * t must not be null; its toString is the message and its stack trace follows.
	 */
	public void debug(Throwable t) { write(LogLevel.DEBUG, t.toString(), t); }

	public void debug(String pattern, Object... args) { write(LogLevel.DEBUG, format(pattern, args), null); }

	public void info(String msg) { write(LogLevel.INFO, msg, null); }

	public void info(String pattern, Object... args) { write(LogLevel.INFO, format(pattern, args), null); }

	public void notice(String msg) { write(LogLevel.NOTICE, msg, null); }

	public void warn(String msg) { write(LogLevel.WARN, msg, null); }

	public void warn(String msg, Throwable t) { write(LogLevel.WARN, msg, t); }

	public void error(String msg) { write(LogLevel.ERROR, msg, null); }

	public void error(Throwable t) { write(LogLevel.ERROR, t.toString(), t); }

	public void error(String pattern, Object... args) { write(LogLevel.ERROR, format(pattern, args), null); }

	public void logException(Throwable t) { write(LogLevel.ERROR, "Exception: " + t, t); }

	/** android.util.Log writes through at once; nothing is buffered here. */
	public void flush() {
	}
}
