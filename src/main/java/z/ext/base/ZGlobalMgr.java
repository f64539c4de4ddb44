/*
 * A static, thread-safe name-to-object map shared by the whole process; entries last until
 * replaced or deleted, and an unknown key reads as null.
 */
package z.ext.base;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide objects by name, such as the application Context under "app".
 */
public class ZGlobalMgr {
	private static final ConcurrentHashMap<String, Object> sObjs = new ConcurrentHashMap<>();

	private ZGlobalMgr() {}

	public static Object getGlobalObj(String key) {
		return sObjs.get(key);
	}

	public static void setGlobalObj(String key, Object obj) {
		// ConcurrentHashMap rejects null keys and values, so storing null throws
		// NullPointerException; use deleteGlobalObj to clear an entry.
		sObjs.put(key, obj);
	}

	public static void deleteGlobalObj(String key) {
		sObjs.remove(key);
	}
}
