package com.zaltavik.zflog;

/**
 * Hears the steps of a log report: its summary, start, result or give-up.
 */
public interface ZFReportListener {
    void onReport(String event, String data);
}
