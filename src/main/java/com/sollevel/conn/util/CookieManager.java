/*
 * Wraps one lazily created CookieSyncManager behind static start, stop and immediate-sync calls.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.webkit.CookieSyncManager;

/*
 * Manages WebView cookie syncing manually through a shared CookieSyncManager.
 */
public class CookieManager 
{
	private static CookieSyncManager mCookieSyncMgr;
	
	/**
	 * The first caller's Context creates the shared manager, and contexts passed later are
	 * ignored.
	 */
	private static CookieSyncManager getCookieInstance(Context ctx)
	{
		if( mCookieSyncMgr == null )
			mCookieSyncMgr = CookieSyncManager.createInstance(ctx);
		return mCookieSyncMgr;
	}
	
	public static void startCookieSync(Context context)
	{
		getCookieInstance(context).startSync();
	}
	
	public static void stopCookieSync(Context context)
	{
		getCookieInstance(context).stopSync();
	}
	
	public static void instantCookieSync(Context context)
	{
		getCookieInstance(context).sync();
	}
}
