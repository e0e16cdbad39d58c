/*
 * Starts the SDK's network tasks (sdk data, app data, config, afId, conversion, dl layer, AB test,
 * pay and ad user layers) and turns their responses into listener calls. Tasks given a
 * ResultCallback have their response parsed here. A non-200 HTTP code or a failed request becomes
 * onFail. A 200 body is read as JSON whose result code must be 200 and whose data object yields
 * either one keyed "val" string or, for the AB test, the whole object. The sdk, app-data, config
 * and afId tasks start only when not already running, while the other requests build a new task on
 * every call.
 */
package net.rentarex;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.AbTestTask;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.ConversionTask;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerTask;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerTask;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerTask;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.ErrorMessages;
import com.zaltavik.analysis.utils.Logger;

import app.channel.EventLog;
import app.sdk.core.DbSchema.ReportKeys;
import app.sdk.core.network.observer.NetworkCallback;
import app.sdk.core.network.observer.RequestQueue;
import app.core.net.request.afid.AfIdTask;
import app.core.net.request.config.ConfigTask;
import app.core.net.request.sdk.SdkTask;
import app.core.net.request.sdkdata.SdkDataTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkDataFetcher implements NetworkCallback {

    /**
     * Also acts as a marker: a ResultCallback built with this key parses the whole data object
     * instead of one entry.
     */
    private static final String DATA_KEY = "data";
    private static final String PAY_USER_LAYER_KEY = "PAY_USER_LAYER_OUT_V1";
    private static final String SCTYPE_KEY = "SCTYPE_CAMPAIGN_OUT";
    private static final String AD_USER_LAYER_KEY = "AD_USER_LAYER_OUT_V1";
    private static final String DL_LAYER_KEY = "DL_PARAMS";
    ConfigTask configTask;
    SdkDataTask sdkDataTask;
    ConversionTask conversionTask;
    UserAdLayerTask adUserLayerTask;
    PayUserLayerTask payUserLayerTask;
    AbTestTask abTestTask;
    UserDlLayerTask dlLayerTask;
    private GetUerIdListener userIdListener;
    SdkTask sdkTask;
    AfIdTask afIdTask;

    /**
     * Example: a body whose result-code field is 200 and whose data is
     * {"PAY_USER_LAYER_OUT_V1":{"val":"3"}} gives onSuccess("3") for that key. A missing
     * result-code field reads as 0 and fails with the 30001 message plus " : 0".
     */
    private void parseDataValue(String result, String dataKey, ConversionDataListener listener) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        int code = jsonObject.optInt(ReportKeys.RESULT_CODE_KEY);
        if (code != 200) {
            listener.onFail(ErrorMessages.get(30001) + " : " + code);
        } else {
            if (!jsonObject.has(DATA_KEY)) {
                listener.onFail(ErrorMessages.get(90004));
            } else {
                // The data entry is read with getString and reparsed, so it may be a nested object
                // or a string holding JSON.
                JSONObject dataObj = new JSONObject(jsonObject.getString(DATA_KEY));
                if (!dataObj.has(dataKey)) {
                    listener.onFail(ErrorMessages.get(90004));
                } else {
                    JSONObject subObj = new JSONObject(dataObj.getString(dataKey));
                    // A present key without "val" fails with the 99999 message rather than 90004.
                    if (!subObj.has("val")) {
                        listener.onFail(ErrorMessages.get(99999));
                    } else {
                        listener.onSuccess(subObj.getString("val"));
                    }
                }
            }
        }
    }

    /**
     * Passes the whole data object on. The AB cache is written before onSuccess; a missing "ab"
     * throws here, and ResultCallback turns that into onFail.
     */
    private void parseDataResponse(String result, ConversionDataListener listener) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        int code = jsonObject.optInt(ReportKeys.RESULT_CODE_KEY);
        if (code != 200) {
            listener.onFail(ErrorMessages.get(30001) + " : " + code);
        } else {
            if (!jsonObject.has(DATA_KEY)) {
                listener.onFail(ErrorMessages.get(90004));
            } else {
                JSONObject dataObj = new JSONObject(jsonObject.getString(DATA_KEY));
                // Stored in a static field of AbTestCache, so it is visible to every reader of
                // that field.
                AbTestCache.abValue = dataObj.getString("ab");
                listener.onSuccess(dataObj.toString());
            }
        }
    }

    /**
     * Adapts PosterTask's ReportRequest callbacks to a ConversionDataListener. dataKey selects
     * which parse runs.
     */
    private class ResultCallback implements ReportRequest {

        private ConversionDataListener listener;

        private String dataKey;

        public ResultCallback(ConversionDataListener listener, String dataKey) {
            this.listener = listener;
            this.dataKey = dataKey;
        }

        @Override
        public void onSuccess(String result, int code) {
            try {
                // PosterTask also calls onSuccess for a non-empty body with another status, so
                // that case is turned into a failure here.
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onFail(ErrorMessages.get(code) + " : " + code);
                } else {
                    if (dataKey.equals(DATA_KEY)) {
                        parseDataResponse(result, listener);
                    } else {
                        parseDataValue(result, dataKey, listener);
                    }
                }

            } catch (Exception e) {
                // Catches JSON errors from either parse, including a missing "ab" entry, so
                // malformed responses reach the listener as onFail.
                listener.onFail(ErrorMessages.get(99999) + " : " + e.getMessage());
            }
        }

        @Override
        public void onFailure(String exception, int errorCode) {
            // The text joins the message looked up for errorCode, the code and PosterTask's
            // message. That message is empty for an HTTP failure and "no network" when the device
            // is offline.
            listener.onFail(ErrorMessages.get(errorCode) + " code :" + errorCode + " : " + exception);
        }
    }

    @Override
    public void onNetworkChanged(boolean alive, boolean canRequest) {

    }

    /**
     * Dropping the task makes the next requestAppData build a new SdkDataTask.
     */
    public void releaseAppTask() {
        if (sdkDataTask != null) {
            sdkDataTask = null;
        }
    }

    public void releaseSdkTask() {
        if (sdkTask != null) {
            sdkTask = null;
        }
    }


    /**
     * A running sdkTask makes this call a no-op, so the new listener is not attached. The task
     * object is reused across calls. This fetcher registers with RequestQueue before each start,
     * and its onNetworkChanged does nothing.
     */
    public void requestSdkData(ReportRequest sdkDataListener) {
        if (sdkTask == null || !sdkTask.isRunning()) {
            if (sdkTask == null) {
                sdkTask = new SdkTask();
            }
            sdkTask.setListener(sdkDataListener);
            {
                RequestQueue.getInstance().register(this);

            }
            sdkTask.startRequest();

        }
    }

    public void requestConfig(String configKey) {
        // configTask is created once, with the first configKey. Later calls reuse it, so a
        // different key is not used while the field is set.
        if (configTask == null || !configTask.isRunning()) {
            if (configTask == null) {
                configTask = new ConfigTask(configKey);
            }
            configTask.setListener(new NoOpCallback(this));
            configTask.startRequest();
        }
    }

    public void requestAppData(ReportRequest appDataListener) {
        // Any Throwable while creating or starting the task reaches the listener as onFailure with
        // code 0.
        try {
            if (sdkDataTask == null || !sdkDataTask.isRunning()) {
                if (sdkDataTask == null) {
                    sdkDataTask = new SdkDataTask();
                }
                sdkDataTask.setListener(appDataListener);
                sdkDataTask.startRequest();

            }
        } catch (Throwable e) {
            appDataListener.onFailure(e.getMessage(), 0);
        }
    }

    public void requestAfId(String key) {
        if (TextUtils.isEmpty(key)) {
            Logger.error("afid should not be null");
            return;
        }

        // Unlike the other guarded requests, a new AfIdTask with the current key is built on every
        // start.
        if (afIdTask == null || !afIdTask.isRunning()) {
            afIdTask = new AfIdTask(key);
            afIdTask.setListener(new NoOpCallbackAlt(this));
            afIdTask.startRequest();
        }
    }

    public void releaseUserIdListener() {
        if (userIdListener != null) {

            userIdListener = null;
        }
    }


    /**
     * Checks run in order: a null listener is only logged, empty data fails with 90001, and data
     * lacking the substring "af_status" fails with 90002. Only then is the data encoded and sent.
     */
    public void requestConversionData(String data, ConversionDataListener listener) {
        if (listener == null) {
            Logger.error("AFConversionDataResultListener should not be null");
            return;
        }
        if (TextUtils.isEmpty(data)) {
            Logger.error(ErrorMessages.get(90001));
            listener.onFail(ErrorMessages.get(90001));
            return;
        }
        if (!data.contains("af_status")) {
            Logger.error(ErrorMessages.get(90002));
            listener.onFail(ErrorMessages.get(90002));
            return;
        }
        if (ALYSDKConstant.DEBUG) {
            Logger.debug("orignal conversion data " + data);
        }
        String encode = EventLog.encodeWithLimit(data);
        // A new task replaces the field on each call. The answer is read from the
        // SCTYPE_CAMPAIGN_OUT entry.
        conversionTask = new ConversionTask(encode);
        conversionTask.setListener(new ResultCallback(listener, SCTYPE_KEY));
        conversionTask.startRequest();
    }

    /**
     * Same checks and encoding as requestConversionData. The answer comes from the DL_PARAMS
     * entry.
     */
    public void requestDlLayer(String data, UserDlLayerDataListener listener) {
        if (listener == null) {
            Logger.error("UserDlLayerDataListener should not be null");
            return;
        }
        if (TextUtils.isEmpty(data)) {
            Logger.error(ErrorMessages.get(90001));
            listener.onFail(ErrorMessages.get(90001));
            return;
        }
        if (!data.contains("af_status")) {
            Logger.error(ErrorMessages.get(90002));
            listener.onFail(ErrorMessages.get(90002));
            return;
        }
        if (ALYSDKConstant.DEBUG) {
            Logger.debug("orignal conversion data " + data);
        }
        String encode = EventLog.encodeWithLimit(data);
        if (ALYSDKConstant.DEBUG) {
            Logger.debug("encode conversion data " + encode);
        }
        dlLayerTask = new UserDlLayerTask(encode);
        dlLayerTask.setListener(new ResultCallback(listener, DL_LAYER_KEY));
        dlLayerTask.startRequest();
    }

    public void requestAbTest(String abtKey, UserAbTestDataListener listener) {
        if (listener == null) {
            Logger.error("UserAbTestDataListener should not be null");
            return;
        }
        // The DATA_KEY marker makes ResultCallback pass on the whole data object and store its
        // "ab" value in AbTestCache.
        abTestTask = new AbTestTask(abtKey);
        abTestTask.setListener(new ResultCallback(listener, DATA_KEY));
        abTestTask.startRequest();
    }


    public void requestPayUserLayer(PayUserLayerDataListener listener) {
        if (listener == null) {
            Logger.error("PayUserLayerDataListener should not be null");
            return;
        }
        // Takes no input besides the listener. The answer is the "val" of the
        // PAY_USER_LAYER_OUT_V1 entry.
        payUserLayerTask = new PayUserLayerTask();
        payUserLayerTask.setListener(new ResultCallback(listener, PAY_USER_LAYER_KEY));
        payUserLayerTask.startRequest();
    }


    public void requestAdUserLayer(UserAdLayerDataListener listener) {
        if (listener == null) {
            Logger.error("UserAdLayerDataListener should not be null");
            return;
        }
        // Same pattern as requestPayUserLayer, reading the AD_USER_LAYER_OUT_V1 entry.
        adUserLayerTask = new UserAdLayerTask();
        adUserLayerTask.setListener(new ResultCallback(listener, AD_USER_LAYER_KEY));
        adUserLayerTask.startRequest();
    }

    /**
     * A null argument is ignored. releaseUserIdListener is the way to clear the stored listener.
     */
    public void setUserIdListener(GetUerIdListener userIdListener) {
        if (userIdListener != null) {
            this.userIdListener = userIdListener;
        }
    }


}
