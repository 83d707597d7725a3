package com.sollevel.log;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollevel.R;

import org.slf4j.LoggerFactory;

/**
 * Configures logback and hands out {@link Log} instances.
 */
public class Logger {

	
	/**
	 * Configures logback from the raw logback resource, which sets up
	 * the file and console logging.
	 * */
	public static void init(Context context) {
		// assume SLF4J is bound to logback in the current environment
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The cast throws ClassCastException if SLF4J is not bound to logback.
		JoranConfigurator configurator = new JoranConfigurator();
		
		configurator.setContext(lc);
		
		try {
			// A configuration error is only printed. init does not fail and callers are not told.
			configurator.doConfigure(context.getResources().openRawResource(R.raw.logback));
		} catch (JoranException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 
	 * Create an instance of Log using this factory method. 
	 * @param logToSelf  Logs using this Log will also be written to the connection log.
	 * */
	public static Log getLog(String key, boolean logToSelf) {
		// Each call builds a new Log wrapper, while SLF4J returns the logger registered for the
		// same key.
		org.slf4j.Logger logger = LoggerFactory.getLogger(key);
		return new Log(logger, logToSelf);
	}

}
