/*
 * Describes one HTTP request (URL, method, parameters, optional download target, retry budget and
 * listener) and drives it through the ICtx of ZHttpCenter. request binds the key and queues
 * IA_Retry on the work thread. handleAction then runs requestImpl, which builds the producer and
 * consumer from the low and high bytes of mType and hands them to the async executor with
 * mCallback. The callback turns completion into IA_Complete on the UI queue, and failure into
 * either a possibly delayed IA_Retry or IA_Failed. handleAction then delivers the result to
 * whichever INString, INBinary or INOrg the listener implements. After cancel, mbCancel suppresses
 * listener calls until request runs again.
 */
package z.http;

import android.util.Log;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.Future;

import orgx.apache.http.Header;
import orgx.apache.http.HeaderElement;
import orgx.apache.http.HttpEntity;
import orgx.apache.http.HttpResponse;
import orgx.apache.http.client.entity.UrlEncodedFormEntity;
import orgx.apache.http.client.methods.HttpGet;
import orgx.apache.http.client.methods.HttpPost;
import orgx.apache.http.client.methods.HttpUriRequest;
import orgx.apache.http.concurrent.BasicFuture;
import orgx.apache.http.concurrent.FutureCallback;
import orgx.apache.http.conn.ConnectTimeoutException;
import orgx.apache.http.conn.ConnectionPoolTimeoutException;
import orgx.apache.http.nio.client.methods.HttpAsyncMethods;
import orgx.apache.http.nio.protocol.HttpAsyncRequestProducer;
import orgx.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import orgx.apache.http.util.EntityUtils;

import z.ext.base.ZException;
import z.ext.frame.ActionMgr;

