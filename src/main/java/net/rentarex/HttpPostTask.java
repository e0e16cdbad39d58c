/*
 * Sends a POST whose params go in the URL query and whose body comes from getBody(), on a shared
 * cached thread pool, reporting to a ReportRequest callback. execute() sets the running flag and
 * submits a PostRunnable. The task adds the process name to the params, builds the URL and writes
 * the body. It reads a 200 response into responseBody and then calls onSuccess, retries through
 * execute(), or calls onFailure, on the pool thread. The flag is cleared on every exit, and before
 * execute() when retrying, because execute() ignores calls while it is set.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpPostTask {

    /**
     * Created lazily on the first execute() and shared by all instances of this class.
     */
    private static ExecutorService executor;
    /**
     * Guards execute(); it is cleared on every exit from PostRunnable.run().
     */
    private volatile boolean mRunning;
    private int retryCount;
    private ReportRequest callback;
    /**
     * Cleared when a request starts and written only when a 200 body is read; the outcome check
     * after the request reads this field.
     */
    String responseBody = "";

    public HttpPostTask() {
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


    public void putParam(Map<String, String> params, String key, String value) {
        // A null map, empty key or null value is ignored; otherwise the map must accept put().
        if (params != null && !TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
    }

    private void stopRunning() {
        mRunning = false;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Override this to accept a 200 with an empty body as success.
     */
    public boolean acceptEmptyResponse() {
        return false;
    }

    public synchronized void execute() {
        if (isRunning()) {
            return;
        }

        mRunning = true;

        if (executor == null) {
            synchronized (HttpPostTask.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new PostRunnable());
        if (ALYSDKConstant.DEBUG) Logger.log("startRequest...");


    }

    /**
     * True by default, so the body is written. Overriding it to false sends a GET and skips
     * getBody().
     */
    public boolean isPostRequest() {
        return true;
    }

    public abstract String getUrl();

    /**
     * Encoded as UTF-8 and written as the request body, only for POST and after the headers are
     * set.
     */
    public abstract String getBody();

    public abstract Map getParams();

    public boolean isRunning() {
        return mRunning;
    }

    public void setCallback(ReportRequest callback) {
        this.callback = callback;
    }

    /**
     * Asked after each unsuccessful attempt; true resubmits this same instance.
     */
    public abstract boolean shouldRetry();

    public void incrementRetryCount() {
        retryCount++;
    }

    private class PostRunnable implements Runnable {

        URL url = null;
        Map params = null;

        PostRunnable() {

        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            responseBody = "";
            String urlStr = getUrl();
            // An empty URL fails at once with code -400.
            if (TextUtils.isEmpty(urlStr)) {
                stopRunning();
                if (callback != null) {
                    callback.onFailure("url is null", -400);
                }
                return;
            }
            int code = 0;

            try {
                // A throwing getParams() or a malformed URL lands in the catch below with url
                // still null, and the task fails like an empty URL.
                params = getParams();
                // Null params end the task without a callback unless allowsNullParams() is true.
                if (!(params != null || allowsNullParams())) {
                    stopRunning();
                    if (ALYSDKConstant.DEBUG) Logger.log("PosterTask fail: map is null");
                    return;
                }

                // The process name is put into the params map returned by getParams(), so it also
                // appears in the query string.
                if (null != params && params.size() > 0 && (!params.containsKey(ReportKeys.PROCESS_NAME_KEY))) {
                    putParam(params, ReportKeys.PROCESS_NAME_KEY, DeviceInfoUtils.getCurrentProcessName(ChannelSdk.getInstance().getContext()));
                }

                // Params go in the query string even for POST; the body comes from getBody()
                // instead.
                urlStr = buildUrl(params, urlStr);

                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask urlStr: " + urlStr);

                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask param: " + MapUtils.mapToString(params));

                url = new URL(urlStr);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url == null) {
                stopRunning();
                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask fail: url is null");
                if (callback != null) {
                    callback.onFailure("url is null", -400);
                }
                return;
            }

            try {

                connection = (HttpURLConnection) url.openConnection();

                // Timeouts are in milliseconds: 25 s to connect and 15 s per read; a timeout
                // throws, and the code is then 0.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);

                if (isPostRequest()) {
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod("GET");
                }

                // Redirects are not followed, so a 3xx ends with a non-200 code and no body.
                connection.setInstanceFollowRedirects(false);
                if (isPostRequest()) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Both branches use the form content type.
                    connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                } else {
                    connection.setDoOutput(false);
                    connection.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                }
                connection.setRequestProperty(ReportKeys.HEADER_CONNECTION, ReportKeys.VALUE_KEEP_ALIVE);
                connection.setRequestProperty(ReportKeys.HEADER_ACCEPT, ReportKeys.VALUE_ACCEPT_ALL);

                // Despite the method name, the value is sent in the extra header, and only when it
                // is non-empty.
                String extra = getContentType();
                if (ALYSDKConstant.DEBUG) Logger.log(ReportKeys.HEADER_EXTRA + ": " + extra);
                if (!TextUtils.isEmpty(extra)) {
                    connection.setRequestProperty(ReportKeys.HEADER_EXTRA, extra);
                }

                if (isPostRequest()) {

                    OutputStream outStream = connection.getOutputStream();

                    outStream.write(getBody().getBytes("UTF-8"));

                    outStream.close();
                }

                code = connection.getResponseCode();

                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask http url: " + url);
                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask http method: " + (isPostRequest() ? "POST" : "GET"));
                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask http param: " + buildUrl(params, ""));
                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask http code: " + code);

                // Only a 200 body is read, decoded with the platform default charset.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();

                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    byte[] bytes = new byte[1024];

                    int readCount = 0;

                    while ((readCount = is.read(bytes)) != -1) {
                        os.write(bytes, 0, readCount);
                    }

                    responseBody = os.toString();

                    is.close();
                    os.close();
                }

            } catch (Exception e) {
                if (ALYSDKConstant.DEBUG) Logger.log("PosterTask exception: " + e);
                e.printStackTrace();
                // A failed body read is a failed attempt, not an empty 200.
                code = 0;

            } finally {
                try {

                    // This also runs when openConnection() failed; a null connection throws here
                    // and is caught.
                    connection.disconnect();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // A non-empty body is success, and so is a 200 with an empty body when
            // acceptEmptyResponse() is true; anything else retries or fails.
            if (!TextUtils.isEmpty(responseBody)) {
                if (callback != null) {
                    callback.onSuccess(responseBody, code);
                }
                stopRunning();
            } else if (code == HttpURLConnection.HTTP_OK && acceptEmptyResponse()) {
                if (callback != null) {
                    callback.onSuccess(responseBody, code);
                }
                stopRunning();
            } else {
                if (shouldRetry()) {
                    incrementRetryCount();
                    // The flag is cleared first so the guard in execute() does not drop the retry.
                    stopRunning();
                    execute();
                } else {
                    stopRunning();
                    if (callback != null) {
                        // With no network the code is 10004; otherwise it is the HTTP code, or 0
                        // if the request threw before a code was read.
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

    /**
     * Sent in the extra header when it is non-empty, not as the content type.
     */
    public abstract String getContentType();

}
