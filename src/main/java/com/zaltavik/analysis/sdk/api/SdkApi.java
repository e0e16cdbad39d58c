package com.zaltavik.analysis.sdk.api;

import android.text.TextUtils;

import com.zaltavik.analysis.utils.PrefsStore;

import net.rentarex.AbstractHttpRequest;
import net.rentarex.SimpleHttpRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sdk.core.DbSchema.ReportKeys;

/**
 * The SDK's public calls: the user id and its listeners, status reports and the extra map.
 */
public class SdkApi {
    private static final Map<String, Object> extraMap = new ConcurrentHashMap<>();
    private static final List<GetUerIdListener> userIdListeners = new CopyOnWriteArrayList<>();

    public static Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public static String getUserId() {
        return PrefsStore.getString(ReportKeys.PREF_USER_ID_KEY);
    }

    /**
     * A listener registered once the user id is known hears it at once.
     */
    public static void registGetUserIdListener(GetUerIdListener listener) {
        if (listener != null && !userIdListeners.contains(listener)) {
            userIdListeners.add(listener);
            String userId = getUserId();
            if (!TextUtils.isEmpty(userId)) {
                listener.onSuccess(userId);
            }
        }
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        userIdListeners.remove(listener);
    }

    /**
     * Called by ChannelSdk with the user-id answer: an empty id fails with msg.
     */
    public static void notifyUserId(String userId, String msg) {
        for (GetUerIdListener listener : userIdListeners) {
            if (TextUtils.isEmpty(userId)) {
                listener.onFail(msg);
            } else {
                listener.onSuccess(userId);
            }
        }
    }

    /**
     * Sends the map as the query of one GET to url.
     */
    public static void report(String url, Map<String, String> map) {
        AbstractHttpRequest request = new SimpleHttpRequest(url, 0);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            request.addParam(entry.getKey(), entry.getValue());
        }
        request.execute();
    }

    public static void reportError(String tag, String text) {
        SdkEventNotifier.notifyEvent(tag, text);
    }
}
