/*
 * Starts the SDK and holds its shared state. init stores the application context and config, wraps
 * the game's InitListener, readies PrefsStore, starts a dedicated HandlerThread, and registers a
 * connectivity receiver that passes each change to RequestQueue. The task it posts to that thread
 * reads and stores the advertising id, sends the referrer report when one is set, then has
 * SessionHelper show the user-id request to doBackgroundOnInting and execute it. getContext,
 * getConfig and getHandler return null until init has run.
 */
package app.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zaltavik.analysis.sdk.api.InitListener;
import com.zaltavik.analysis.sdk.api.SdkApi;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.PrefsStore;
import com.zaltavik.analysis.utils.common.MapUtils;

import net.rentarex.AbstractHttpRequest;
import net.rentarex.SimpleHttpRequest;

import java.util.Map;

import app.network.ReportUtils;
import app.sdk.core.DbSchema.ReportKeys;
import app.sdk.core.network.observer.RequestQueue;

/**
 * The SDK's start: the game's Application calls init once, and every part reads the context,
 * config, handler and network state from here.
 */
public class ChannelSdk {

    /**
     * What the game hands in at init.
     */
    public static class Config {
        /**
         * Fields start as empty strings rather than null, except gameProps, which starts null, and
         * appId, which starts at 0.
         */
        public String appKey = "";
        public int appId;
        public String accountId = "";
        public String channelId = "";
        public String channelName = "";
        public String openId = "";
        public String referrer = "";
        public String pid = "";
        public String token = "";
        public Map<String, String> gameProps;
    }

    /**
     * volatile makes a markFinished call on one thread visible to reads on another.
     */
    static class RequestState {
        volatile boolean finished;

        void markFinished() {
            finished = true;
        }
    }

    private static final ChannelSdk INSTANCE = new ChannelSdk();

    private Context context;
    private Config config;
    private Handler handler;
    private InitListener initListener;
    /**
     * The last connectivity state seen; onReceive compares against it to work out changed.
     */
    private boolean networkAvailable;
    final RequestState userIdRequestState = new RequestState();

    public static ChannelSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx, Config config, InitListener listener) {
        // The application context outlives any Activity, so the singleton keeps that context
        // rather than the one passed in.
        this.context = ctx.getApplicationContext();
        this.config = config;
        this.initListener = new InitListenerWrapper(this, listener);
        // PrefsStore has to be ready before the posted task below writes the advertising id to it.
        PrefsStore.init(context);
        HandlerThread thread = new HandlerThread("channelSdk");
        thread.start();
        this.handler = new Handler(thread.getLooper());

        // The state is taken before the receiver is registered, so the first broadcast compares
        // against the real current state and gives changed false if nothing moved.
        networkAvailable = isNetworkAvailable();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean available = isNetworkAvailable();
                // For example, a stored true and a current false give changed true and store
                // false; a second false broadcast then gives changed false.
                boolean changed = available != networkAvailable;
                networkAvailable = available;
                RequestQueue.getInstance().onNetworkChanged(available, changed);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        final SessionHelper sessionHelper = new SessionHelper(this);
        // The advertising id is read off the main thread; the requests that carry it follow.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String gaid = "";
                // Catching Throwable, errors included, keeps a failed lookup from ending the task
                // before the referrer report and the user-id request.
                try {
                    gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Throwable e) {
                    Logger.e("advertising id unavailable: " + e);
                }
                PrefsStore.putString(ReportKeys.PREF_GAID, gaid == null ? "" : gaid);
                if (!TextUtils.isEmpty(ChannelSdk.this.config.referrer)) {
                    ReportUtils.startReferrerReport();
                }
                sessionHelper.requestUserId();
            }
        });
    }

    public boolean isInited() {
        return context != null && config != null;
    }

    public Context getContext() {
        return context;
    }

    public Config getConfig() {
        return config;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isNetworkAvailable() {
        return context != null && DeviceInfoUtils.isNetworkAvailable(context);
    }

    /**
     * Keeps a non-empty id and tells every GetUerIdListener; an empty id carries the error.
     */
    public void onUserIdResult(String uid, String msg) {
        // TextUtils.isEmpty is true for both null and "", so neither replaces a stored id;
        // listeners are still told, and they get onFail with msg.
        if (!TextUtils.isEmpty(uid)) {
            PrefsStore.putString(ReportKeys.PREF_USER_ID_KEY, uid);
        }
        SdkApi.notifyUserId(uid, msg);
    }

    /**
     * Sends the user-id request of one init; UserIdCallback hands its answer back.
     */
    static class SessionHelper {
        final ChannelSdk channelSdk;

        SessionHelper(ChannelSdk channelSdk) {
            this.channelSdk = channelSdk;
        }

        void requestUserId() {
            AbstractHttpRequest request = new SimpleHttpRequest("https://user.example/v1/user/id", 2);
            request.addCommonParams();
            request.setCallback(new UserIdCallback(this));
            // This runs on the SDK's handler thread, because requestUserId is called from the task
            // init posts; the listener sees the URL and parameters before the request is executed.
            channelSdk.initListener.doBackgroundOnInting(request.getUrl(), MapUtils.mapToString(request.getParams()));
            request.execute();
        }

        void onUserIdReceived() {
            channelSdk.initListener.doSomethingAfterInit(true, "");
        }
    }
}
