/*
 * Sends one HTTP request per call on a background thread and reports the outcome to a
 * ReportRequest callback. Subclasses supply the URL, the parameter map, the user agent and the
 * retry policy. execute starts a RequestTask thread, which turns the map from getParams into a
 * query string with buildUrl, opens an HttpURLConnection, reads the body only on HTTP 200, and
 * always ends in onRequestComplete. That method clears the running flag, then either calls the
 * callback or, when shouldRetry agrees, raises the retry count and calls execute again. The params
 * map is filled by addParam, addCommonParams and addAbParam, while whatever getParams returns is
 * what gets sent.
 */
package net.rentarex;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.common.MapUtils;
import com.zaltavik.analysis.utils.PrefsStore;

import app.user.ChannelSdk;

import app.sdk.core.DbSchema.ReportKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * -----------------------------------
 * Desc	：Abstract the simple request type
 * -----------------------------------
 */

public abstract class AbstractHttpRequest {

    /**
     * Counts the retries started from onRequestComplete. Only increaseRetryCount changes it and
     * nothing here resets it, so it keeps growing across repeated executes of the same object.
     */
    private int retryCount = 0;
    /**
     * Set by execute and cleared in onRequestComplete; while it is true, further execute calls
     * return at once.
     */
    private volatile boolean mRunning = false;
    /**
     * Receives onSuccess or onFail on the worker thread. When it is null the outcome is only
     * logged, and no retry happens either, because the null check comes before the retry branch.
     */
    private ReportRequest callback;

    /**
     * A ConcurrentHashMap, so caller and worker threads may use it at the same time. It rejects
     * null keys and values, which is why addParam filters them out.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();

    public void addParam(String key, String value) {
        // Empty keys and null values are dropped silently, but an empty-string value is kept.
        if (!TextUtils.isEmpty(key) && value != null)
            params.put(key, value);
    }

    public abstract String getUserAgent(); //userAgent

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isRetryEnabled() {
        return false;
    }

    /**
     * Only changes the method name. The parameters still go into the URL query and setDoOutput
     * stays false, so no body is ever written.
     */
    public boolean isPost() {
        return false;
    }

