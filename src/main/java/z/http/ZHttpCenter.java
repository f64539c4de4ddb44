/*
 * Holds one process-wide HTTP center, registered in ZGlobalMgr under Key. The center owns a
 * started asynchronous Apache client, its cookie store and two ActionMgr queues: one on the UI
 * thread handler and one on the work-thread handler. Requests reach the center through the ICtx
 * from getICtx. Items take the executor from getExecutor, post their steps through opAction, and
 * register under a caller key with bindKey, so cancelAll can later cancel every item sharing that
 * key. instance returns null until createInstance has registered a center. destroy, or close,
 * shuts the client and empties both queues.
 */
package z.http;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import orgx.apache.http.client.CookieStore;
import orgx.apache.http.client.config.RequestConfig;
import orgx.apache.http.conn.ssl.SSLConnectionSocketFactory;
import orgx.apache.http.cookie.Cookie;
import orgx.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import orgx.apache.http.impl.nio.client.HttpAsyncClients;
import orgx.apache.http.nio.client.HttpAsyncClient;

import z.ext.base.ZGlobalMgr;
import z.ext.frame.ActionMgr;
import z.ext.frame.ZCtxUtil;
import z.ext.frame.ZUIThread;
import z.ext.frame.ZWorkThread;

public class ZHttpCenter implements Closeable, IZHttp {


    /**
     * Logs at error level under Key whether or not mDebug is set.
     */
    private static void _log(String txt) {
        Log.e(Key, txt);
    }

    /**
     * Only setDebug reads or writes this flag; it is copied into the cookie store when that store
     * is a ZCookieStore.
     */
    public boolean mDebug = false;

    /**
     * Returns silently when no center is registered, so calling it before createInstance has no
     * effect.
     */
    public static void setDebug(boolean bDebug) {
        ZHttpCenter zc = instance();
        if (null == zc) {
            return;
        }
        zc.mDebug = bDebug;

        if (null != zc.mCookieStore && zc.mCookieStore instanceof ZCookieStore) {
            ((ZCookieStore) zc.mCookieStore).mDebug = bDebug;
        }
    }

    public static final String Key = "HttpCenter";

    public static ZHttpCenter instance() {
        return (ZHttpCenter) ZGlobalMgr.getGlobalObj(Key);
    }

    /**
     * Returns null, not the existing center, when one is already registered, so only the first
     * call's cfg and cs ever take effect. A null cfg or cs falls back to the defaults built in
     * create.
     */
    public static ZHttpCenter createInstance(RequestConfig cfg, CookieStore cs) {
        _log("createInstance");
        ZHttpCenter hc = instance();
        if (null != hc) {
            return null;
        }
        hc = new ZHttpCenter().create(cfg, cs);
        ZGlobalMgr.setGlobalObj(Key, hc);
        return hc;
    }

    public static void destroyInstance() {
        _log("destroyInstance");
        ZGlobalMgr.deleteGlobalObj(Key);
    }

    public static ICtx getCtx() {
        return instance().getICtx();
    }

    /**
     * Takes the whole list for k out of mBinds under the lock, then cancels each item outside the
     * lock. Each item gets unbindKey false, because its list is already gone from the map. A null
     * key, or a key with nothing bound, returns at once; a registered center is required.
     */
    public static void cancelAll(Object k) {
        if (null == k) {
            return;
        }
        ZHttpCenter hc = instance();
        ArrayList<ZHttpItem> its;
        synchronized (hc.mBinds) {
            its = hc.mBinds.remove(k);
        }
        if (null == its) {
            return;
        }
        for (ZHttpItem hi : its) {
            hi.cancel(false);
        }
        its.clear();
    }

    private CloseableHttpAsyncClient mClient;
    private CookieStore mCookieStore;
    private ActionMgr mUI;
    private ActionMgr mWork;
    /**
     * Maps a caller key to the items bound under it. Every access synchronizes on the map itself.
     */
    private HashMap<Object, ArrayList<ZHttpItem>> mBinds = new HashMap<>(20);

