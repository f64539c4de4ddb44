/*
 * Copies one cookie from the HTTP client's cookie list into the Android WebView cookie store. It
 * finds the cookie whose domain equals the URL's host, formats it as a Set-Cookie style string
 * with a GMT expiry, then resets the WebView cookies and syncs them.
 */
package z.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import orgx.apache.http.cookie.Cookie;

import z.ext.base.ZGlobalMgr;

public class ZCookieUtil {
	
	public static Cookie getCookieByUrl(String url,ArrayList<Cookie> lst) {
		try {
			url=new URL(url).getHost();
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		for (Cookie ck:lst) {
			if (null != ck) {
				 if (url.equals(ck.getDomain())) {
					  return ck;
				 }
			}
		}
		return null;
	}
	/**
	 * Produces "name=value; domain=...; path=...", plus an expires attribute in English GMT form
	 * when a date exists or addExpire is set.
	 */
	public static String formatCookie(Cookie ck,boolean addExpire) {
		if (null == ck) return null;
		StringBuilder sb=new StringBuilder(512);
		sb.append(ck.getName())
			.append('=').append(ck.getValue())
			.append("; domain=").append(ck.getDomain())
	 		.append("; path=").append(ck.getPath());
		Date d=ck.getExpiryDate();
		if (null == d) {
			 // With no expiry and addExpire, the cookie is given now plus 86,400,000 ms, one day.
			 if(addExpire)
				 d=new Date(System.currentTimeMillis()+1000*3600*24);
		}
		if(null != d){
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; expires=").append(sdf.format(d));
		}
		return sb.toString();
	}
	public static boolean syncWebViewCookies(String url,ArrayList<Cookie> lst) {
		String cookies=formatCookie(getCookieByUrl(url,lst),true);
		// No matching cookie leaves the WebView untouched and returns false.
		if(null == cookies) return false;
		return syncWebViewCookies(url,cookies);
	}
	public static boolean syncWebViewCookies(String url,String cookies){
		try {
			CookieSyncManager csm=CookieSyncManager.createInstance((Context)ZGlobalMgr.getGlobalObj("app"));
			CookieManager cm= CookieManager.getInstance();
			cm.setAcceptCookie(true);  
			// All existing WebView cookies are dropped before the new one is set, so only this
			// string remains.
			cm.removeAllCookie();  
			// An empty url or cookie string still clears the WebView store and returns true.
			if (!(TextUtils.isEmpty(url) || TextUtils.isEmpty(cookies))) {
				cm.setCookie(url, cookies);
			}
			csm.sync();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
