/*
 * Runs an HTTP GET or POST on a shared cached thread pool and reports the outcome to a
 * ReportRequest callback, retrying while the subclass allows it. execute() sets the running flag
 * and submits a GetterTask. The task asks the subclass for the URL and params, encodes the params
 * into the query string for GET or the body for POST, sends the request and reads a 200 body. It
 * then calls onSuccess, resubmits itself through execute(), or calls onFailure, all on the pool
 * thread. The running flag is cleared on every exit path, and before execute() when retrying,
 * because execute() ignores calls while it is set.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步请求
 */
public abstract class RetryableRequest {

    /**
     * Created lazily on the first execute() and shared by every instance; being a cached pool,
     * concurrent requests each get a thread.
     */
    private static ExecutorService executor;
    /**
     * Set by execute() and cleared by stopRunning() on every path out of GetterTask.run(); while
     * it is set, further execute() calls do nothing.
     */
    private volatile boolean mRunning;
    /**
     * Only ever incremented, so shouldRetry() implementations can cap attempts by reading
     * getRetryCount().
     */
    private int retryCount;
    private ReportRequest callback;
    /**
     * Filled by addHeader() and addAbTestHeader(); GetterTask also adds the process name here when
     * params lack that key.
     */
    protected Map<String, String> headers = new ConcurrentHashMap<>();

    public RetryableRequest() {

    }


