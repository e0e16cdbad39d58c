package app.network;

import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;

import net.rentarex.AbstractHttpRequest;
import net.rentarex.ReportRequest;

import java.util.Map;

import app.sdk.core.network.observer.RequestQueue;
import app.user.ChannelSdk;

/**
 * The referrer report and the device values the log report sends.
 */
public class ReportUtils {
    /**
     * Sends config.referrer; NetworkRestartListener sends it again once the network is back.
     */
    static AbstractHttpRequest getterTask;
    private static final NetworkRestartListener restartListener = new NetworkRestartListener();

    public static String getDeviceModel() {
        return DeviceInfoUtils.getModel();
    }

    public static String getNetworkType() {
        return String.valueOf(DeviceInfoUtils.getNetworkType(ChannelSdk.getInstance().getContext()));
    }

    public static void startReferrerReport() {
        getterTask = new AbstractHttpRequest() {
            @Override
            public String getUserAgent() {
                return DeviceInfoUtil.getUserAgent(ChannelSdk.getInstance().getContext());
            }

            @Override
            public String getUrl() {
                return "https://referrer.example/v1/referrer";
            }

            @Override
            public boolean shouldRetry() {
                return getRetryCount() < 2 && ChannelSdk.getInstance().isNetworkAvailable();
            }

            @Override
            public boolean allowNullParams() {
                return false;
            }

            @Override
            public Map getParams() {
                addCommonParams();
                addParam("referrer", ChannelSdk.getInstance().getConfig().referrer);
                return params;
            }
        };
        getterTask.setCallback(new ReportRequest() {
            @Override
            public void onSuccess(String response, int code) {
                Logger.log("referrer sent: " + response);
            }

            @Override
            public void onFailure(String message, int code) {
                Logger.error("referrer not sent: " + code + " " + message);
            }
        });
        RequestQueue.getInstance().register(restartListener);
        getterTask.execute();
    }
}
