/*
 * Collects request parameters in two maps keyed by name: plain string values in urlParams, and
 * file uploads in fileParams. fileParams exists only while it holds an entry. ZHttpItem reads them
 * to build a GET query through appendUrl, a form body through nameValuePairs, or an upload when
 * fileParams is non-empty. Putting a key again replaces its value, and putting null removes it.
 */
package z.http;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import orgx.apache.http.client.utils.URLEncodedUtils;
import orgx.apache.http.message.BasicNameValuePair;

public class ZHttpParams {

    /**
     * For a file parameter, value holds the content type, not a text value.
     */
    public static class ZParam {
        public String key;
        public String value;
        public File file;

        public ZParam(String k, String v) {
            key = k;
            value = v;
        }

        public ZParam(String k, File f, String ct) {
            key = k;
            value = ct;
            file = f;
        }
    }

    public HashMap<String, ZParam> urlParams = new HashMap<>();
    public HashMap<String, ZParam> fileParams;

    public ZHttpParams put(String key, long val) {
        return put(key, String.valueOf(val));
    }

    public ZHttpParams put(String key, int val) {
        return put(key, String.valueOf(val));
    }

    public ZHttpParams put(String key, double val) {
        return put(key, String.valueOf(val));
    }

    /**
     * A null value removes the key, so urlParams never holds a null value.
     */
    public ZHttpParams put(String key, String val) {
        if (null != val) {
            urlParams.put(key, new ZParam(key, val));
        } else {
            urlParams.remove(key);
        }
        return this;
    }

    public String getString(String key) {
        ZParam param = urlParams.get(key);
        return null != param ? param.value : null;
    }

    /**
     * The stored string is parsed on every read. A non-numeric value throws NumberFormatException
     * instead of returning def.
     */
    public int getInt(String key, int def) {
        String val = getString(key);
        return null != val ? Integer.valueOf(val) : def;
    }

    public long getLong(String key, long def) {
        String val = getString(key);
        return null != val ? Long.valueOf(val) : def;
    }

    public double getDouble(String key, double def) {
        String val = getString(key);
        return null != val ? Double.valueOf(val) : def;
    }

    public ZHttpParams put(String key, File val) {
        return put(key, val, null);
    }

    /**
     * A null ct is filled in by matching the file name. A null file removes the key, and
     * fileParams returns to null once it is empty.
     */
    public ZHttpParams put(String key, File val, String ct) {
        if (null != val) {
            if (null == fileParams) {
                fileParams = new HashMap<>();
            }
            if (null == ct) {
                ct = ZContentType.matchContentType4File(val.getName());
            }
            fileParams.put(key, new ZParam(key, val, ct));
        } else if (null != fileParams) {
            fileParams.remove(key);
            if (fileParams.size() == 0) {
                fileParams = null;
            }
        }
        return this;
    }

    public void removeAll() {
        urlParams.clear();
        if (null != fileParams) {
            fileParams.clear();
            fileParams = null;
        }
    }

    /**
     * Touches only urlParams; a file parameter is removed by putting a null File.
     */
    public void remove(String k) {
        urlParams.remove(k);
    }

    /**
     * Appends '?' when the URL has no query, and '&' when it has one not already ending in '&'.
     * The UTF-8 encoded pairs follow. Example: x?a=1 plus b=2 gives x?a=1&b=2, and a URL ending in
     * '?' also gets '&'.
     */
    public String appendUrl(String url) {
        if (urlParams.size() == 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(1024 << 1);
        sb.append(url);

        if (url.indexOf('?') > -1) {
            if (url.charAt(url.length() - 1) != '&') {
                sb.append('&');
            }
        } else {
            sb.append('?');
        }
        ArrayList<BasicNameValuePair> nameValuePairs = nameValuePairs();
        sb.append(URLEncodedUtils.format(nameValuePairs, "UTF-8"));
        return sb.toString();
    }

    public ArrayList<BasicNameValuePair> nameValuePairs() {
        // Order follows HashMap iteration, so it can differ from insertion order.
        ArrayList<BasicNameValuePair> params = new ArrayList<>(urlParams.size() + 1);
        for (Map.Entry<String, ZParam> it : urlParams.entrySet()) {
            ZParam zp = it.getValue();
            params.add(new BasicNameValuePair(zp.key, zp.value));
        }
        return params;
    }

    /**
     * 将参数按参数名字典序拼接为 key1=value1&key2=value2...
     */
    public StringBuilder toOrderString() {
        StringBuilder result = new StringBuilder();
        // 按 key 排序
        TreeSet<String> ts = new TreeSet<String>();
        // TreeSet sorts keys by String.compareTo, so uppercase sorts before lowercase. Example:
        // b=2 and A=1 give A=1&b=2.
        ts.addAll(urlParams.keySet());
        for (String entry : ts) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(entry);
            result.append("=");
            // Values are appended raw, without the URL encoding that appendUrl applies.
            result.append(urlParams.get(entry).value);
        }
        return result;
    }
}
