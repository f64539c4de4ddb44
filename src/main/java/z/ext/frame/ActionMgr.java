/*
 * Schedules one-shot callbacks on a Handler and keeps its own list of the pending ones, so they
 * can be found or cancelled by id and handler. add posts an Action and records it under the list's
 * lock. When it runs, Action.run removes itself from the list under that lock and only then calls
 * the handler. If removeById or removeAll took it out first, run finds it missing and returns, so
 * a cancelled action never reaches its handler, even when removeCallbacks came too late to unpost
 * it.
 */
package z.ext.frame;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Queued actions, each run once on the Handler's thread. An action leaves the queue when it runs,
 * before its handler is called.
 */
public class ActionMgr {
	public interface IHandler {
		void handleAction(int id, int arg, Object extra);
	}

	private class Action implements Runnable {
		int id;
		int arg;
		Object extra;
		IHandler h;

		@Override
		public void run() {
			synchronized (mAll) {
				if (!mAll.remove(this)) {
					return;
				}
			}
			h.handleAction(id, arg, extra);
		}
	}

	private final Handler mHandler;
	private final ArrayList<Action> mAll = new ArrayList<>();

	public ActionMgr(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Runs h.handleAction(id, arg, extra) after ms; returns the queue's size, or 0 when the Handler
	 * refuses it.
	 */
	public int add(int id, int arg, Object extra, IHandler h, int ms) {
		Action a = new Action();
		a.id = id;
		a.arg = arg;
		a.extra = extra;
		a.h = h;
		synchronized (mAll) {
			mAll.add(a);
			if (mHandler.postDelayed(a, ms)) {
				return mAll.size();
			}
			// Posting failed, for example because the Looper has quit, so the record is undone and
			// never lingers as a pending action.
			mAll.remove(a);
		}
		return 0;
	}

	public int findById(int id, IHandler h) {
		synchronized (mAll) {
			for (int i = 0; i < mAll.size(); ++i) {
				Action a = mAll.get(i);
				if (a.id == id && a.h == h) {
					return i;
				}
			}
		}
		return -1;
	}

	public void removeById(int id, IHandler h) {
		synchronized (mAll) {
			// Walks backwards so that removing index i does not shift the entries still to be
			// visited.
			for (int i = mAll.size() - 1; i >= 0; --i) {
				Action a = mAll.get(i);
				if (a.id == id && a.h == h) {
					mHandler.removeCallbacks(mAll.remove(i));
				}
			}
		}
	}

	/**
	 * Drops every action of h, or every action for null.
	 */
	public void removeAll(IHandler h) {
		synchronized (mAll) {
			for (int i = mAll.size() - 1; i >= 0; --i) {
				if (null == h || mAll.get(i).h == h) {
					mHandler.removeCallbacks(mAll.remove(i));
				}
			}
		}
	}
}
