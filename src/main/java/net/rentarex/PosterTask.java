/*
 * Runs one HTTP request per startRequest call on a new named thread. The URL and query come from
 * the subclass's getUrl and getParams, and for POST getBody is written as a UTF-8 form body.
 * Subclasses supply the URL, params, body, extra header and retry policy through the abstract
 * methods. Every attempt ends in handleResult, which clears the running flag and then hands the
 * text to the ReportRequest listener, restarts the request while shouldRetry allows it, or reports
 * failure. The running flag, responseText and retryCount are shared between the caller's thread
 * and the worker thread.
 */
package net.rentarex;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.common.MapUtils;

import app.user.ChannelSdk;
import app.sdk.core.DbSchema.ReportKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public abstract class PosterTask {
    /**
     * Volatile because startRequest sets it on the caller's thread and handleResult clears it on
     * the worker thread. While it is true, startRequest does nothing.
     */
    private volatile boolean mRunning;
    private ReportRequest listener;
    /**
     * Written by the worker thread: reset at the start of each attempt and filled only from a 200
     * body.
     */
    String responseText = "";
    /**
     * Only incrementRetryCount changes it here, and getRetryCount exposes it to subclasses.
     */
    private int retryCount;

    private class PosterRunnable implements Runnable {
        /**
         * Set once the final URL string has been built. The second try block opens the connection
         * from it.
         */
        URL url = null;
        Map map = null;

        @Override
        public void run() {
            // Cleared so a retry does not see the previous attempt's body.
            responseText = "";
            final String url = getUrl();
            if (TextUtils.isEmpty(url)) {
                handleResult("url is null", null, -400);
                return;
            }
            try {
                map = getParams();
                // A null map is an error unless the subclass allows it. In that case buildUrl
                // returns the bare URL.
                if (map == null && !allowsNullParams()) {
                    handleResult("map is null", null, -400);
                    return;
                }
                // The locale is added only to a non-empty map that lacks it. An empty map gets no
                // locale, and buildUrl then appends a lone '?', so "/p" becomes "/p?".
                if (map != null && map.size() > 0 && !map.containsKey(ReportKeys.LOCALE_KEY)) {
                    addParam(map, ReportKeys.LOCALE_KEY, DeviceInfoUtils.getLocaleName(ChannelSdk.getInstance().getContext()));
                }

                String urlStr = buildUrl(map, url);
                if (ALYSDKConstant.DEBUG) {
                    Logger.debug("PosterTask urlStr: " + urlStr);
                    Logger.debug("PosterTask param: " + MapUtils.mapToString(map));
                }
                this.url = new URL(urlStr);

            } catch (Exception e) {
                e.printStackTrace();
                // Any setup failure, such as a malformed URL or a non-String param key, is
                // reported with code -400 and no body and then goes through handleResult's retry
                // logic.
                handleResult(String.valueOf(e), null, -400);
                return;
            }

            HttpURLConnection connection = null;
            int code = 0;

            try {
                connection = (HttpURLConnection) this.url.openConnection();
                // Timeouts are in milliseconds: 25 s to connect and 15 s per read.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                String method = isPost() ? "POST" : "GET";
                connection.setRequestMethod(method);
                // Redirects are not followed, so a 3xx answer counts as a non-200 attempt with an
                // empty body.
                connection.setInstanceFollowRedirects(false);
                if (isPost()) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                } else {
                    connection.setDoOutput(false);
                    connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                }

                connection.setRequestProperty(ReportKeys.HEADER_CONNECTION, ReportKeys.VALUE_KEEP_ALIVE);
                connection.setRequestProperty(ReportKeys.HEADER_ACCEPT, ReportKeys.VALUE_ACCEPT_ALL);
               // The extra header is sent only when the subclass returns a non-empty value.
               String extra = getExtraHeader();
               if (!TextUtils.isEmpty(extra)){
                   connection.setRequestProperty(ReportKeys.HEADER_EXTRA, extra);
               }

                OutputStream os;
                byte[] body;
                ByteArrayOutputStream out;
                if (isPost()) {
                    os = connection.getOutputStream();
                    // getBody is called only for POST. An exception here ends the attempt with
                    // code 0.
                    body = getBody().getBytes("UTF-8");
                    os.write(body);
                    os.close();
                }


                code = connection.getResponseCode();
                if (ALYSDKConstant.DEBUG) {
                    Logger.debug("PosterTask http code: " + code);
                }
                // Only a 200 body is read; any other code leaves responseText empty.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    while (true) {
                        int len = is.read(buf);
                        if (len == -1) {
                            break;
                        }
                        out.write(buf, 0, len);
                    }
                    // Decoded with the platform default charset, unlike the request body, which is
                    // encoded as UTF-8.
                    responseText = out.toString();
                    is.close();
                    out.close();
                }

            } catch (Exception e) {
                if (ALYSDKConstant.DEBUG) {
                    Logger.debug("PosterTask exception: " + e);
                }
                e.printStackTrace();
                // A failed body read is a failed attempt, not an empty 200.
                code = 0;
            } finally {
                // connection may still be null here; the resulting exception is only printed
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Runs on every path of the request, exceptions included; code is 0 when no
                // response code or body was read.
                handleResult("", responseText, code);
            }
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Example: params {a="x y", b=null} with url "/p?t=1" give "/p?t=1&a=x+y&b=". Names and values
     * are URL-encoded as UTF-8 in the map's iteration order. An empty url yields just the query.
     */
    private String buildUrl(Map params, String url) {
        if (params == null) {
            return url;
        }

        if (params != null) {
            StringBuilder queryBuilder = new StringBuilder();

            for (Object key : params.keySet()) {
                // A non-String key throws ClassCastException, which run catches as a setup
                // failure.
                String name = (String) key;
                Object value = params.get(key);
                if (queryBuilder.length() > 0) {
                    queryBuilder.append('&');
                }

                if (value == null) {
                    value = "";
                }
                try {
                    queryBuilder.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                }
            }

            if (url.isEmpty()) {
                return queryBuilder.toString();
            }

            if (url.contains("?")) {
                return url + "&" + queryBuilder.toString();
            } else {
                return url + "?" + queryBuilder.toString();
            }

        } else {
            return url;
        }
    }

    public abstract boolean allowsNullParams();

    public boolean acceptsEmptyBody() {
        return false;
    }

    public boolean isPost() {
        return true;
    }



    public String getThreadName(){
        return "normal";
    }

    /**
     * Synchronized with the isRunning check so two calls cannot start two threads. handleResult
     * calls it again from the worker thread to retry.
     */
    public synchronized void startRequest() {
        if (isRunning()) {
            return;
        }
        mRunning = true;

        synchronized (this) {
            Thread thread = new Thread(new PosterRunnable());
            thread.setName(getThreadName());

            thread.start();
        }

        if (ALYSDKConstant.DEBUG) {
            Logger.debug("start " + getThreadName() + " Post Request...");
        }
    }

    // Passes a non-empty response on, otherwise retries while shouldRetry() allows it before reporting the error.
    private void handleResult(String msg, String result, int code) {
        // Cleared first so a retry, or a listener callback, can start the request again.
        mRunning = false;
        // With no listener the result is dropped and no retry happens.
        if (listener == null) {
            return;
        }

        if (!TextUtils.isEmpty(result)) {
            listener.onSuccess(result, code);
        } else {
            // An empty 200 body counts as success only for subclasses that override
            // acceptsEmptyBody.
            if (code == HttpURLConnection.HTTP_OK && acceptsEmptyBody()) {
                listener.onSuccess(result, code);
            } else {
                if (shouldRetry()) {
                    incrementRetryCount();
                    startRequest();
                } else {
                    // When the device reports no network, the attempt's own message and code are
                    // replaced by "no network" and 10004.
                    if (ChannelSdk.getInstance().isNetworkAvailable()) {
                        listener.onFailure(msg, code);
                    } else {
                        listener.onFailure("no network", 10004);
                    }
                }
            }
        }
    }

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract String getBody() ;


    public abstract String getExtraHeader();


    public abstract boolean shouldRetry();

    public boolean isRunning() {
        return mRunning;
    }

    public void incrementRetryCount() {
        retryCount++;
    }
    public void setListener(ReportRequest listener) {
        this.listener = listener;
    }
    /**
     * Ignores a null map, a null or empty key and a null value, so no null is ever put into the
     * params.
     */
    public void addParam(Map<String, String> paramMap, String key, String value) {
        if (paramMap != null && !TextUtils.isEmpty(key) && value != null) {
            paramMap.put(key, value);
        }
    }
}
