/*
 * Starts one shared background thread on first use and hands out its Handler; the synchronized
 * getter keeps racing first calls from starting two threads.
 */
package z.ext.frame;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background HandlerThread, started on first use.
 */
public class ZWorkThread {
	private static Handler sHandler;

	private ZWorkThread() {}

	public static synchronized Handler getHandler() {
		if (null == sHandler) {
			HandlerThread t = new HandlerThread("ZWorkThread");
			t.start();
			sHandler = new Handler(t.getLooper());
		}
		return sHandler;
	}
}