    /**
     * Only selects the Content-Type header in _do; the parameters are still sent in the URL query.
     */
    public boolean isJson() {
        return false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setCallback(ReportRequest callback) {
        this.callback = callback;
    }

    public abstract String getUrl();

    public abstract boolean shouldRetry();

    public abstract boolean allowNullParams();

    public abstract Map getParams();

    //retry
    public void increaseRetryCount() {
        retryCount += 1;
    }

    public String getRequestName() {
        return "normal";
    }

    /**
     * Overwrites the same keys on every call and needs ChannelSdk to already hold a context and
     * config. Unlike addParam it puts values directly, so a null from any getter throws
     * NullPointerException and skips the puts after it.
     */
    public void addCommonParams() {
        Context context = ChannelSdk.getInstance().getContext();
        params.put("os", "android");
        params.put("androidId", DeviceInfoUtils.getAndroidId(context));
        params.put("systemName", DeviceInfoUtil.getReleaseVersion());
        params.put("systemVersion", DeviceInfoUtils.getOsVersion() + "");
        params.put("brand", DeviceInfoUtil.getManufacturer());
        params.put("model", DeviceInfoUtils.getModel());
        params.put("appVersion", DeviceInfoUtil.getAppVersionName(context) + "");
        params.put("width", "" + DeviceInfoUtils.getScreenWidth(context));
        params.put("height", "" + DeviceInfoUtils.getScreenHeight(context));
        params.put("pkg", "" + DeviceInfoUtils.getPackageName(context));
        params.put("language", DeviceInfoUtils.getLocaleName(context));
        params.put("country", "" + DeviceInfoUtil.getCountry());
        params.put("sdkVer", "4205");
        params.put("gaid", PrefsStore.getString(ReportKeys.PREF_GAID));
        params.put("pid", ChannelSdk.getInstance().getConfig().pid);
        params.put("token", ChannelSdk.getInstance().getConfig().token);
        params.put("openId", DeviceInfoUtils.getOpenId());
        params.put("platform", "android");
        params.put("drmid", DeviceInfoUtil.getDrmId());
        // Only landscape and portrait set the key. Any other orientation leaves "orieatation"
        // absent, or holding the value from an earlier call.
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            params.put("orieatation", "l");
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            params.put("orieatation", "p");
        }

        try {
            // buildUrl encodes every value again, so "ab" reaches the query string encoded twice:
            // a space becomes "+" here and "%2B" on the wire.
            String abtest = URLEncoder.encode(AbTestCache.abValue,"utf-8");
            params.put("ab",abtest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the same "ab" handling as addCommonParams, for requests that need only this
     * parameter.
     */
    public void addAbParam(){
        try {
            String abtest = URLEncoder.encode(AbTestCache.abValue,"utf-8");
            params.put("ab",abtest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per attempt, from the finally block of _do or from run when the URL is empty. A
     * non-empty body always counts as success whatever the code, and an empty body succeeds only
     * on 200. Anything else, such as code 0 after a timeout or a 404, goes to retry or failure.
     */
    private void onRequestComplete(String errorMsg, String body, int httpCode) {
        if (ALYSDKConstant.DEBUG) {
            Logger.log("didComplete in "+ getRequestName() +
                    " body:" + (body == null ? "null" : body) + ", code:" + httpCode + ", errorMsg:" + errorMsg);
        }

        // Cleared before the callback and before any retry; otherwise the retry's execute would
        // see the request as still running and return at once.
        mRunning = false;

        if (callback == null) return;
        if (!TextUtils.isEmpty(body)) {
            callback.onSuccess(body, httpCode);
            return;
        }

        if (httpCode == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(body, httpCode);
        } else {
            if (shouldRetry()) {
                increaseRetryCount();
                // Starts a new thread. This thread then returns into the finally block of _do and
                // disconnects its old connection.
                execute();
            } else {
                // When there is no network, the caller's message and code are replaced with "no
                // network" and 10004.
                if (!ChannelSdk.getInstance().isNetworkAvailable()) {
                    callback.onFailure("no network", 10004);
                } else {
                    callback.onFailure(errorMsg, httpCode);
                }
            }
        }
    }

    /**
     * Each call creates a new thread named after getRequestName, so callbacks never run on the
     * caller's thread.
     */
    public synchronized void execute() {
        if (isRunning()) return;

        mRunning = true;
        synchronized (this) {
            Thread getterThread = new Thread(new RequestTask());
            getterThread.setName(getRequestName());
            getterThread.start();
        }
        if (ALYSDKConstant.DEBUG) {
            Logger.log("start "+ getRequestName() +"  Request through HttpGet...");
        }

    }

    private class RequestTask implements Runnable {
        @Override
        public void run() {
            String urlStr = getUrl();
            if (TextUtils.isEmpty(urlStr)) {
                onRequestComplete("url is null", null, -400);
                return;
            }
            // A null map goes on to _do, which fails it unless allowNullParams. If getParams or
            // the request setup throws before the attempt completed, the failure is reported.
            try {
                Map map = getParams();
                _do(map, urlStr);
            } catch (Throwable e) {
                e.printStackTrace();
                if (isRunning()) {
                    onRequestComplete(String.valueOf(e), null, 0);
                }
            }
        }

        private void _do(Map map, String urlStr) {
            if (map == null && !allowNullParams()) {
                onRequestComplete("map is null", null, -400);
                return;
            }

            // Parameters always go into the URL query, for POST as well as GET.
            urlStr = buildUrl(map, urlStr);

            if (ALYSDKConstant.DEBUG) {
                Logger.log("GetterTask urlStr: " + urlStr);
                Logger.log("GetterTask param: " + MapUtils.mapToString(map));
            }
            // If parsing fails, url stays null and openConnection throws. The catch below logs it,
            // and onRequestComplete still runs with code 0.
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            int code = 0;
            String result = "";
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Both the connect and the read timeout are 2000 ms. A timeout lands in the catch
                // and reports code 0.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setUseCaches(false);

                conn.setRequestMethod(isPost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx code is reported as a failure with an empty
                // body.
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(false);//no put data

                //设置请求头
                if (isJson()) { //json
                    conn.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_JSON);
                } else {
                    conn.setRequestProperty(ReportKeys.HEADER_CONTENT_TYPE, ReportKeys.CONTENT_TYPE_FORM);
                }

                conn.setRequestProperty(ReportKeys.HEADER_CONNECTION, ReportKeys.VALUE_KEEP_ALIVE);
                conn.setRequestProperty(ReportKeys.HEADER_ACCEPT, ReportKeys.VALUE_ACCEPT_ALL);

                String userAgent = getUserAgent();

                if (!TextUtils.isEmpty(userAgent)) {
                    conn.setRequestProperty(ReportKeys.HEADER_USER_AGENT, userAgent);
                }

                code = conn.getResponseCode();
                if (ALYSDKConstant.DEBUG) {
                    Logger.log("GetterTask http code: " + code);
                }
                // Only a 200 body is read. For any other code result stays empty, and
                // onRequestComplete treats the attempt as a failure.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream inStream = conn.getInputStream();
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    result = outStream.toString();

                    inStream.close();
                    outStream.close();
                }

            } catch (Exception e) {
                Logger.log("GetterTask exception: " + e);
                e.printStackTrace();
                // A failed body read is a failed attempt, not an empty 200.
                code = 0;
            } finally {
                // Runs on every path through _do. It runs before disconnect, so a retry thread can
                // start while this connection is still open. When conn is null, disconnect throws
                // and the exception is caught below.
                onRequestComplete("", result, code);
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private String buildUrl(Map params, String url) {
        if (params == null) {
            return url;
        }
        if (params != null) {
            StringBuilder encodedParams = new StringBuilder();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                Object value = params.get(key);

                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                if (value == null) {
                    value = "";
                }

                try {
                    encodedParams.append(URLEncoder.encode(key, "UTF-8")).append('=').
                            append(URLEncoder.encode(value.toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            if(url.isEmpty()){
                return encodedParams.toString();
            }else if(url.contains("?")){
                return url+"&"+encodedParams.toString();
            }else{
                return url+"?"+encodedParams.toString();
            }

        }
        return url;
    }
}
