/*
 * Reacts to network-change events by re-running the static getterTask held in ReportUtils, so its
 * state is shared with whatever code created it.
 */
package app.network;

import android.text.TextUtils;

import app.user.ChannelSdk;
import app.sdk.core.network.observer.NetworkCallback;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;

/**
 * Restarts the referrer getter task when the network callback reports an available network.
 */
class NetworkRestartListener implements NetworkCallback {

    @Override
    public void onNetworkChanged(boolean state, boolean networkConnect) {
        // Only the state flag is checked. Skipping a running task avoids a second concurrent
        // execute, and a null or empty referrer skips the restart.
        if (state && ReportUtils.getterTask != null &&
                !ReportUtils.getterTask.isRunning() &&
                !TextUtils.isEmpty(ChannelSdk.getInstance().getConfig().referrer)) {

            if (ALYSDKConstant.DEBUG) {
                Logger.log("===> Reffer GetterTask will restart after network ok.");
            }
            ReportUtils.getterTask.execute();
        }
    }
}
