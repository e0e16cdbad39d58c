package com.zaltavik.analysis.sdk.api;

/**
 * The game's hooks into the SDK start.
 */
public interface InitListener {
    boolean isApkPromotion();

    /**
     * Called on the SDK's handler thread just before the user-id request goes out.
     */
    void doBackgroundOnInting(String url, String params);

    void doSomethingAfterInit(boolean isSuccess, String msg);
}
