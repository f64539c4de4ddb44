/*
 * Gives a new Handler on the main Looper on every call.
 */
package z.ext.frame;

import android.os.Handler;
import android.os.Looper;

public class ZUIThread {
	private ZUIThread() {}

	public static Handler getHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
