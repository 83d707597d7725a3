/*
 * Static logging front for the activation flow. Every level method forwards to
 * com.sollevel.util.Log together with the current transaction id, so entries written between
 * incrementCounter and collectLog share one id. createInstance must run before incrementCounter or
 * collectLog, because both read the stored context. incrementCounter persists a running counter
 * and builds the id from it. collectLog hands a value to JsonLogCollector under the activation
 * category and then clears the id.
 */
package com.sollevel.jsonlog.activation;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Util;

public class Log {
	private static final String CATEGORY = "activation";
    /**
     * Null until incrementCounter first runs and "" after each reset. Every log call reads it
     * without locking.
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
		// Returns before any joining or filtering when DEBUG is not loggable, so no message work
		// is done.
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
     * Call this method to increment the counter and create the transaction id.
     */
	public static synchronized void incrementCounter() {
		// Example: a stored counter of 4 becomes 5, is written back, and the id becomes the
		// activation flow name followed by 5.
		int counter = ApplicationPrefs.getInstance(mContext).getActivationLogCounter() + 1;
		ApplicationPrefs.getInstance(mContext).addActivationLogCounter(counter);
        mTransactionId = JsonLogConstants.TransactionFlow.ACTIVATION.toString() + counter;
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
    
    /**
     * Call this method to collect the logs. It hands them to the
     * JsonLogCollector and then resets the transaction id.
     * 
     * @param logValue value to be logged
     */
    public static void collectLog(String logValue) {
		JsonLogCollector.getInstance(mContext).collectLogs(CATEGORY,
				Log.getTransactionId(), logValue);
    	// The reset comes after the handoff so the collector receives the finished flow's id.
    	// Later entries carry "" until incrementCounter runs again.
    	resetTransactionId();
    }
}
