/*
 * Lets an IO failure carry an int code beside its message, so callers can tell causes apart.
 */
package z.ext.base;

import java.io.IOException;

/**
 * An IOException that carries a numeric cause, such as IZHttp.ErrDownFileDismatch.
 */
public class ZException extends IOException {
	public int mCauseId;

	public ZException(String message, int causeId) {
		super(message);
		mCauseId = causeId;
	}
}
