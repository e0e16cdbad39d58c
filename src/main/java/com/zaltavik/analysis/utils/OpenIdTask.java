package com.zaltavik.analysis.utils;

import android.content.Context;

import app.sdk.core.DbSchema;

/**
 * loadOpenIdAsync's background step: gets the open id, keeps it and calls back.
 */
class OpenIdTask implements Runnable {
    final DeviceInfoUtils.ResultCallback callback;

    // The context is the caller's; the open id is read from the SDK's own store.
    OpenIdTask(Context context, DeviceInfoUtils.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String openId = DeviceInfoUtils.getOpenId();
        PrefsStore.putString(DbSchema.Keys.KEY_OPEN_ID_ASYNC, openId);
        callback.onResult(openId);
    }
}
