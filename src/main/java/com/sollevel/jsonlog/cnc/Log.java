/*
 * Static logging front for the cnc flow. Each level method passes the current transaction id to
 * com.sollevel.util.Log, and the int-option overloads first filter the joined message with
 * Util.getLogFilteredString. incrementCounter needs the context set by createInstance; it persists
 * the next counter and forms the id from it. resetTransactionId clears the id to "".
 */
package com.sollevel.jsonlog.cnc;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Util;

public class Log {
    /**
     * Null until incrementCounter first runs, so log calls made before then carry a null id.
     */
    private static String mTransactionId;
    private static Context mContext;

    public static void i(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.INFO, tag, msgs);
    }

    public static void v(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.VERBOSE, tag, msgs);
    }

    public static void d(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.DEBUG, tag, msgs);
    }

    public static void w(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.WARN, tag, msgs);
    }

    public static void e(String tag, Object... msgs) {
        logger(com.sollevel.util.Log.ERROR, tag, msgs);
    }

    public static void i(int option, String tag, Object... msgs) {
		String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), option);
		com.sollevel.util.Log.log(com.sollevel.util.Log.INFO, tag, mTransactionId, inputMsg, option);
	}

	public static void d(int option, String tag, Object... msgs) {
		// Skips joining and filtering entirely when DEBUG is not loggable.
		if (!com.sollevel.util.Log.isLoggable(com.sollevel.util.Log.DEBUG)) return;
		String inputMsg = Util.getLogFilteredString(com.sollevel.util.Log.getConcatenatedString(msgs), option);
		com.sollevel.util.Log.log(com.sollevel.util.Log.DEBUG, tag, mTransactionId, inputMsg, option);
	}

    private static void logger(int level, String tag, Object... msgs) {
        com.sollevel.util.Log.log(level, tag, mTransactionId, msgs);
    }

    public static void createInstance(Context context) {
        mContext = context;
    }

    /**
     * Call this method to increment the counter and create transaction id.
     */
	public synchronized static void incrementCounter() {
		// Reads the stored counter, adds one and writes it back, so the next call starts from the
		// written value. A stored 9 becomes 10 and the id ends in 10.
		int counter = ApplicationPrefs.getInstance(mContext).getCncLogCounter() + 1;
		ApplicationPrefs.getInstance(mContext).addCncLogCounter(counter);
        mTransactionId = JsonLogConstants.TransactionFlow.CNC.toString() + counter;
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

}
