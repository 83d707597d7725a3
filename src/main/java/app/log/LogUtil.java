package app.log;

import android.util.Log;

public final class LogUtil
{
	// Only queries whether the tag is loggable; the message is not written.
	public static void logVerbose( String tag, String message )
	{
		// Tags longer than 23 characters can make isLoggable throw IllegalArgumentException on
		// older Android releases.
		Log.isLoggable( tag, Log.VERBOSE );
	}

	// Only queries whether the tag is loggable; the message is not written.
	public static void logWarn( String tag, String message )
	{
		Log.isLoggable( tag, Log.WARN );
	}
}
