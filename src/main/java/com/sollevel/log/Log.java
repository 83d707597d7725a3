package com.sollevel.log;

/**
 * Logs to an SLF4J logger and, when enabled, to the connection log as well.
 * Instances are obtained through {@link Logger#getLog(String, boolean)}.
 */
public class Log {
	
	/**
	 * Handle to Logger
	 */
	private final org.slf4j.Logger mLogger;
	/**
	 * When set, messages are also written to the connection log.
	 */
	private final boolean mLogToSelf;
	
	/**
	 * Creates a Log wrapping the given logger.
	 * @param logToSelf  also write messages to the connection log
	 * */
	public Log(org.slf4j.Logger logger, boolean logToSelf) {
		mLogger = logger;
		mLogToSelf = logToSelf;
	}
	
	/**
	 * Null entries are skipped and each kept entry is followed by one space, so ("a", null, "b")
	 * gives "a b ". A null or empty array gives "".
	 */
	private String getConcatenatedString(Object... msgs) {
		StringBuilder sb = new StringBuilder();
		if (msgs != null) {
			for (Object msg : msgs) {
				if (msg != null) {
					sb.append(msg).append(" ");
				}
			}
		}
		return sb.toString();
	}
	
	public void i(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		// SLF4J receives only the message. The tag is used only by the connection log.
		mLogger.info(msg);
		if(mLogToSelf) {
			// The raw msgs array is forwarded, not the joined string; the connection log joins it
			// itself.
			com.sollevel.jsonlog.connection.Log.i(tag, msgs);
		}
	}
		
	public void v(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.trace(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.v(tag, msgs);
		}
	}
	
	public void d(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.debug(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.d(tag, msgs);
		}
	}
	
	public void e(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.error(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.e(tag, msgs);
		}
	}

	public void w(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.warn(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.w(tag, msgs);
		}
	}
	
	public void a(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		// The a level maps to SLF4J error, while the connection log receives its own a level.
		mLogger.error(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.a(tag, msgs);
		}
	}

	/**
	 * Logs at debug level and forwards to the connection log's {@code s} level.
	 */
	public void s(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.debug(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.s(tag, msgs);
		}
	}
	
	/**
	 * Logs user interactions, prefixed with "<UI> ".
	 */
	public void ui(String tag, Object... msgs) {
		String msg = getConcatenatedString(msgs);
		// The "<UI> " prefix is added here for SLF4J. The connection log's ui adds its own prefix.
		mLogger.info("<UI> " + msg);
		if(mLogToSelf) {
			// The connection log's ui takes a single Object, so the joined message string is passed
			// as one object.
			com.sollevel.jsonlog.connection.Log.ui(tag, msg);
        }
	}
	
    /**
     * Logs diagnostic info.
     */
	public void logDiagInfo(String tag, Object... msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.debug(msg);
		if (mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.logDiagInfo(tag, msgs);
		}
	}
	
	/**
     * Logs diagnostic info with the extended flag set.
     */
	public void logDiagInfoEx(String tag , Object...msgs) {
		String msg = getConcatenatedString(msgs);
		mLogger.debug(msg);
		if(mLogToSelf) {
			com.sollevel.jsonlog.connection.Log.logDiagInfoEx(tag, msgs);
		}
	}
	
	/**
	 * level affects only the connection-log side. SLF4J always gets debug here.
	 */
	public void logEx(int level, String tag, Object... objs){
		String msg = getConcatenatedString(objs);
		mLogger.debug(msg);
		if(mLogToSelf) {
			com.sollevel.util.Log.logEx(level, tag, objs);
				
		}
	}
}
