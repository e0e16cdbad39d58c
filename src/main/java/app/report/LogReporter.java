/*
 * Sends each log event as a POST report and keeps the pending reports in a shared list until they
 * finish or give up. The lazily created singleton builds a parameter map per event from basic
 * info, common fields and the caller's extras. It then wraps the map in a ReportTask, which
 * registers with the request queue, adds it to the list, sends a digest to the progress listener,
 * and passes it through submitTask's gates. A task that cannot go yet waits for a user-id callback
 * or a network change, and both call back into submitTask. The final result goes to the outer
 * listener, after which the task leaves the list and the queue.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkApi;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.PrefsStore;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFReportListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.sdk.core.DbSchema.ReportKeys;
import net.rentarex.ReportRequest;
import net.rentarex.RetryableRequest;
import app.sdk.core.network.observer.NetworkCallback;
import app.sdk.core.network.observer.RequestQueue;
import app.user.ChannelSdk;
import app.network.ReportUtils;

/**
 * 这个类主要用来发送日志上报请求,并管理待发送的上报任务。
 */
public class LogReporter {
    /**
     * Receives progress text from summarizeParams and notifyListener; while it is null, both do
     * nothing.
     */
    private ZFReportListener reportListener;
    /**
     * Shared between threads; logReport and removeTask lock on this list. A task stays here from
     * logReport until it gives up in submitTask or finishes in onSuccess.
     */
    private ArrayList<ReportTask> tasks = new ArrayList<ReportTask>();

    /**
     * Overwrites any same keys already copied by addBaseParams. A missing stored user id or token
     * becomes "", while the event id and type are stored as passed, including null.
     */
    private void fillCommonParams(Context ctx, Map<String, String> mapParams,
                                  String eventType, String eventId) {
        String userId = PrefsStore.getString(ReportKeys.PREF_USER_ID_KEY);
        if (userId == null) {
            userId = "";
        }
        mapParams.put(ReportKeys.PARAM_USER_ID, userId);
        String token = PrefsStore.getString(ReportKeys.PREF_TOKEN_KEY);
        if (token == null) {
            token = "";
        }
        mapParams.put(ReportKeys.PARAM_LOCALE, DeviceInfoUtils.getLocaleName(ctx));
        // Read from the channel SDK config on every call; appId is stored in its text form through
        // String.valueOf.
        mapParams.put(ReportKeys.PARAM_APP_KEY, ChannelSdk.getInstance().getConfig().appKey);
        mapParams.put(ReportKeys.PARAM_APP_ID, String.valueOf(ChannelSdk.getInstance().getConfig().appId));
        // Builds a new device snapshot for each report and stores it as one JSON string value.
        mapParams.put(ReportKeys.PARAM_DEVICE_INFO, new DeviceInfo(ctx).toJson());
        mapParams.put(ReportKeys.PARAM_PACKAGE_NAME, ctx.getPackageName());
        mapParams.put(ReportKeys.PARAM_ACCOUNT_ID, ChannelSdk.getInstance().getConfig().accountId);
        mapParams.put(ReportKeys.PARAM_DEVICE_MODEL, ReportUtils.getDeviceModel());
        mapParams.put(ReportKeys.PARAM_NETWORK_TYPE, ReportUtils.getNetworkType());

        // The value is cast to String, so a value of another type under that key throws; an absent
        // key gives "".
        String extra = SdkApi.getExtraMap().containsKey(ReportKeys.EXTRA_KEY) ? (String) SdkApi.getExtraMap().get(ReportKeys.EXTRA_KEY) : "";
        mapParams.put(ReportKeys.PARAM_EXTRA, extra);
        mapParams.put(ReportKeys.PARAM_TOKEN, token);
        mapParams.put(ReportKeys.PARAM_EVENT_ID, eventId);
        mapParams.put(ReportKeys.PARAM_EVENT_TYPE, eventType);
        mapParams.put(ReportKeys.PARAM_SDK_VERSION, "4.2.0.5");

        // Uses a literal key here rather than a ReportKeys constant.
        mapParams.put("drmid", DeviceInfoUtil.getDrmId());
    }

    /**
     * The basic info map is copied first, so fillCommonParams wins on any key that both set.
     */
    private void addBaseParams(Map<String, String> mapParams, Context ctx, String eventType, String eventId) {
        mapParams.putAll(DeviceInfoUtil.getBasicInfoMap(ctx));
        fillCommonParams(ctx, mapParams, eventType, eventId);

    }