public class ZHttpItem
        implements IZHttp.INBinStrPro, ActionMgr.IHandler, IZHttp {


    /**
     * Action ids posted through commitAction and dispatched in handleAction.
     */
    public static final int IA_Complete = 1000;
    public static final int IA_Failed = 1001;
    public static final int IA_Progress = 1002;
    public static final int IA_Retry = 1003;
    public static final int IA_Cancel = 1004;

    protected int mId;
    /**
     * Key this item is bound under in the center's map. It is cleared once unbound, so a second
     * unbind does nothing.
     */
    protected Object mKey;

    protected void _log(String txt, Throwable e) {
        if (mDebug) {
            Log.e("ZHttpItem", this + "[" + mUrl + "]" + txt);
            if (null != e) {
                e.printStackTrace();
            }
        }
    }


    // low byte: request method (0 GET, 1 POST); high byte: response mode (0 text, 0x100 download)
    protected int mType = ReqPost;

    protected String mUrl;
    protected ZHttpParams mParams;
    protected File mFile;
    protected long mRangeB = 0;
    /**
     * Attempts left, decremented before every attempt including the first; a failure retries only
     * while it is still above zero. Example: setRetry(3) allows 3 attempts (3→2, 2→1, 1→0), and
     * setRetry(0) still makes one attempt.
     */
    protected int mRetry = FailRetryDefault;
    /**
     * Earliest time a retry may start, set one second after each attempt begins.
     */
    protected long mRetryTs = 0;
    /**
     * Future of the attempt in flight, or null. It changes only through setResult.
     */
    protected Future<HttpResponse> mResult;

    protected ICtx mCtx;

    protected String mCharset = "UTF-8";
    /**
     * Defaults to this item, whose onProgress and onFinish bodies are empty.
     */
    protected INotify mINotify = this;
    protected boolean mbCancel = false;
    protected boolean mDebug = false;

    /**
     * mbCancel is set first so callbacks that arrive later skip notifying. The pending future is
     * cancelled on the work thread (UI_Not, appended). With unbindKey false only mKey is
     * cleared, as cancelAll already removed the list.
     */
    public void cancel(boolean unbindKey) {//just cancel
        mbCancel = true;
        // When no attempt is in flight the swap yields null and nothing is queued.
        Future<HttpResponse> res = setResult(null);
        if (null != res) {
            commitAction(IA_Cancel, res, UI_Not | OP_AddOnly);
        }
        if (null != mKey) {
            if (unbindKey) {
                bindKey(false);
            } else {
                mKey = null;
            }
        }
    }

    /**
     * Returns false for a null future; a BasicFuture goes through cancel(), any other future
     * through cancel(true).
     */
    protected boolean cancelImpl(Object extra) {
        if (null == extra) {
            return false;
        }
        Future<HttpResponse> res = (Future<HttpResponse>) extra;
        if (res instanceof BasicFuture) {
            ((BasicFuture) res).cancel();
        } else {
            res.cancel(true);
        }
        return true;
    }

    /**
     * Shared by every attempt of this item. completed and failed first clear mResult, so an
     * attempt that has ended is not cancelled again.
     */
    protected FutureCallback<HttpResponse> mCallback = new FutureCallback<HttpResponse>() {
        @Override
        public void completed(HttpResponse res) {
            _log("completed", null);

            if (null != mResult) {
                setResult(null);
            }
            if (!mbCancel && null != mINotify) {
                commitAction(IA_Complete, res, OP_AddOnly);
            }
        }

        @Override
        public void failed(Exception ex) {
            _log("failed:", ex);

            if (null != mResult) {
                setResult(null);
            }
            if (!mbCancel && null != mINotify) {
                // Only pool and connect timeouts, refused connects, unknown hosts and a ZException
                // carrying ErrDownFileDismatch are retried, and only while attempts remain. Any
                // other exception goes straight to IA_Failed.
                if (mRetry > 0 && (ex instanceof ConnectionPoolTimeoutException
                        || ex instanceof ConnectTimeoutException
                        || ex instanceof ConnectException
                        || ex instanceof UnknownHostException
                        || ex instanceof ZException && ((ZException) ex).mCauseId == ErrDownFileDismatch)) {
                    // Example: an attempt starting at t sets mRetryTs to t+1000. A failure at
                    // t+300 queues the retry with a 700 ms delay; a failure at t+1500 queues it at
                    // once.
                    long l = System.currentTimeMillis();
                    if (l > mRetryTs) {
                        commitAction(IA_Retry, null, UI_Not | OP_AddOnce);
                    } else {
                        mCtx.opAction(IA_Retry, null, ZHttpItem.this, UI_Not | OP_AddOnce, (int) (mRetryTs - l));
                    }
                } else {
                    commitAction(IA_Failed, ex, OP_AddOnly);
                }
            }
        }

        @Override
        public void cancelled() {
            _log("cancelled:" + this + mUrl, null);
            // A cancelled request only releases its key; no listener is notified. A future that
            // cancel or requestImpl already swapped out leaves the key to the current request.
            if (null != mResult) {
                setResult(null);
                bindKey(false);
            }
        }
    };

    /**
     * Synchronized swap that returns the previous future, so of two racing callers only the first
     * gets it.
     */
    private synchronized Future<HttpResponse> setResult(Future<HttpResponse> inst) {
        Future<HttpResponse> old = mResult;
        mResult = inst;
        return old;
    }

    public ZHttpItem setMethod(int method) {
        mType = method;
        return this;
    }

    public ZHttpItem setRetry(int times) {
        mRetry = times;
        return this;

    }

    public ZHttpItem setCtx(ICtx ctx) {
        mCtx = ctx;
        return this;
    }

    public ICtx getCtx() {
        return mCtx;
    }

    public ZHttpItem setNotify(INotify ihn) {
        // A null listener restores this item as its own listener.
        mINotify = null != ihn ? ihn : this;
        return this;
    }

    public ZHttpItem setStringCharset(String sCharset) {
        mCharset = sCharset;
        return this;
    }

    public ZHttpItem setUrl(String url) {
        // The URL is trimmed; null stays null.
        mUrl = null != url ? url.trim() : null;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public ZHttpItem setId(int id) {
        mId = id;
        return this;
    }

    public int getId() {
        return mId;
    }

    public ZHttpItem setKey(Object key) {
        mKey = key;
        return this;
    }

    /**
     * start is the byte offset to resume from. checkDownloadDst reads a negative start from a
     * ZTsFile of the file instead.
     */
    public ZHttpItem setDstFile(String path, long start) {
        mFile = new File(path);
        mRangeB = start;
        return this;
    }

    public File getDstFile() {
        return mFile;
    }

    /**
     * Created on first use, so the request builders see null until then.
     */
    public ZHttpParams getParams() {
        if (null == mParams) {
            mParams = new ZHttpParams();
        }
        return mParams;
    }


    /**
     * Clears an earlier cancel, binds the key and queues the first attempt on the work thread.
     * OP_AddOnce stops a second call from queuing another attempt while one is still pending.
     */
    public void request() {
        mbCancel = false;
        bindKey(true);
        commitAction(IA_Retry, null, UI_Not | OP_AddOnce);
    }

    /**
     * Runs on the work thread from IA_Retry. It cancels any future still held, settles the resume
     * offset, then stores the new future. An exception thrown here becomes IA_Failed in
     * handleAction.
     */
    protected void requestImpl() {
        cancelImpl(setResult(null));
        checkDownloadDst();
        setResult(mCtx.getExecutor().execute(prepareRequest(), prepareResponse(), mCallback));
    }

    /**
     * Does nothing without a key. Unbinding clears mKey before calling the center, so each binding
     * is released once.
     */
    protected void bindKey(boolean bOn) {
        if (null == mKey) {
            return;
        }
        Object k = mKey;
        if (!bOn) {
            mKey = null;
        }
        mCtx.bindKey(k, this, bOn);
    }


    /**
     * Applies to download mode only. If the file exists and start is not past its end, the
     * download resumes: from mProgress[0] when that is positive and its total equals the file
     * length, or from the ZTsFile position when start is negative. Otherwise start is kept. A
     * missing or shorter file restarts at 0 with progress 0 of 1. Example: with a 300-byte file,
     * start 200 stays 200, while start 500 becomes 0.
     */
    protected void checkDownloadDst() {
        if (RspFile != (mType & RspMask)) {
            return;
        }
        if (null == mProgress) {
            mProgress = new long[]{0, 1};
        }
        if (mFile.exists() && (mRangeB <= 0 || mRangeB <= mFile.length())) {//append
            if (mProgress[0] > 0 && mProgress[1] > 0 && mProgress[1] == mFile.length()) {
                mRangeB = mProgress[0];
            } else if (mRangeB < 0) {
                ZTsFile ts = new ZTsFile(mFile, true);
                mRangeB = ts.getCur();
                ts.close();
            }
        } else {
            mRangeB = 0;
            mProgress[0] = 0;
            mProgress[1] = 1;
        }
    }

    /**
     * Text mode uses the library's default consumer and download mode uses ZDownloadConsumer on
     * mFile. Any other mode yields null.
     */
    protected HttpAsyncResponseConsumer<HttpResponse> prepareResponse() {
        switch (mType & RspMask) {
            case RspText:
                return HttpAsyncMethods.createConsumer();
            case RspFile:
                return new ZDownloadConsumer(this, mFile);
            default:
                return null;
        }
    }

    /**
     * GET puts the parameters in the query string and, for a download with a positive offset, adds
     * a Range header such as bytes=1024-. POST with any file parameter resets progress and uses
     * ZUploadProducer. Otherwise POST sends the string parameters as a UTF-8 form body, or no body
     * when there are none.
     */
    protected HttpAsyncRequestProducer prepareRequest() {
        switch (mType & ReqMask) {
            case ReqGet: {
                HttpGet hg = new HttpGet(null != mParams ? mParams.appendUrl(mUrl) : mUrl);
                if (mRangeB > 0 && RspFile == (mType & RspMask)) {
                    hg.addHeader("Range", String.format("bytes=%d-", mRangeB));
                }
                requestPrepared(hg);
                return HttpAsyncMethods.create(hg);
            }
            case ReqPost: {
                HttpPost hp = new HttpPost(mUrl);

                if (null != mParams) {
                    if (null != mParams.fileParams && mParams.fileParams.size() != 0) {
                        if (null == mProgress) {
                            mProgress = new long[2];
                        }
                        mProgress[0] = 0;
                        mProgress[1] = 1;

                        requestPrepared(hp);

                        return new ZUploadProducer(this, hp);
                    }
                    // If building the form entity throws, the exception is printed and the POST is
                    // sent without a body.
                    try {
                        if (mParams.urlParams.size() > 0)
                            hp.setEntity(new UrlEncodedFormEntity(mParams.nameValuePairs(), "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                requestPrepared(hp);

                return HttpAsyncMethods.create(hp);
            }
            default:
                return null;
        }

    }


    /**
     * 需要解压缩
     */
    protected boolean mUseGzip = false;
    /**
     * 记录下载数据的总长度，及当前的下载长度
     */
    protected long[] mProgress;

    /**
     * Adds Accept-Encoding: gzip only when mUseGzip is set and the header is not already present.
     */
    protected void requestPrepared(HttpUriRequest request) {
        if (!mUseGzip) {
            return;
        }
        if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
            request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        }
    }

    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String ENCODING_GZIP = "gzip";


    /**
     * Wraps the entity in InflatingEntity when any Content-Encoding element is gzip, compared
     * case-insensitively, so the body readers in handleAction get the inflated stream. This runs
     * whether or not mUseGzip is set.
     */
    protected void responsePrepared(HttpResponse res) {
        final HttpEntity entity = res.getEntity();
        if (entity == null) {
            return;
        }
        final Header encoding = entity.getContentEncoding();
        if (encoding != null) {
            for (HeaderElement element : encoding.getElements()) {
                if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                    res.setEntity(new InflatingEntity(entity));
                    break;
                }
            }
        }
    }

    /**
     * Posts with no delay and passes this item as the handler, so OP_AddOnce and the remove
     * operations match per item.
     */
    protected int commitAction(int id, Object extra, int flag) {
        return mCtx.opAction(id, extra, this, flag, 0);
    }

    @Override
    public void onProgress(ZHttpItem hi, long cur, long total) {

    }

    @Override
    public void onFinish(ZHttpItem hi, int status, String sBody, Exception e) {
    }

    @Override
    public void onFinish(ZHttpItem hi, int status, byte[] sCtx, Exception e) {
    }

    /**
     * IA_Retry and IA_Cancel run on the work thread. IA_Complete, IA_Failed and IA_Progress are
     * queued without UI_Not, so they run on the UI thread. After a completion or failure is
     * delivered the key is unbound, so cancelAll no longer reaches this item.
     */
    @Override
    public void handleAction(int id, int arg, Object extra) {
        switch (id) {
            case IA_Retry:
                if (mbCancel || null == mINotify) {
                    break;
                }
                --mRetry;

                _log("request,retry count left:" + mRetry, null);

                try {
                    // mRetryTs is set before requestImpl, so any failure of this attempt measures
                    // its retry delay from now.
                    mRetryTs = System.currentTimeMillis() + 1000;
                    requestImpl();
                } catch (Exception e) {
                    commitAction(IA_Failed, e, OP_AddOnly);
                }
                break;
            case IA_Complete:
                if (mbCancel || null == mINotify) {
                    break;
                }
                HttpResponse res = (HttpResponse) extra;
                responsePrepared(res);

                int status = res.getStatusLine().getStatusCode();
                if (mINotify instanceof INString) {
                    try {
                        // The body is read only in text mode; in any other mode an INString
                        // listener receives an empty string.
                        String sBody = RspText == (mType & RspMask) ? EntityUtils.toString(res.getEntity(), mCharset) : "";
                        ((INString) mINotify).onFinish(this, status, sBody, null);
                    } catch (Exception e) {
                        _log("IA_Complete", e);
                        ((INString) mINotify).onFinish(this, status, null, e);
                    }
                } else if (mINotify instanceof INBinary) {
                    try {
                        byte[] body = EntityUtils.toByteArray(res.getEntity());
                        ((INBinary) mINotify).onFinish(this, status, body, null);
                    } catch (Exception e) {
                        _log("IA_Complete", e);
                        ((INBinary) mINotify).onFinish(this, status, null, e);
                    }
                } else if (mINotify instanceof INOrg) {
                    ((INOrg) mINotify).onFinish(this, res, null);
                }

                bindKey(false);
                break;
            case IA_Failed:
                if (mbCancel || null == mINotify) {
                    break;
                }
                Exception e = (Exception) extra;
                // A failure reports status 0 and a null body along with the exception.
                if (mINotify instanceof INString) {
                    ((INString) mINotify).onFinish(this, 0, null, e);
                } else if (mINotify instanceof INBinary) {
                    ((INBinary) mINotify).onFinish(this, 0, null, e);
                } else if (mINotify instanceof INOrg) {
                    ((INOrg) mINotify).onFinish(this, null, e);
                }

                bindKey(false);
                break;
            case IA_Cancel:
                // extra is the future that cancel took out of mResult.
                cancelImpl(extra);

                break;
            case IA_Progress:
                if (mbCancel || null == mINotify) {
                    break;
                }
                if (mINotify instanceof INProgress) {
                    ((INProgress) mINotify).onProgress(this, mProgress[0], mProgress[1]);
                }
                break;
        }
    }

    /**
     * A zero total becomes 1, and a total smaller than cur is raised to cur. Example: (50, 0)
     * becomes total 1, then 50, so 50 of 50 is stored.
     */
    public void notifyProgress(long cur, long total) {
        if (null == mProgress) {
            mProgress = new long[2];
        }
        if (total == 0) {
            total = 1;
        }
        if (total < cur) {
            total = cur;
        }

        mProgress[0] = cur;
        mProgress[1] = total;

        if (null != mINotify && mINotify instanceof INProgress) {
            // OP_AddOnce queues on the UI thread only if no progress action is pending, so bursts
            // collapse into one call that reads the latest values.
            commitAction(IA_Progress, null, OP_AddOnce);
        }
    }
}
