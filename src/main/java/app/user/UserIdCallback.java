/*
 * Handles the result of the user-id request for a ChannelSdk.SessionHelper. Both outcomes first
 * mark the SDK's userIdRequestState finished. A successful JSON answer then broadcasts the id
 * within the app's own package, stores a flag in PrefsStore, fires the success event and informs
 * both ChannelSdk and the session helper. Failures report an empty id with an error message
 * through ChannelSdk.onUserIdResult.
 */
package app.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.SdkEventNotifier;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.PrefsStore;

import net.rentarex.ReportRequest;

import org.json.JSONObject;

import app.sdk.core.DbSchema.ReportKeys;

class UserIdCallback implements ReportRequest {

    final ChannelSdk.SessionHelper sessionHelper;

    UserIdCallback(ChannelSdk.SessionHelper sessionHelper) {
        this.sessionHelper = sessionHelper;
    }

    @Override
    public void onSuccess(String response, int code) {
        if (ALYSDKConstant.DEBUG) {
            Logger.log("UserId onHttpRequestCompleted: " + response);
        }
        sessionHelper.channelSdk.userIdRequestState.markFinished();

        // An empty response only marks the state finished; no result or event is reported.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                boolean result = json.getBoolean(ReportKeys.KEY_RESULT);
                if (result) {
                    String uid = json.getString(ReportKeys.KEY_USER_ID);
                    final Context ctx  = ChannelSdk.getInstance().getContext();
                    // setPackage limits the broadcast to receivers in this app's own package.
                    ctx.sendBroadcast(new Intent(ReportKeys.ACTION_USER_ID)
                            .setPackage(ctx.getPackageName())
                            .putExtra(ReportKeys.EXTRA_USER_ID, uid));
                    //保存一些数据
                    if(!PrefsStore.isInitialized()){
                        PrefsStore.init(ctx);
                    }
                    // A code of 200 stores flag "1" and any other code stores "0". If the key is
                    // missing, getInt throws after the broadcast was already sent, so the catch
                    // reports an error even though the id has gone out.
                    int code1 = json.getInt(ReportKeys.KEY_CODE);
                    if(code1 == 200){
                        PrefsStore.putString(ReportKeys.PREF_USER_FLAG,"1");
                    }else{
                        PrefsStore.putString(ReportKeys.PREF_USER_FLAG,"0");
                    }

                    //notify
                    SdkEventNotifier.notifyEvent(ReportKeys.EVENT_USER_ID,ReportKeys.STATUS_SUCCESS);
                    ChannelSdk.getInstance().onUserIdResult(uid,"");
                    sessionHelper.onUserIdReceived();

                } else {
                    ChannelSdk.getInstance().onUserIdResult("", "json has error");
                    SdkEventNotifier.notifyEvent(ReportKeys.EVENT_USER_ID,ReportKeys.STATUS_FAIL);
                }

            } catch (Exception e) {
                // Parse errors report an error string but fire no EVENT_USER_ID event, unlike the
                // result-false branch.
                ChannelSdk.getInstance().onUserIdResult("", "json has error : "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String errorMsg, int code) {
        sessionHelper.channelSdk.userIdRequestState.markFinished();
        if (ALYSDKConstant.DEBUG) {
            Logger.log("UserId onHttpRequestFail: " + errorMsg);
        }
        ChannelSdk.getInstance().onUserIdResult("",errorMsg);
    }
}