    /**
     * Volatile, so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile LogReporter instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static LogReporter getInstance() {
        if (instance == null) {
            synchronized (LogReporter.class) {
                if (instance == null) {
                    instance = new LogReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a semicolon-separated digest only when a listener is set; the "" + concatenation
     * turns a missing key into "null", and extra info shows only if logReport stored it.
     */
    private void summarizeParams(Map<String, String> mapParams) {
        if (reportListener != null) {
            StringBuffer sf = new StringBuffer();
            sf.append(ReportKeys.PARAM_TASK_COUNT + tasks.size()).append(";");
            sf.append(ReportKeys.PARAM_USER_ID).append(" :").append("" + mapParams.get(ReportKeys.PARAM_USER_ID)).append(";");
            sf.append(ReportKeys.PARAM_TOKEN).append(" :").append("" + mapParams.get(ReportKeys.PARAM_TOKEN)).append(";");
            sf.append(ReportKeys.PARAM_APP_KEY).append(" :").append("" + mapParams.get(ReportKeys.PARAM_APP_KEY)).append(";");
            sf.append(ReportKeys.PARAM_EVENT_ID).append(" :").append("" + mapParams.get(ReportKeys.PARAM_EVENT_ID)).append(";");
            sf.append(ReportKeys.PARAM_EVENT_TYPE).append(" :").append("" + mapParams.get(ReportKeys.PARAM_EVENT_TYPE)).append(";");
            sf.append(ReportKeys.PARAM_DEVICE_MODEL).append(" :").append("" + mapParams.get(ReportKeys.PARAM_DEVICE_MODEL)).append(";");
            sf.append(ReportKeys.PARAM_NETWORK_TYPE).append(" :").append("" + mapParams.get(ReportKeys.PARAM_NETWORK_TYPE)).append(";");
            sf.append(ReportKeys.PARAM_EXTRA_INFO).append(" :").append("" + mapParams.get(ReportKeys.PARAM_EXTRA_INFO)).append(";");
            sf.append(ReportKeys.PARAM_SDK_VERSION).append(" :4.2.0.5;");
            reportListener.onReport(ReportKeys.REPORT_EVENT_NAME, sf.toString());
        }
    }

    private void notifyListener(String event, String data) {
        if (reportListener != null) {
            reportListener.onReport(event, data);
        }
    }

    public void setReportListener(ZFReportListener listener) {
        this.reportListener = listener;
    }

    /**
     * Sends the report task's request to the server.
     *
     * @param task the report task to send.
     */
    protected void submitTask(ReportTask task) {
        // A task that is already sending is skipped, so network or user-id callbacks during a
        // request don't start a second one.
        if (task.isRunning()) return;//avoid re-entering

        // The task stays in the list and waits; its onSuccess(String) fills the account id and
        // calls back here.
        if (!task.hasUserId()) {
            task.requestUserId();
            Logger.log("logReportRequest() The userId is not exist, wait to send after got it");
            this.notifyListener(ReportKeys.NOTIFY_START,
                    "logReportRequest() The userId is not exist, wait to send after got it.");
            return;
        }

        // When the channel SDK is not initialized, nothing happens and the task stays pending
        // until a later callback submits it again.
        if (ChannelSdk.getInstance().isInited()) {
            if (task.shouldRetry()) {
                this.notifyListener(ReportKeys.NOTIFY_START,
                        "logReportRequest() start, left retry times: " + task.getRetryCount());
                task.execute();
            } else {
                this.notifyListener(ReportKeys.NOTIFY_GIVE_UP,
                        "logReportRequest() give up after max retry times.");
                this.removeTask(task);
            }
        }

    }

    /**
     * Returns false only when there is no context; otherwise it returns true once the task is
     * queued, whatever the send later yields.
     */
    public boolean logReport(String payload,
                             String extraInfo,
                             String eventType,
                             String eventId,
                             HashMap<String, String> extraParams) {
        Context ctx = ChannelSdk.getInstance().getContext();
        if (ctx == null) {
            Logger.error("The  TASDK is not inited, the context can't be null.");
            // The error report for a missing context goes out only when a user id is known.
            if (!TextUtils.isEmpty(SdkApi.getUserId())) {
                SdkApi.reportError("NPE_ZF_LOG", payload);
            }
            return false;
        }

        final Map<String, String> mapParams = new HashMap<String, String>(14);
        addBaseParams(mapParams, ctx, eventType, eventId);
        mapParams.put(ReportKeys.PARAM_EVENT_NAME, payload);

        if (!TextUtils.isEmpty(extraInfo)) {
            mapParams.put(ReportKeys.PARAM_EXTRA_INFO, extraInfo);
        }

        if (extraParams != null && extraParams.size() > 0) {
            // A null or empty map adds nothing; otherwise all extras are encoded into the single
            // payload value.
            mapParams.put(ReportKeys.PARAM_PAYLOAD, DeviceInfoUtils.encodeParams(extraParams));
        }

        // Derived from the map's contents, so two reports with equal parameters get equal keys.
        int key = mapParams.hashCode();
        ReportTask task = new ReportTask(key, mapParams, 0);
        synchronized (tasks) {
            tasks.add(task);
        }

        // Called after the task is added, so the digest's task count includes this new task.
        summarizeParams(mapParams);
        submitTask(task);

        return true;
    }

    /**
     * Receives the final outcome from ReportTask's response handler.
     */
    private ZFReporterOuterListener outerListener;

    public void setOuterListener(ZFReporterOuterListener outerListener) {
        this.outerListener = outerListener;
    }

    /**
     * The check and the removal happen under one lock; removing a task that is not in the list
     * does nothing.
     */
    protected void removeTask(ReportTask task) {
        synchronized (tasks) {
            if (tasks.contains(task)) {
                tasks.remove(task);
            }
        }
    }

