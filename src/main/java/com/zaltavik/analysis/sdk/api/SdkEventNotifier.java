package com.zaltavik.analysis.sdk.api;

import java.util.HashMap;
import java.util.Map;

import app.sdk.core.DbSchema.ReportKeys;

/**
 * Sends an SDK event and its status to the status server.
 */
public class SdkEventNotifier {
    public static void notifyEvent(String event, String status) {
        Map<String, String> map = new HashMap<>(2);
        map.put(ReportKeys.EVENT_KEY, event);
        map.put(ReportKeys.EVENT_VALUE, status);
        SdkApi.report(ReportKeys.REPORT_URL, map);
    }
}