    /**
     * 构建url
     */
    private String buildUrl(Map params, String url) {
        if (params == null) {
            return url;
        }
        // 将请求的参数和值格式化
        String paramsToUrl = null;
        if (params != null) {
            StringBuilder body = new StringBuilder();

            for (Object key : params.keySet()) {
                String name = (String) key;
                Object value = params.get(name);

                if (body.length() > 0) {
                    body.append('&');
                }

                if (value == null) {
                    value = "";
                }

                try {
                    body.append(URLEncoder.encode(name, "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(value.toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            paramsToUrl = body.toString();
        }
        if (paramsToUrl != null) {
            if (url.isEmpty()) {
                url = paramsToUrl;
            } else {
                if (!url.contains("?")) {
                    url = url + "?" + paramsToUrl;
                } else {
                    url = url + "&" + paramsToUrl;
                }
            }
        }

        return url;
    }

    public void addHeader(String key, String value) {
        // Empty keys and null values are skipped silently.
        if (!TextUtils.isEmpty(key) && value != null) {
            headers.put(key, value);
        }
    }

    private void stopRunning() {
        mRunning = false;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Subclasses override this to treat a 200 with an empty body as success rather than sending it
     * down the retry or failure path.
     */
    public boolean acceptEmptyResponse() {
        return false;
    }

    /**
     * When true, GET requests send the JSON content type instead of the form one; POST ignores it.
     */
    public boolean hasAltAccept() {
        return false;
    }

    public void addAbTestHeader() {
        headers.put("ab", AbTestCache.abValue);
    }

    public synchronized void execute() {

        // A task for this instance is still in flight, so the call is dropped.
        if (isRunning()) {
            return;
        }

        mRunning = true;

        // The shared pool is created lazily on first use, with a second check under the class
        // lock.
        if (executor == null) {
            synchronized (RetryableRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new GetterTask());
        if (ALYSDKConstant.DEBUG) Logger.log("startRequest...");
    }

    public boolean isPostRequest() {
        return false;
    }

    public abstract String getUrl();

    public abstract Map getParams();

    public boolean isRunning() {
        return mRunning;
    }

    public void setCallback(ReportRequest callback) {
        this.callback = callback;
    }

    /**
     * Consulted after each unsuccessful attempt. Returning true resubmits this same instance, so
     * it must eventually return false to end the loop.
     */
    public abstract boolean shouldRetry();

    public void incrementRetryCount() {
        retryCount++;
    }

    /**
     * 异步请求
     */
    private class GetterTask implements Runnable {

        URL url = null;
        Map params = null;

        GetterTask() {

        }

        @Override
        public void run() {
            String urlStr = getUrl();
            // An empty URL fails at once with code -400.
            if (TextUtils.isEmpty(urlStr)) {
                stopRunning();
                if (callback != null) {
                    callback.onFailure("url is null", -400);
                }
                return;
            }
            HttpURLConnection connection = null;
            String response = "";
            int code = 0;

            try {
                // getParams() runs inside try, so a subclass that throws leaves params null, and
                // the null check below handles that.
                params = getParams();

                // The process name is added as a header only for a non-empty params map that lacks
                // that key.
                if (null != params && params.size() > 0 && (!params.containsKey(ReportKeys.PROCESS_NAME_KEY))) {
                    addHeader(ReportKeys.PROCESS_NAME_KEY, DeviceInfoUtils.getCurrentProcessName(ChannelSdk.getInstance().getContext()));
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The task goes on only with params, or when the subclass allows null; otherwise it
            // stops without calling the callback.
            if (!(params != null || allowsNullParams())) {
                stopRunning();
                if (ALYSDKConstant.DEBUG) Logger.log("GetterTask fail: map is null");
                return;
            }

            // POST 请求的参数写在请求体中
            if (!isPostRequest()) {
                // GET appends params to the URL; POST leaves the URL unchanged and writes the
                // params as the body further down.
                urlStr = buildUrl(params, urlStr);
            }

            if (ALYSDKConstant.DEBUG) Logger.log("GetterTask urlStr: " + urlStr);

            if (ALYSDKConstant.DEBUG) Logger.log("GetterTask param: " + MapUtils.mapToString(params));

            try {
                url = new URL(urlStr);

            } catch (MalformedURLException e) {

                e.printStackTrace();

            }
            // A malformed URL leaves url null, and the task fails like an empty URL.
            if (url == null) {
                stopRunning();
                if (ALYSDKConstant.DEBUG) Logger.log("GetterTask fail: url is null");
                if (callback != null) {
                    callback.onFailure("url is null", -400);
                }
                return;
            }

            try {

                connection = (HttpURLConnection) url.openConnection();

                // Timeouts are in milliseconds: 25 s to connect and 15 s per read. An expiry
                // throws, and the code is then 0.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);

                if (isPostRequest()) {
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod("GET");
                }

                // Redirects are not followed, so a 3xx comes back as a non-200 code with no body
                // read.
                connection.setInstanceFollowRedirects(false);
                if (isPostRequest()) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_TEXT);
                } else {
                    connection.setDoOutput(false);
                    if (hasAltAccept()) {
                        connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_JSON);
                    } else {
                        connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                    }
                }
                connection.setRequestProperty(ReportKeys.HEADER_CONNECTION, ReportKeys.VALUE_KEEP_ALIVE);
                connection.setRequestProperty(ReportKeys.HEADER_ACCEPT, ReportKeys.VALUE_ACCEPT_ALL);

                // Despite the method name, the value goes in the extra header, and only when it is
                // non-empty.
                String extra = getContentType();
                if (ALYSDKConstant.DEBUG) Logger.log(ReportKeys.HEADER_EXTRA + ": " + extra);
                if (!TextUtils.isEmpty(extra)) {
                    connection.setRequestProperty(ReportKeys.HEADER_EXTRA, extra);
                }
                // The headers filled by addHeader (the process name) and the AB value go out with
                // every request.
                addAbTestHeader();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                if (isPostRequest()) {
                    OutputStream outStream = connection.getOutputStream();
                    // The body is the same encoded pair string a GET would put in its query,
                    // without the leading '?'.
                    outStream.write(buildUrl(params, "").getBytes("UTF-8"));
                    outStream.close();
                }

                code = connection.getResponseCode();

                if (ALYSDKConstant.DEBUG) Logger.log("GetterTask http code: " + code);

                // Only a 200 body is read, and other codes keep response empty; toString() decodes
                // with the platform default charset.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();

                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    byte[] bytes = new byte[4096];

                    int readCount = 0;

                    while ((readCount = is.read(bytes)) != -1) {
                        os.write(bytes, 0, readCount);
                    }

                    response = os.toString();

                    is.close();
                    os.close();
                }

            } catch (Exception e) {

                Logger.log("GetterTask exception: " + e);

                e.printStackTrace();
                // A failed body read is a failed attempt, not an empty 200.
                code = 0;

            } finally {

                try {

                    // This runs even when openConnection() failed; a null connection throws here
                    // and is caught.
                    connection.disconnect();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // A non-empty body, only possible with 200, is success. On success the flag clears
            // after the callback, so calling execute() from inside onSuccess is ignored.
            if (!TextUtils.isEmpty(response)) {
                if (callback != null) {
                    callback.onSuccess(response, code);
                }
                stopRunning();
            } else if (code == HttpURLConnection.HTTP_OK && acceptEmptyResponse()) {
                if (callback != null) {
                    callback.onSuccess(response, code);
                }
                stopRunning();
            } else {
                if (shouldRetry()) {
                    incrementRetryCount();
                    // The flag must be cleared before execute(), or the guard there would drop the
                    // retry; the retry runs as a new task on the pool.
                    stopRunning();
                    execute();
                } else {
                    stopRunning();
                    if (callback != null) {
                        // With no network the code is 10004; otherwise it is the HTTP code, or 0
                        // if the request threw before a code arrived.
                        if (!ChannelSdk.getInstance().isNetworkAvailable()) {
                            callback.onFailure("no network",10004);
                        } else {
                            callback.onFailure("",code);
                        }
                    }
                }
            }
        }
    }

    /**
     * When this is false, a null params map ends the task silently.
     */
    public abstract boolean allowsNullParams();

    public abstract String getContentType();

}
