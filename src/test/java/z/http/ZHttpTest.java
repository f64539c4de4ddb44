/*
 * Drives ZHttpItem requests end to end under Robolectric against a JDK HttpServer bound to a free
 * port on 127.0.0.1. serve answers by path: fixed bytes, gzip text, a file body with Range
 * support, a blocking endpoint held by latches, Set-Cookie taken from the query, and for any other
 * path an echo of method, query, Content-Type and body. Each test gets a new ZHttpCenter in setUp
 * and destroys it in tearDown. Results come back through Rec or lambdas, and await pumps the main
 * Looper until a condition holds or 15 seconds pass.
 */
package z.http;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orgx.apache.http.HttpResponse;
import orgx.apache.http.cookie.Cookie;
import orgx.apache.http.impl.cookie.BasicClientCookie;
import orgx.apache.http.util.EntityUtils;

import z.ext.base.ZGlobalMgr;
import z.ext.frame.ZWorkThread;

/**
 * The library's jobs end to end, against the JDK's HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ZHttpTest {
	static HttpServer sServer;
	static String sBase;
	/**
	 * Headers of the latest request the server saw; every request overwrites both, so null means
	 * the last request lacked that header.
	 */
	static volatile String sCookie, sRange;
	/**
	 * Latches for /slow: sArrived counts requests that reached the server, and sRelease holds them
	 * there until the test counts it down or 10 s pass.
	 */
	static volatile CountDownLatch sArrived, sRelease;
	static byte[] sData = new byte[100000];
	/**
	 * Served by /changed: 90000 bytes of 'c', which is shorter than a 100000-byte record, so the
	 * two cannot match.
	 */
	static byte[] sChanged = new byte[90000];

	/** Records the last call of any of the listener kinds. */
	static class Rec implements IZHttp.INStrPro {
		/**
		 * code starts at -1 so that a Rec no finish has reached is distinct from a failure's 0;
		 * the fields are volatile because the listener thread writes them and await reads them.
		 */
		volatile int calls, code = -1;
		volatile String body;
		volatile Exception err;
		volatile long cur, total;

		@Override
		public void onFinish(ZHttpItem hi, int httpCode, String data, Exception e) {
			code = httpCode;
			body = data;
			err = e;
			++calls;
		}

		@Override
		public void onProgress(ZHttpItem hi, long c, long t) {
			// Progress does not count as a call, so waiting on calls > 0 waits for the finish
			// alone.
			cur = c;
			total = t;
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		Arrays.fill(sData, (byte) 'a');
		// Every seventh byte takes its index's low byte, for example index 7 gives 7 and index 259
		// gives 3, so bytes written at a wrong offset change the file.
		for (int i = 0; i < sData.length; i += 7) sData[i] = (byte) i;
		Arrays.fill(sChanged, (byte) 'c');
		// Port 0 lets the OS pick a free port; sBase is built from the port actually bound.
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the blocked /slow requests wait together without stalling other
		// paths.
		sServer.setExecutor(Executors.newCachedThreadPool());
		sServer.createContext("/", ZHttpTest::serve);
		sServer.start();
		sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop(0);
	}

	static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// The body is read before replying so the echo can include it.
		byte[] in = ex.getRequestBody().readAllBytes();
		sCookie = ex.getRequestHeaders().getFirst("Cookie");
		sRange = ex.getRequestHeaders().getFirst("Range");
		byte[] out;
		int code = 200;
		switch (path) {
			case "/bin":
				out = new byte[]{0, 1, 2, (byte) 255};
				break;
			case "/gzip":
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
					gz.write("inflated text".getBytes(StandardCharsets.UTF_8));
				}
				out = bo.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				break;
			case "/file":
			case "/changed":
				out = "/file".equals(path) ? sData : sChanged;
				if (null != sRange) {
					// Only the digits of Range are kept, so "bytes=30000-" parses as 30000.
					int from = Integer.parseInt(sRange.replaceAll("\\D", ""));
					// For 30000 on /file this sends "bytes 30000-99999/100000" and the last 70000
					// bytes with status 206.
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
					out = Arrays.copyOfRange(out, from, out.length);
					code = 206;
				}
				break;
			case "/slow":
				// Arrival is signalled before blocking, so the test knows the request is in
				// flight.
				sArrived.countDown();
				try {
					// The await result is ignored, so a request nobody releases still answers
					// "late" after 10 s.
					sRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
				out = "late".getBytes();
				break;
			case "/cookie":
				// getQuery decodes %20, so "/cookie?sid=42;%20Path=/" sets the cookie "sid=42;
				// Path=/".
				ex.getResponseHeaders().add("Set-Cookie", ex.getRequestURI().getQuery());
				out = new byte[0];
				break;
			default:
				// Fields are joined by spaces, and an absent query or Content-Type prints as
				// "null", as in "POST null application/x-www-form-urlencoded; charset=UTF-8
				// name=...".
				out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8);
		}
		// In the JDK server a length of 0 means a chunked body, so /cookie's empty reply goes out
		// chunked.
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Runs what the main Looper has due, so listeners posted there get called on this
			// thread.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// A short real sleep gives the work and server threads time between pumps.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked again after the loop so a timeout fails the test instead of returning quietly.
		assertTrue("timed out", done.getAsBoolean());
	}

	Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		ZGlobalMgr.setGlobalObj("app", mApp);
		// createInstance returns non-null only when it makes the singleton; the first test checks
		// that a second call returns null.
		assertNotNull(ZHttpCenter.createInstance(null, null));
	}

	@After
	public void tearDown() {
		// destroy shuts the center down, and destroyInstance drops the singleton so the next setUp
		// can create it again.
		ZHttpCenter.instance().destroy();
		ZHttpCenter.destroyInstance();
	}

	ZHttpItem item(String path, int method, IZHttp.INotify n) {
		return new ZHttpItem().setCtx(ZHttpCenter.getCtx()).setUrl(sBase + path).setMethod(method).setNotify(n);
	}

	Rec run(String path, int method) {
		Rec r = new Rec();
		item(path, method, r).request();
		// Waits for onFinish only; progress calls alone do not end the wait.
		await(() -> r.calls > 0);
		return r;
	}

	@Test
	public void centerIsCreatedOnceWithCookieStoreInFilesDir() {
		assertNull(ZHttpCenter.createInstance(null, null));
		ZCookieStore cs = (ZCookieStore) ZHttpCenter.instance().getCookieStore();
		// clear leaves cks.db in place, as the next line checks.
		cs.clear();
		assertTrue(new File(mApp.getFilesDir(), "cks.db").exists());
		IZHttp.ICtx ctx = ZHttpCenter.getCtx();
		assertNotNull(ctx.getExecutor());
		// After destroy the same ctx gives a null executor and opAction returns 0 for a retry.
		ZHttpCenter.instance().destroy();
		assertNull(ctx.getExecutor());
		assertEquals(0, ctx.opAction(ZHttpItem.IA_Retry, null, new ZHttpItem(), 0, 0));
	}

	@Test
	public void getPutsParamsIntoUrl() {
		Rec r = new Rec();
		ZHttpItem hi = item("/echo?x=1", IZHttp.ReqGet, r);
		// Params go after the URL's own "x=1" with '&'; their order is not asserted, and the space
		// is form-encoded as '+'.
		hi.getParams().put("q", "a b").put("n", 2);
		hi.request();
		await(() -> r.calls > 0);
		assertEquals(200, r.code);
		assertTrue(r.body, r.body.startsWith("GET x=1&"));
		assertTrue(r.body, r.body.contains("q=a+b") && r.body.contains("n=2"));
	}

	@Test
	public void postSendsParamsAsUtf8Form() {
		Rec r = new Rec();
		ZHttpItem hi = item("/echo", IZHttp.ReqPost, r);
		// Each é is two UTF-8 bytes, so "été" goes out as %C3%A9t%C3%A9; the "null" in the
		// expected text is the absent query.
		hi.getParams().put("name", "\u00e9t\u00e9");
		hi.request();
		await(() -> r.calls > 0);
		assertEquals("POST null application/x-www-form-urlencoded; charset=UTF-8 name=%C3%A9t%C3%A9", r.body);
	}

	@Test
	public void binaryAndRawResponses() throws IOException {
		byte[][] bin = new byte[1][];
		// The byte 255 shows the body arrives as raw bytes, not decoded text.
		item("/bin", IZHttp.ReqGet, (IZHttp.INBinary) (hi, code, data, e) -> bin[0] = data).request();
		await(() -> null != bin[0]);
		assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, bin[0]);

		HttpResponse[] raw = new HttpResponse[1];
		// The response entity is still unread when handed over, so the test reads it after the
		// callback.
		item("/bin", IZHttp.ReqGet, (IZHttp.INOrg) (hi, rsp, e) -> raw[0] = rsp).request();
		await(() -> null != raw[0]);
		assertEquals(200, raw[0].getStatusLine().getStatusCode());
		assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, EntityUtils.toByteArray(raw[0].getEntity()));
	}

	@Test
	public void multipartUploadSendsFieldAndFileWithProgress() throws IOException {
		File f = new File(mApp.getCacheDir(), "up.txt");
		Files.write(f.toPath(), sData);
		Rec r = new Rec();
		ZHttpItem hi = item("/echo", IZHttp.ReqPost, r);
		// A File param turns the POST into multipart/form-data, and the .txt name gives that part
		// Content-Type text/plain.
		hi.getParams().put("title", "hello").put("doc", f);
		hi.request();
		await(() -> r.calls > 0);
		assertEquals(200, r.code);
		assertTrue(r.body.startsWith("POST null multipart/form-data; boundary="));
		assertTrue(r.body.contains("name=\"title\"\r\n\r\nhello\r\n"));
		assertTrue(r.body.contains("name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ new String(sData, StandardCharsets.UTF_8) + "\r\n--"));
		// Upload progress ends at its total, which counts the multipart framing as well, hence
		// more than the 100000 file bytes.
		assertEquals(r.total, r.cur);
		assertTrue(r.total > sData.length);
	}

	/** Resumes an interrupted download: f holds content, its first 30000 bytes recorded as written. */
	Rec resume(String path, File f, byte[] content) throws IOException {
		// The file is written at full length; only the .ts record says 30000 of its bytes are
		// done.
		Files.write(f.toPath(), content);
		ZTsFile ts = new ZTsFile(f, false);
		ts.setAll(30000, content.length);
		ts.close();
		Rec r = new Rec();
		item(path, IZHttp.ReqGet | IZHttp.RspFile, r).setDstFile(f.getPath(), -1).request();
		await(() -> r.calls > 0);
		return r;
	}

	@Test
	public void downloadWithProgressThenResumeFromTsRecord() throws IOException {
		File f = new File(mApp.getCacheDir(), "dl/file.bin");
		Rec r = new Rec();
		item("/file", IZHttp.ReqGet | IZHttp.RspFile, r).setDstFile(f.getPath(), 0).request();
		await(() -> r.calls > 0);
		assertEquals(200, r.code);
		// A file download reports an empty body string, not null.
		assertEquals("", r.body);
		assertArrayEquals(sData, Files.readAllBytes(f.toPath()));
		assertEquals(sData.length, r.cur);
		assertEquals(sData.length, r.total);
		// No .ts record is left once a download completes.
		assertFalse(new File(f.getPath() + ".ts").exists());

		byte[] part = sData.clone();
		// Bytes from 30000 on are zeroed, so the file equals sData again only if the resumed bytes
		// land at offset 30000.
		Arrays.fill(part, 30000, part.length, (byte) 0);
		Rec r2 = resume("/file", f, part);
		// The request asked for the rest from the recorded 30000, and the server answered 206 with
		// the remaining 70000 bytes.
		assertEquals("bytes=30000-", sRange);
		assertEquals(206, r2.code);
		assertArrayEquals(sData, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void resumeOfChangedFileRetriesAsFreshDownload() throws IOException {
		File f = new File(mApp.getCacheDir(), "changed.bin");
		// The record says 30000 of 100000 but /changed serves 90000 bytes; the last request
		// carried no Range and the file ends as sChanged, so the partial data was dropped and
		// fetched whole.
		Rec r = resume("/changed", f, sData);
		assertNull(sRange);
		assertEquals(200, r.code);
		assertArrayEquals(sChanged, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void gzipResponseIsInflated() {
		Rec r = run("/gzip", IZHttp.ReqGet);
		assertEquals("inflated text", r.body);
	}

	@Test
	public void refusedConnectionIsRetriedThenFails() throws IOException {
		int port;
		// The socket is bound and closed only to learn a port nothing listens on, so every connect
		// is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		int[] attempts = new int[1];
		Rec r = new Rec();
		// The subclass counts requestImpl calls, one per attempt.
		new ZHttpItem() {
			@Override
			protected void requestImpl() {
				++attempts[0];
				super.requestImpl();
			}
		}.setCtx(ZHttpCenter.getCtx()).setUrl("http://127.0.0.1:" + port + "/").setMethod(IZHttp.ReqGet)
				.setNotify(r).setRetry(3).request();
		await(() -> r.calls > 0);
		// setRetry(3) gives three attempts in all.
		assertEquals(3, attempts[0]);
		// A failed connection reports code 0 together with the ConnectException itself.
		assertEquals(0, r.code);
		assertTrue(String.valueOf(r.err), r.err instanceof java.net.ConnectException);
	}

	@Test
	public void cancelledItemsNotifyNothing() throws InterruptedException {
		// All three /slow requests must reach the server and block there before any cancel;
		// sRelease holds them all.
		sRelease = new CountDownLatch(1);
		sArrived = new CountDownLatch(3);
		Rec r = new Rec();
		ZHttpItem one = item("/slow", IZHttp.ReqGet, r);
		one.request();
		String key = "page";
		item("/slow", IZHttp.ReqGet, r).setKey(key).request();
		ZHttpItem again = item("/slow", IZHttp.ReqGet, r).setKey(key);
		again.request();
		await(() -> sArrived.getCount() == 0);
		// cancelled and requested again: the first future's late cancel leaves the new key bound
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the ZWorkThread queue until again has been cancelled and requested anew, so
		// anything queued there runs late.
		ZWorkThread.getHandler().post(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		again.cancel(true);
		// A new latch waits for the re-request to arrive at the server.
		sArrived = new CountDownLatch(1);
		again.setKey(key).request();
		hold.countDown();
		await(() -> sArrived.getCount() == 0);
		// one is cancelled directly and the keyed items through cancelAll; releasing then lets
		// every /slow answer "late", and none of those answers may reach r.
		one.cancel(true);
		ZHttpCenter.cancelAll(key);
		sRelease.countDown();
		// A new request finishes and extra real and Looper time then passes, so a late listener
		// call from any cancelled item would already show in r.
		Rec after = run("/echo", IZHttp.ReqGet);
		Thread.sleep(300);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, after.calls);
		assertEquals(0, r.calls);
	}

	@Test
	public void cookiesAreStoredSentAndRemoved() {
		ZCookieStore cs = (ZCookieStore) ZHttpCenter.instance().getCookieStore();
		cs.clear();
		// A new ZCookieStore on the same file reads the cookie back, so it was stored on disk.
		run("/cookie?sid=42;%20Path=/", IZHttp.ReqGet);
		String path = new File(mApp.getFilesDir(), "cks.db").getPath();
		assertEquals("sid", new ZCookieStore(path).getCookies().get(0).getName());
		run("/echo", IZHttp.ReqGet);
		// The stored cookie is sent back as name=value only.
		assertEquals("sid=42", sCookie);

		// An already-expired Set-Cookie removes the cookie from the file and from later requests.
		run("/cookie?sid=0;%20Path=/;%20Expires=Thu,%2001-Jan-1970%2000:00:00%20GMT", IZHttp.ReqGet);
		assertTrue(new ZCookieStore(path).getCookies().isEmpty());
		run("/echo", IZHttp.ReqGet);
		assertNull(sCookie);

		run("/cookie?k=v;%20Path=/", IZHttp.ReqGet);
		// clear empties the file as well as the live store.
		cs.clear();
		assertTrue(new ZCookieStore(path).getCookies().isEmpty());
	}

	@Test
	public void webViewCookiesAreSyncedAndFormatted() {
		BasicClientCookie ck = new BasicClientCookie("sid", "42");
		ck.setDomain("127.0.0.1");
		ck.setPath("/");
		// 86400000 ms is one day after the epoch, hence "Fri, 02 Jan 1970 00:00:00 GMT".
		ck.setExpiryDate(new Date(86400000L));
		assertEquals("sid=42; domain=127.0.0.1; path=/; expires=Fri, 02 Jan 1970 00:00:00 GMT",
				ZCookieUtil.formatCookie(ck, true));
		ck.setExpiryDate(null);
		// With no expiry date, and false passed, the text ends at the path.
		assertEquals("sid=42; domain=127.0.0.1; path=/", ZCookieUtil.formatCookie(ck, false));

		BasicClientCookie other = new BasicClientCookie("o", "1");
		other.setDomain("example.org");
		ArrayList<Cookie> all = new ArrayList<>(Arrays.asList(other, ck));
		// Only the cookie whose domain matches the URL's host reaches CookieManager, and a URL no
		// cookie matches returns false.
		assertTrue(ZCookieUtil.syncWebViewCookies(sBase + "/", all));
		assertEquals("sid=42", CookieManager.getInstance().getCookie(sBase + "/"));
		assertFalse(ZCookieUtil.syncWebViewCookies("http://example.net/", all));
	}
}
