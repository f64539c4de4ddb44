/*
 * Persists HTTP client cookies in a Properties file so they survive restarts. The Properties
 * object is the working copy: each change edits it, rebuilds the cookie list from it and rewrites
 * the whole file. Keys join domain and name; each value is one cookie flattened into eight
 * newline-separated fields. ZCookieUtil reads the resulting list to copy cookies into a WebView.
 */
package z.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import orgx.apache.http.client.CookieStore;
import orgx.apache.http.cookie.Cookie;
import orgx.apache.http.impl.cookie.BasicClientCookie;

public class ZCookieStore implements CookieStore{
	private String mPath;
	/**
	 * Null until the first load; every public method loads first if it is still null.
	 */
	private ArrayList<Cookie> mAll=null;
	/**
	 * Holds the file's entries; mAll is always rebuilt from it, never edited on its own except in
	 * clearExpired.
	 */
	private Properties mProp;
	public boolean mDebug=false;
	
	private void _log(String txt){
		if (!mDebug) return;
		Log.e("ZCookieStore",txt);
	}
	public ZCookieStore(String path){
		mProp=new Properties();
		mPath=path;
		load();
	}
	/**
	 * Reloading discards unsaved state, rebuilds the list and drops expired cookies, which
	 * rewrites the file if any were removed.
	 */
	public void load() {
		if (null== mAll)
			mAll=new ArrayList<Cookie>(10);
		load(mProp,mPath);
		prop2cookies(mAll,mProp);
		clearExpired(new Date());
		_log("load:"+mAll.toString());
	}
	@Override
	public void addCookie(Cookie cookie) {
		if (null== mAll)
			load();
		// An already-expired cookie deletes any stored cookie with the same domain and name, which
		// is how servers delete cookies.
		if (cookie.isExpired(new Date()))
			mProp.remove(buildKey(cookie));
		else
			mProp.setProperty(buildKey(cookie), cookie2str(cookie,null));
		// The list is cleared and refilled rather than appended to, and the file is rewritten on
		// every add.
		prop2cookies(mAll,mProp);
		save(mProp,mPath);
		_log("addCookie:"+mAll.toString());
	}
	@Override
	public List<Cookie> getCookies() {
		if (null== mAll)
			load();
		_log("getCookies:"+mAll.toString());
		// This is the live internal list, so later adds or loads change what the caller holds.
		return mAll;
	}
	@Override
	public boolean clearExpired(Date date) {
		if (null== mAll)
			load();
		boolean ret = false;
		// Expired cookies leave both the list and the properties, so the saved file stays in step.
		for (Iterator<Cookie> it = mAll.iterator(); it.hasNext();) {
			Cookie ck = it.next();
			if (ck.isExpired(date)) {
				it.remove();
				mProp.remove(buildKey(ck));
				ret=true;
			}
		}
		if (ret)
			save(mProp,mPath);
		_log("clearExpired:"+mAll.toString());
		return ret;
	}
	@Override
	public void clear() {
		if (null == mAll)
			load();
		mAll.clear();
		mProp.clear();
		save(mProp, mPath);
		_log("clear:"+mAll.toString());
	}
	
	/**
	 * Fields are name, value, domain, path, expiry, version, secure and comment; a record with
	 * fewer than eight parts yields null and is skipped by prop2cookies.
	 */
	public static BasicClientCookie str2cookie(String sCookie) {
		String [] pros=sCookie.split("\n");
		if (pros == null || pros.length < 8) {
			 return null;
		}
		 
		BasicClientCookie cookie = new BasicClientCookie(pros[0], pros[1]);
		cookie.setDomain(pros[2]);
		cookie.setPath(pros[3]);
		String s=pros[4];
		// Expiry is stored in Date.toGMTString form and read back through the Date(String) parser.
		if (!TextUtils.isEmpty(s)) cookie.setExpiryDate(new Date(s));
		s=pros[5];
		if (!TextUtils.isEmpty(s)) cookie.setVersion(Integer.parseInt(s));
		s=pros[6];
		// Any non-empty secure field means secure; cookie2str writes "1" or "".
		cookie.setSecure(!TextUtils.isEmpty(s));
		cookie.setComment(pros[7]);
		return cookie;
	}
	/**
	 * Appends to a caller-supplied builder and returns its whole content, so the builder must
	 * start empty; cookies2prop resets it after each cookie.
	 */
	public static String cookie2str(Cookie cookie,StringBuilder sb) {
		if (null == sb) sb=new StringBuilder(1024);
		sb.append(cookie.getName()).append('\n');
		sb.append(cookie.getValue()).append('\n');
		sb.append(cookie.getDomain()).append('\n');
		sb.append(cookie.getPath()).append('\n');
		Date d=cookie.getExpiryDate();
		sb.append(null==d?"":d.toGMTString()).append('\n');
		sb.append(cookie.getVersion()).append('\n');
		sb.append(cookie.isSecure()?"1":"").append('\n');
		sb.append(cookie.getComment());
		return sb.toString();
	}
	
	/**
	 * Errors are only printed, so a failure returns whatever was written so far.
	 */
	public static String pro2str(Properties pro) {
		 StringWriter sw=new StringWriter(4096);
		try {
			pro.store(sw,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	public static Properties str2pro(String val,Properties pro) {
		if(null==pro) pro=new Properties();
		 StringReader sw=new StringReader(val);
		 try {
			pro.load(sw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return pro;
	}
	public static void load(Properties properties,String path)
	{
		// Clearing first means a missing or unreadable file leaves empty properties.
		properties.clear();
		try (FileInputStream fi=new FileInputStream(path)) {
			properties.load(fi);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void prop2cookies(ArrayList<Cookie> cks,Properties properties) {
		cks.clear();
		for (Iterator<Map.Entry<Object, Object>> i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Object, Object> entry = i.next();
			BasicClientCookie cookie = str2cookie((String) entry.getValue());
			 if (cookie != null) {
				 cks.add(cookie);
			 }
		}
	}
	/**
	 * A name on two domains gives two keys, such as "a.com-sid" and "b.com-sid"; the same domain
	 * and name replace each other.
	 */
	public static String buildKey(Cookie ck){
		return String.format("%s-%s",ck.getDomain(),ck.getName());
	}
	public static void cookies2prop(ArrayList<Cookie> cks,Properties properties) {
		properties.clear();
		StringBuilder sb=new StringBuilder(1024);
		for (Cookie ck : cks) {
			 if(null!= ck)
				 properties.setProperty(buildKey(ck),cookie2str(ck,sb));
			 sb.setLength(0);
		}
	}
	public static void save(Properties properties,String path)
	{
		// Overwrites the file in full; a write failure is only printed and leaves the in-memory
		// state unchanged.
		try (FileOutputStream fo=new FileOutputStream(path)) {
			properties.store(fo, "");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
