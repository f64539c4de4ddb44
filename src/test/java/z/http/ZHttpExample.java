/*
 * Runs two requests against a URL taken from system properties under Robolectric: a GET whose body
 * arrives as text, then the same URL saved to a file with progress. The app Context is stored
 * under "app" before ZHttpCenter.createInstance, and both requests share the center's ctx. Each
 * listener sets mDone when it finishes, and waitDone advances the main Looper until then and
 * resets the flag for the next request.
 */
package z.http;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import z.ext.base.ZGlobalMgr;

/**
 * What an app does: fetch a URL as text, then download it to a file.
 * mvn -B test -Dtest=ZHttpExample -Durl=URL -Dfile=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ZHttpExample {
	/**
	 * volatile so that a write from whichever thread runs the listener is seen by waitDone's loop.
	 */
	volatile boolean mDone;

	@Test
	public void run() {
		String url = System.getProperty("url", "http://localhost:8000/");
		String file = System.getProperty("file", "download.bin");
		ZGlobalMgr.setGlobalObj("app", RuntimeEnvironment.getApplication());
		ZHttpCenter.createInstance(null, null);

		// The cast gives the lambda its listener kind: INString receives the body as text.
		new ZHttpItem().setCtx(ZHttpCenter.getCtx()).setUrl(url).setMethod(IZHttp.ReqGet)
				.setNotify((IZHttp.INString) (hi, code, body, e) -> {
					System.out.println("GET " + url + " -> " + code + (null != e ? " " + e : "\n" + body));
					mDone = true;
				}).request();
		waitDone();

		new ZHttpItem().setCtx(ZHttpCenter.getCtx()).setUrl(url).setMethod(IZHttp.ReqGet | IZHttp.RspFile)
				.setDstFile(file, 0).setNotify(new IZHttp.INStrPro() {
					@Override
					public void onProgress(ZHttpItem hi, long cur, long total) {
						System.out.println("progress " + cur + "/" + total);
					}

					@Override
					public void onFinish(ZHttpItem hi, int code, String body, Exception e) {
						System.out.println("saved to " + hi.getDstFile() + " -> " + code + (null != e ? " " + e : ""));
						mDone = true;
					}
				}).request();
		waitDone();
		// The center is destroyed before its singleton is dropped, the same order the tests use in
		// tearDown.
		ZHttpCenter.instance().destroy();
		ZHttpCenter.destroyInstance();
	}

	void waitDone() {
		while (!mDone) {
			// Each pass runs whatever is due on the paused main Looper and moves its clock on by
			// 50 ms.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		mDone = false;
	}
}
