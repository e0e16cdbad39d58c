package com.zaltavik.ext;

/**
 * Hears whether a log report reached the report server.
 */
public interface ZFReporterOuterListener {
    void onSuccess();

    void onFail(String response);
}
