package com.zaltavik.analysis.sdk.api;

/**
 * Hears the user id once the SDK has it, or the reason it could not be had.
 */
public interface GetUerIdListener {
    void onSuccess(String userId);

    void onFail(String error);
}