    /**
     * One pending report: it is the request the queue sends, its own response callback, a
     * network-change observer and a user-id listener.
     */
    private class ReportTask extends RetryableRequest implements ReportRequest, NetworkCallback, GetUerIdListener {
        public int key = 0;
        public Map<String, String> params = null;
        public int retryCount = 0;

        /**
         * The task is queued in the constructor, before any send, and onSuccess removes it from
         * both the list and the queue.
         */
        public ReportTask(int key, Map<String, String> params, int retryCount) {
            this.key = key;
            this.params = params;
            this.retryCount = retryCount;
            RequestQueue.getInstance().register(this);
            // Sets itself as callback, so request results arrive in this task's onSuccess and
            // onFailure.
            setCallback(this);
        }

        @Override
        public void onSuccess(String response, int responseCode) {
            if (ALYSDKConstant.DEBUG) {
                Logger.log("ZFLogReport complete: " + response);
            }
            if (outerListener != null) {
                try {
                    // The response must be JSON with a "message" field. Empty or missing means
                    // "inner error", "ok" in any case means success, and anything else passes the
                    // raw response on, as does a response that is not JSON. The task is removed in
                    // every case.
                    String message = new JSONObject(response).optString("message", "");
                    if (TextUtils.isEmpty(message)) {
                        outerListener.onFail("inner error");
                    } else if (message.toLowerCase().equals("ok")) {
                        outerListener.onSuccess();
                    } else {
                        outerListener.onFail(response);
                    }
                } catch (Throwable e) {
                    if (ALYSDKConstant.DEBUG) {
                        e.printStackTrace();
                    }
                    outerListener.onFail(response);
                }
            }
            // Runs whether or not an outer listener is set.
            notifyListener(
                    ReportKeys.NOTIFY_RESULT,
                    "result: " + response);
            // Runs on every path, including the call made from onNetworkChanged after retries run
            // out.
            removeTask(this);
            RequestQueue.getInstance().unregister(this);
        }

        @Override
        public void onNetworkChanged(boolean isOpen, boolean changed) {
            // Acts only when the network is up and the task is idle.
            if (isOpen && !isRunning()) {
                if (ALYSDKConstant.DEBUG) {
                    Logger.log("ZFLogReport after network ok, request again!");
                }
                if (shouldRetry()) {
                    LogReporter.this.submitTask(this);
                } else {
                    // Once retries are exhausted, the task is passed through onSuccess so it is
                    // cleaned up the same way as a real reply.
                    this.onSuccess(ReportKeys.ERROR_INNER, 0);
                }
            }
        }

        @Override
        public Map getParams() {
            // Returns the same map that onSuccess(String) changes, so a user id fetched later goes
            // into the request.
            return params;
        }

        @Override
        public boolean isPostRequest() {
            return true;
        }

        public boolean isGzip() {
            return false;
        }

        public String getUserAgent() {
            // Looks up the current context on each call.
            return DeviceInfoUtil.getUserAgent(ChannelSdk.getInstance().getContext());
        }

        @Override
        public void onFailure(String error, int responseCode) {

        }

        @Override
        public String getUrl() {
            return "https://ssl08.logs.example/p/ggdirect";
        }

        @Override
        public boolean allowsNullParams() {
            return false;
        }

        @Override
        public String getContentType() {
            return "";
        }


        /**
         * A non-empty account-id parameter is what counts here; fillCommonParams sets it from
         * config, so an empty config value makes the task wait for a user id.
         */
        boolean hasUserId() {
            return params != null && params.containsKey(ReportKeys.PARAM_ACCOUNT_ID) && !TextUtils.isEmpty(params.get(ReportKeys.PARAM_ACCOUNT_ID));
        }

        void requestUserId() {
            // Stays registered if onFail is called, since onFail only logs; the listener is
            // removed only in onSuccess(String).
            SdkApi.registGetUserIdListener(this);
        }

        @Override
        public void onFail(String error) {
            Logger.error("getuserId fail:" + error);
        }

        @Override
        public void onSuccess(String userId) {
            // A null userId is stored as is, so hasUserId is false again and the next submit asks
            // for a user id once more.
            params.put(ReportKeys.PARAM_ACCOUNT_ID, userId);
            if (ALYSDKConstant.DEBUG) {
                Logger.log("ZFLogReport getUserid: "+userId);
            }
            SdkApi.unregistGetUserIdListener(this);
            if (!isRunning()) {
                if (ALYSDKConstant.DEBUG) {
                    Logger.log("ZFLogReport after getuser, request again!");
                }
                // Runs only while the task is idle; a running send keeps its current parameters.
                LogReporter.this.submitTask(this);
            }

        }

        @Override
        public boolean shouldRetry() {
            // Checks the count and the SDK state together: a count of 3 still allows a send, 4
            // stops it, and an uninitialized SDK stops it at any count.
            return getRetryCount() <= 3 && ChannelSdk.getInstance().isInited();
        }
    }

}
