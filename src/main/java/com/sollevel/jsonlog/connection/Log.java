/*
 * Static logging front for the connection flow that tags every entry with the current transaction
 * id. Plain level methods join their arguments and go through logger to com.sollevel.util.Log.log.
 * The int-flag overloads filter the joined text with Util.getLogFilteredString and pass the flags
 * on, while the diagnostic methods go to logTS instead. incrementCounter, which needs the context
 * from createInstance, sets the id. collectLog hands a status value and a clone of the accumulator
 * to JsonLogCollector under the connection category, then clears the id.
 */
package com.sollevel.jsonlog.connection;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Util;

public class Log {
	private static final String CATEGORY = "connection";
    /**
     * Starts as "" rather than null, so entries logged before the first incrementCounter carry an
     * empty id.
     */
    private static String mTransactionId = "";
    private static Context mContext;

    public static void v(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.VERBOSE, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void i(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.INFO, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void d(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.DEBUG, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void logDiagInfo(String tag, Object... msgs) {
        loggerTs(com.sollevel.util.Log.INFO, false, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }
    
    /**
     * Logs through the TS logger with the extended flag set.
     */
    public static void logDiagInfoEx(String tag, Object... msgs) {
        loggerTs(com.sollevel.util.Log.INFO, true, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void w(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.WARN, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void e(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.ERROR, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void a(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.ASSERT, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void s(String tag, Object... msgs) {
        // Uses the SUPPRESS level constant; whether anything is written is decided inside
        // com.sollevel.util.Log.
        logger(com.sollevel.util.Log.SUPPRESS, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void ui(String tag, Object msgs) {
        logger(com.sollevel.util.Log.INFO, tag, "<UI> " + com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void v(int flags, String tag, Object... msgs) {
	        // Filters the joined message with the flags, then passes the same flags to the logger
	        // alongside the filtered text.
	        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
	        com.sollevel.util.Log.log(com.sollevel.util.Log.VERBOSE, tag, mTransactionId, inputMsg, flags);
	}

	public static void i(int flags, String tag, Object... msgs) {
        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
        com.sollevel.util.Log.log(com.sollevel.util.Log.INFO, tag, mTransactionId, inputMsg, flags);
    }

    public static void d(int flags, String tag, Object... msgs) {
        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
        com.sollevel.util.Log.log(com.sollevel.util.Log.DEBUG, tag, mTransactionId, inputMsg, flags);
    }
    
    public static void e(int flags, String tag, Object... msgs) {
        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
        com.sollevel.util.Log.log(com.sollevel.util.Log.ERROR, tag, mTransactionId, inputMsg, flags);
    }
    
    public static void logDiagInfo(int flags, String tag, Object... msgs) {
        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
        // Passes false as the second logTS argument; logDiagInfoEx is identical apart from passing
        // true.
        com.sollevel.util.Log.logTS(com.sollevel.util.Log.INFO, false, tag, mTransactionId, inputMsg, flags);
    }
    
    /**
     * Logs through the TS logger with the extended flag set.
     */
    public static void logDiagInfoEx(int flags, String tag, Object... msgs) {
        String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), flags);
        com.sollevel.util.Log.logTS(com.sollevel.util.Log.INFO, true, tag, mTransactionId, inputMsg, flags);
    }

    private static void logger(int level, String tag, Object... msgs) {
		// The public callers already pass one joined string, so this joins a single-element array
		// once more before logging.
		String inputMsg = com.sollevel.util.Log.getConcatenatedString(msgs);
        com.sollevel.util.Log.log(level, tag, mTransactionId, inputMsg);
    }
    
    /**
     * Logs through the TS logger.
     */
    private static void loggerTs(int level, boolean inducingBug, String tag, Object... msgs) {
		String inputMsg = com.sollevel.util.Log.getConcatenatedString(msgs);
        com.sollevel.util.Log.logTS(level, inducingBug, tag, mTransactionId, inputMsg);
    }

    public static void createInstance(Context context) {
        mContext = context;
    }

    /**
     * Call this method to increment the counter and create the transaction id.
     * @return always 0
     */
	public synchronized static int incrementCounter() {
		// Example: a stored counter of 2 becomes 3, is written back, and the id becomes the
		// connection flow name followed by 3.
		int counter = ApplicationPrefs.getInstance(mContext).getConnectionLogCounter() + 1;
		ApplicationPrefs.getInstance(mContext).addConnectionLogCounter(counter);
        mTransactionId = JsonLogConstants.TransactionFlow.CONNECTION.toString() + counter;
        return 0;
    }

    public static String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Resets the transaction id.
     */
    public static void resetTransactionId() {
        mTransactionId = "";
    }
    
    public static void collectLog(String key, String value, OMAccumulator omAccumulator, EnumConnectionStatus status, int statusCode) {
    	Log.i("ConnectionLog", String.format("SQM ConnectionStatusCode=%s", statusCode));
    	
    	// Only LOGIN_FAILED and LOGIN_SUCCESS end the flow. Any other status, null included,
    	// leaves endFlow false.
    	boolean endFlow = status == EnumConnectionStatus.LOGIN_FAILED || status == EnumConnectionStatus.LOGIN_SUCCESS;
    	
		// omAccumulator must be non-null, because clone() is called on it here.
		JsonLogCollector.getInstance(mContext).collectLogs(CATEGORY,
				Log.getTransactionId(), key, value, null,
				omAccumulator.clone(), endFlow, true);
    	// Cleared after the handoff, so the next flow needs incrementCounter before its entries
    	// get an id.
    	Log.resetTransactionId();
    }

    public static void flush() {
        com.sollevel.util.Log.flush();
    }
}
