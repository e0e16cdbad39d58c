/*
 * Supplies the device model and network-type text for reports, and sends the referrer report.
 * startReferrerReport builds a fresh request with the common parameters and config.referrer, and
 * attaches a callback that only logs the outcome. It then registers the one shared restartListener
 * with RequestQueue and executes the request.
 */
package app.network;

import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;

import net.rentarex.AbstractHttpRequest;
import net.rentarex.ReportRequest;
import net.rentarex.SimpleHttpRequest;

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
        // The network type comes back as a number and is sent as its decimal text; the context is
        // the one ChannelSdk kept at init.
        return String.valueOf(DeviceInfoUtils.getNetworkType(ChannelSdk.getInstance().getContext()));
    }

    public static void startReferrerReport() {
        getterTask = new SimpleHttpRequest("https://referrer.example/v1/referrer", 2);
        getterTask.addCommonParams();
        getterTask.addParam("referrer", ChannelSdk.getInstance().getConfig().referrer);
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
        // register ignores a listener it already holds, so repeated calls keep a single
        // registration while getterTask is replaced each time.
        RequestQueue.getInstance().register(restartListener);
        getterTask.execute();
    }
}
