/*
 * Static logging front for network characterization. Every level method logs with an id built on
 * the fly from the NETWORK_CHARACTERIZATION flow name and a static counter, rather than from a
 * stored transaction id. incrementCounter, which needs the context from createInstance, loads the
 * persisted counter, bumps it and saves it back. collectLog then asks JsonLogCollector for the
 * logs under that same id, but only in one activated state.
 */
package com.sollevel.jsonlog.network;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;

public class Log {
    /**
     * Starts at 0, so entries logged before the first incrementCounter are tagged with the flow
     * name followed by 0.
     */
    private static int counter;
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
        logger(com.sollevel.util.Log.SUPPRESS, tag, com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void ui(String tag, Object msgs) {
        logger(com.sollevel.util.Log.INFO, tag, "<UI> " + com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    private static void logger(int level, String tag, Object... msgs) {
        // The id is rebuilt on each call, so a counter change takes effect on the very next entry.
        com.sollevel.util.Log.log(level, tag, JsonLogConstants.TransactionFlow.NETWORK_CHARACTERIZATION.toString() + counter,
                com.sollevel.util.Log.getConcatenatedString(msgs));
    }

    public static void createInstance(Context context) {
        mContext = context;
    }

    /**
     * Call this method to increment the counter used in the transaction id.
     */
	public synchronized static void incrementCounter() {
		// Loads the stored value rather than using the in-memory field. A stored 7 sets counter to
		// 8 and writes 8 back.
		counter = ApplicationPrefs.getInstance(mContext).getNetworkLogCounter();
		++counter;
		ApplicationPrefs.getInstance(mContext).addNetworkLogCounter(counter);
    }

    /**
     * Call this method to collect the logs. It hands them to the
     * JsonLogCollector.
     */
    public static void collectLog() {
        // Logs are collected only when the activated state is 2
		if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2) {
			// Concatenating the enum with "" uses its toString, so this id matches the one logger
			// attaches to each entry.
			JsonLogCollector.getInstance(mContext).collectLogs("networkCharecterization",
					JsonLogConstants.TransactionFlow.NETWORK_CHARACTERIZATION + "" + counter, null);
		}
    }
}
