/*
 * Reports logins to a remote trace endpoint and keeps at most one pending request per login type.
 * The public entry points post work to the SDK handler. The internal login methods build a
 * parameter map from device info and SDK config, wrap it in a LoginTask keyed by login type and
 * store it in pendingTasks. processRequest decides whether a task waits for a user id, executes or
 * is dropped. The task's callbacks for user id, network change and HTTP response re-enter
 * processRequest or execute again until the response counts as success or shouldRetry refuses, and
 * outcomes go to postLoginStatus and the login listener.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.sdk.core.DbSchema;
import app.sdk.core.network.observer.NetworkCallback;
import app.sdk.core.network.observer.RequestQueue;
import app.user.ChannelSdk;
import net.rentarex.ReportRequest;
import net.rentarex.RetryableRequest;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.SdkApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginManager {
    /**
     * Volatile so the unsynchronized first check in getInstance never sees a partly built
     * instance.
     */
    private static volatile LoginManager sInstance;
    /**
     * Login type to its latest LoginTask; created lazily on the first login, so it is null until
     * then and each use checks for that.
     */
    private Map<String, LoginTask> pendingTasks;

    /**
     * Starts from the device basic-info map and adds package, user id, login type, token, SDK
     * type, channel id, version, network type and a fixed location; callers may add or overwrite
     * keys afterwards.
     */
    private HashMap<String, String> buildParams(String loginType, String loginToken, String userId, Context context) {
        HashMap<String, String> params = DeviceInfoUtil.getBasicInfoMap(context);
        params.put(DbSchema.ReportKeys.PACKAGE_NAME, context.getPackageName());
        params.put(DbSchema.ReportKeys.OPEN_ID, userId);
        params.put(DbSchema.ReportKeys.TYPE, loginType);
        params.put(DbSchema.ReportKeys.EXTRA, loginToken);
        params.put(DbSchema.ReportKeys.SDK_TYPE, DbSchema.ReportKeys.SDK_TYPE_VALUE);
        params.put(DbSchema.ReportKeys.ACCOUNT_KEY, ChannelSdk.getInstance().getConfig().channelId);
        params.put(DbSchema.ReportKeys.SDK_VERSION, "4.2.0.5");
        // Concatenating with an empty string turns the network type into its decimal text.
        params.put(DbSchema.ReportKeys.NETWORK_TYPE, DeviceInfoUtils.getNetworkType(context) + "");
        params.put(DbSchema.ReportKeys.LOCATION, "0.0");
        return params;
    }

    @Deprecated
    private void doLogin(String loginType, String loginToken, String userId, Map<String, String> extra) {
        Context context = ChannelSdk.getInstance().getContext();
        if (context == null) {
            Logger.e("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }

        // An existing task for this login type is reused when processRequest accepts it; otherwise
        // a fresh task replaces it below.
        if (pendingTasks != null) {
            LoginTask task = pendingTasks.get(loginType);
            if (task != null && processRequest(task)) {
                return;
            }
        }
        HashMap<String, String> params = buildParams(loginType, loginToken, userId, context);
        if (extra != null
                && extra.size() > 0) {
            // For example extra {a=b} becomes {"a":"b"} and is stored URL-encoded as
            // %7B%22a%22%3A%22b%22%7D; on an encoding failure extInfo is simply left out.
            JSONObject extraJo = new JSONObject(extra);
            try {
                params.put("extInfo", URLEncoder.encode(extraJo.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        LoginTask task = new LoginTask(params, loginType);
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        pendingTasks.put(loginType, task);
        processRequest(task);
    }

    /**
     * Sends a two-key event whose value is "1" when noResp is true and "0" otherwise.
     */
    private void postLoginStatus(String type, boolean noResp) {
        String reportUrl = DbSchema.ReportKeys.REPORT_URL;
        Map<String, String> map = new HashMap<>(2);
        map.put(DbSchema.ReportKeys.EVENT_KEY, type);
        map.put(DbSchema.ReportKeys.EVENT_VALUE, noResp ? "1" : "0");
        SdkApi.report(reportUrl, map);
    }

    /**
     * Returns true only when the task was left waiting for a user id or was executed; a null,
     * running, offline or exhausted task gives false, which makes the login methods build a new
     * task.
     */
    private boolean processRequest(LoginTask task) {
        if (task == null) {
            return false;
        }
        if (!task.isRunning()) {
            // Without a non-empty ACCOUNT_KEY the task registers for the user id callback, whose
            // onSuccess fills the key and calls back in here.
            if (!task.hasUserId()) {
                task.registerUserIdListener();
                return true;
            } else if (ChannelSdk.getInstance().isNetworkAvailable()) {
                // shouldRetry itself posts a "0" status each time it allows a retry.
                if (task.shouldRetry()) {
                    task.execute();
                    return true;
                } else {
                    // Retries are spent or the network dropped during the check, so the task
                    // leaves the pending map and a "0" status is posted.
                    pendingTasks.remove(task.key);
                    postLoginStatus(task.key, false);
                }
            }
        }
        return false;
    }

    /**
     * Double-checked locking: only the first callers synchronize, and the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static LoginManager getInstance() {
        if (sInstance == null) {
            synchronized (LoginManager.class) {
                if (sInstance == null) {
                    sInstance = new LoginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Same reuse-or-create sequence as doLogin, without extra info.
     */
    final void loginInternal(String loginType, String loginToken, String userId) {
        Context context = ChannelSdk.getInstance().getContext();
        if (context == null) {
            Logger.e("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }

        if (pendingTasks != null) {
            LoginTask task = pendingTasks.get(loginType);
            if (task != null && processRequest(task)) {
                return;
            }
        }
        HashMap<String, String> params = buildParams(loginType, loginToken, userId, context);
        LoginTask task = new LoginTask(params, loginType);
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        pendingTasks.put(loginType, task);
        processRequest(task);
    }

    /**
     * Like loginInternal, but also sets TOKEN to accountId (empty string when null or empty) and
     * then copies caller params over the base map, so a caller key replaces a built-in one.
     */
    final void loginWithParams(String loginType, String loginToken, String accountId, String userId,
            Map<String, String> params) {
        Context context = ChannelSdk.getInstance().getContext();
        if (context == null) {
            Logger.e("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }

        if (pendingTasks != null) {
            LoginTask task = pendingTasks.get(loginType);
            if (task != null && processRequest(task)) {
                return;
            }
        }
        HashMap<String, String> baseParams = buildParams(loginType, loginToken, userId, context);
        baseParams.put(DbSchema.ReportKeys.TOKEN, TextUtils.isEmpty(accountId) ? "" : accountId);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null or empty key are skipped; null values are still copied.
                if (TextUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                baseParams.put(entry.getKey(), entry.getValue());
            }
        }
        LoginTask task = new LoginTask(baseParams, loginType);
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        pendingTasks.put(loginType, task);
        processRequest(task);
    }

    /**
     * One login request that is its own network, user id and response callback, so all retry paths
     * come back through processRequest or execute.
     */
    private class LoginTask extends RetryableRequest implements
            NetworkCallback, GetUerIdListener, ReportRequest {

        Map<String, String> params;
        String key;

        LoginTask(Map<String, String> params, String key) {
            this.params = params;
            this.key = key;
            // Construction registers the task with RequestQueue and sets it as its own callback, so
            // the request is queued before processRequest sees it.
            RequestQueue.getInstance().register(this);
            setCallback(this);
        }

        @Override
        public void onSuccess(String response, int code) {
            if (ALYSDKConstant.DEBUG) {
                Logger.d("LoginAccount onHttpRequestCompleted: " + response);
            }
            // Removed from the pending map before the outcome is known, so a later login of the
            // same type builds a new task even while this one retries.
            pendingTasks.remove(key);
            // An unusable response is retried while retries remain
            if ((TextUtils.isEmpty(response)
                    || response.startsWith(DbSchema.ReportKeys.HTML_PREFIX)
                    || response.startsWith(DbSchema.ReportKeys.DOCTYPE_PREFIX)
                    || "null".equals(response))
                    && shouldRetry()) {
                execute();
                return;
            }
            // Success needs result code 200 together with the expected message; code 200 with
            // another message sets no flag and calls no listener, yet still leads to a retry
            // below.
            boolean isSuccess = false;
            try {
                JSONObject jo = new JSONObject(response);
                int result = jo.optInt(DbSchema.ReportKeys.RESULT_CODE);
                if (result == 200) {
                    String message = jo.optString("message");
                    if (message != null && message.equals(DbSchema.ReportKeys.SUCCESS_MESSAGE)) {
                        isSuccess = true;
                        if (ALYLogin.getLoginListener() != null) {
                            ALYLogin.getLoginListener().onSuccess(key);
                        }
                    }
                } else {
                    if (ALYLogin.getLoginListener() != null) {
                        ALYLogin.getLoginListener().onFail(key, result + ":" + response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (ALYLogin.getLoginListener() != null) {
                    ALYLogin.getLoginListener().onFail(key, e.getMessage());
                }
            }
            // A failed response retries while shouldRetry allows; the task is unregistered from
            // RequestQueue once it succeeds or gives up, and both cases post status with noResp
            // true.
            if (!isSuccess) {
                if (shouldRetry()) {
                    execute();
                } else {
                    RequestQueue.getInstance().unregister(this);
                    postLoginStatus(key, true);
                }
            } else {
                RequestQueue.getInstance().unregister(this);
                postLoginStatus(key, true);
            }
        }

        @Override
        public void onNetworkChanged(boolean isAvailable, boolean isLast) {
            if (isAvailable) {
                if (ALYSDKConstant.DEBUG) {
                    Logger.d("LoginAccount after network ok, try do again!");
                }
                processRequest(this);
            }
        }

        @Override
        public String getUrl() {
            return "https://api.example/v1.0/account/trace";
        }

        @Override
        public boolean allowsNullParams() {
            return false;
        }

        @Override
        public String getContentType() {
            return "";
        }

        public boolean isEncrypted() {
            return true;
        }

        public boolean isCacheable() {
            return false;
        }

        @Override
        public Map getParams() {
            return params;
        }

        public String getUserAgent() {
            return DeviceInfoUtil.getUserAgent(ChannelSdk.getInstance().getContext());
        }

        @Override
        public void onFail(String error) {
            Logger.d(" getuser fail :" + error);
        }

        /**
         * True only when params exist and ACCOUNT_KEY maps to a non-empty value; a missing key or
         * a null map gives false.
         */
        boolean hasUserId() {
            return params != null && params.containsKey(DbSchema.ReportKeys.ACCOUNT_KEY) ? !TextUtils
                    .isEmpty(params.get(DbSchema.ReportKeys.ACCOUNT_KEY)) : false;
        }

        void registerUserIdListener() {
            SdkApi.registGetUserIdListener(this);
        }

        /**
         * Stores the delivered user id under ACCOUNT_KEY, stops listening so later ids are
         * ignored, then runs the task through processRequest again.
         */
        @Override
        public void onSuccess(String userId) {
            if (params != null) {
                params.put(DbSchema.ReportKeys.ACCOUNT_KEY, userId);
                SdkApi.unregistGetUserIdListener(this);
                if (ALYSDKConstant.DEBUG) {
                    Logger.d("LoginAccount after userid ok, try do again!");
                }
                processRequest(this);
            }
        }

        /**
         * Only informs the login listener; the task stays registered and is not retried here.
         */
        @Override
        public void onFailure(String reason, int requestCode) {
            if (ALYLogin.getLoginListener() != null) {
                ALYLogin.getLoginListener().onFail(key, reason);
            }
        }

        @Override
        public boolean shouldRetry() {
            // With retry counts 0 through 4 and the network up this yields true; at 5, or with no
            // network, it yields false and posts nothing.
            boolean retry = getRetryCount() < 5 && ChannelSdk.getInstance().isNetworkAvailable();
            if (retry) {
                postLoginStatus(key, false);
            }
            return retry;
        }
    }

    /**
     * The event is built and sent later on the SDK handler thread; with no handler the call does
     * nothing.
     */
    public void sendEvent(final String type, final String value, final String accountId, final String extInfoData,
            final Map<String, String> extraData) {
        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new SendEventTask(this, type, value, accountId, extInfoData, extraData));
    }

    public void commonLogin(final String loginType, final String loginToken, final String userId) {
        // A null or empty type is logged and dropped before anything is queued.
        if (TextUtils.isEmpty(loginType)) {
            Logger.d("commonLogin(), type can't be null and empty.");
            return;
        }

        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        // The task receives userId before loginToken, the reverse of this method's parameter
        // order.
        handler.post(new CommonLoginTask(this, loginType, userId, loginToken));
    }

    public void facebookLogin(final String userId, final String accessToken, final String errorResponse) {
        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        // Only errorResponse and userId reach the task; accessToken is not passed on.
        handler.post(new FacebookLoginTask(this, errorResponse, userId));
    }

    public void guestLogin(String token) {
        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new GuestLoginTask(this, token));
    }

    public void portalLogin(final String accountId, final String password) {
        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        // The task receives password before accountId, the reverse of this method's parameter
        // order.
        handler.post(new PortalLoginTask(this, password, accountId));
    }

    public void accountLogin(final String userId, final String errorResponse) {
        Handler handler = ChannelSdk.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        // Queued on the SDK handler like the other entry points; skipped when no handler exists.
        handler.post(new AccountLoginTask(this, errorResponse, userId));
    }
}