    /**
     * Each of the client and the two queues is built only while still null, so a repeated call
     * keeps the first configuration and does not restart the client.
     */
    public ZHttpCenter create(RequestConfig cfg, CookieStore cs) {
        if (null == mClient) {
            if (null == cfg) {
                // Example: the default gives connection-request and socket timeouts of 5000 ms and
                // a connect timeout of 5000 - 2000 = 3000 ms.
                int dTimeout = 5 * 1000;
                cfg = RequestConfig.custom()
                        .setConnectionRequestTimeout(dTimeout)
                        .setSocketTimeout(dTimeout).setConnectTimeout(dTimeout - 2000)
                        .build();
            }
            if (null == cs) {
                Context app = ZCtxUtil.getApp();
                File file = app.getFilesDir();
                file.mkdirs();
                // Without a caller store, cookies persist to cks.db in the app's files directory,
                // which mkdirs ensures exists.
                file = new File(file, "cks.db");
                cs = new ZCookieStore(file.getAbsolutePath());
            }
            mCookieStore = cs;
            mClient = HttpAsyncClients.custom().setDefaultRequestConfig(cfg).setDefaultCookieStore(cs)
                    .setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER).useSystemProperties()
                    .build();
            // The async client must be started before execute accepts requests.
            mClient.start();
        }
        if (null == mUI) {
            mUI = new ActionMgr(ZUIThread.getHandler());
        }
        if (null == mWork) {
            mWork = new ActionMgr(ZWorkThread.getHandler());
        }
        return this;
    }

    /**
     * Closes the client and calls removeAll(null) on both queues, then nulls them so a later
     * create can rebuild them. Until then getExecutor returns null and opAction returns 0.
     */
    public ZHttpCenter destroy() {
        if (null != mClient) {
            try {
                mClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mClient = null;
        }
        if (null != mUI) {
            mUI.removeAll(null);
            mUI = null;
        }
        if (null != mWork) {
            mWork.removeAll(null);
            mWork = null;
        }
        return this;
    }


    /**
     * Bridge handed to each ZHttpItem. It reads this center's fields on every call, so it follows
     * a later destroy or create.
     */
    private ICtx mICtx = new ICtx() {

        @Override
        public HttpAsyncClient getExecutor() {
            return mClient;
        }

        // Returns 0 when the chosen queue is gone, and 0 for OP_AddOnce when the id is already
        // queued for this handler. The adding cases return the value from add; remove-only cases
        // return the incoming flags. Example: UI_Not | OP_AddOnce picks mWork, finds nothing and
        // falls through to add.
        @Override
        public int opAction(int id, Object extra, ActionMgr.IHandler hdler, int flags, int ms) {
            // bit 0x100 selects the work thread, the low byte is the operation
            ActionMgr am = 0 == (UI_Not & flags) ? mUI : mWork;
            if (null == am) {
                return 0;
            }
            switch (flags & OP_Mask) {
                case OP_AddOnce:
                    if (am.findById(id, hdler) >= 0) {
                        flags = 0;
                        break;
                    }
                    // not queued yet: falls through to append
                case OP_AddOnly:
                    flags = am.add(id, 0, extra, hdler, ms);
                    break;
                case OP_RemoveIdOnly:
                    am.removeById(id, hdler);
                    break;
                case OP_RemoveHdlerOnly:
                    am.removeAll(hdler);
                    break;
                case OP_RemoveIdBeforeAdd:
                    am.removeById(id, hdler);
                    flags = am.add(id, 0, extra, hdler, ms);
                    break;
                case OP_RemoveHdlerBeforeAdd:
                    am.removeAll(hdler);
                    flags = am.add(id, 0, extra, hdler, ms);
                    break;
            }
            return flags;
        }

        /**
         * 只对需要进行 cancel 的对象进行绑定
         */
        @Override
        public void bindKey(Object k, ZHttpItem hi, boolean bOn) {
            // Adding keeps duplicates, so an item bound twice must be unbound twice. Removing the
            // last item under k drops the key, so no empty lists stay in the map.
            synchronized (mBinds) {
                if (bOn) {
                    ArrayList<ZHttpItem> its = mBinds.get(k);
                    if (null == its) {
                        its = new ArrayList<>(4);
                        mBinds.put(k, its);
                    }
                    its.add(hi);
                } else {
                    ArrayList<ZHttpItem> its = mBinds.get(k);
                    if (null == its) {
                        return;
                    }
                    its.remove(hi);
                    if (its.size() == 0) {
                        mBinds.remove(k);
                    }
                }
            }
        }
    };

    public ICtx getICtx() {
        return mICtx;
    }

    @Override
    public void close() throws IOException {
        destroy();
    }

    public CookieStore getCookieStore() {
        return mCookieStore;
    }

    /**
     * Requires a registered center. The result is cast to ArrayList, so the store's getCookies
     * must return one.
     */
    public static ArrayList<Cookie> getCookies() {
        return (ArrayList<Cookie>) instance().getCookieStore().getCookies();
    }
}
