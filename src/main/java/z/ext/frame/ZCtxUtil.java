/*
 * Looks up the application Context in the process-wide registry; it is null until the app stores
 * it under "app".
 */
package z.ext.frame;

import android.content.Context;

import z.ext.base.ZGlobalMgr;

public class ZCtxUtil {
	private ZCtxUtil() {}

	/**
	 * The application Context that the app registered in ZGlobalMgr under "app".
	 */
	public static Context getApp() {
		return (Context) ZGlobalMgr.getGlobalObj("app");
	}
}
